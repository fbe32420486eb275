package app.activity

/**
 * The activity in the foreground, as sources and runtime bridges are told of it.
 */
data class ActivityInfo(val name: String)
