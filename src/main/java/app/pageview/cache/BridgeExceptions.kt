package app.pageview.cache

/** A bridged call's argument is missing or of the wrong type. */
class InvalidArgumentException(message: String) : Exception(message)

/** The bridged method name is not known. */
class UnknownMethodException : Exception()
