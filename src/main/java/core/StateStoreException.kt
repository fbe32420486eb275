/*
 * Unchecked exception for failures of the state store, with an optional cause.
 */
package core

class StateStoreException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
