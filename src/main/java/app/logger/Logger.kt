/*
 * Logs the library's messages through a sink that can be replaced, filtered by a level that can be
 * changed. Every public method ends in write, which checks the message's level against the current
 * one before handing it on. A current level of NONE therefore silences everything, and TRACE lets
 * every message through.
 */
package app.logger

import android.util.Log

/**
 * Ordered from least to most verbose. A message passes when its ordinal is not above the current
 * level's ordinal.
 */
enum class LogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE
}

interface LogSink {
    fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?)
}

/**
 * The library's logger: messages at or above the current level go to the current sink, by default
 * android.util.Log.
 */
object Logger {
    private val androidSink = object : LogSink {
        override fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
            val tag = source ?: "Heap"
            when (logLevel) {
                LogLevel.ERROR -> Log.e(tag, message, throwable)
                LogLevel.WARN -> Log.w(tag, message, throwable)
                LogLevel.INFO -> Log.i(tag, message, throwable)
                LogLevel.DEBUG -> Log.d(tag, message, throwable)
                LogLevel.TRACE -> Log.v(tag, message, throwable)
                // write never passes NONE, since isEnabled rejects it; this branch only keeps the
                // when exhaustive.
                LogLevel.NONE -> Unit
            }
        }
    }

    /**
     * Volatile, so a sink or level set on one thread is seen by logging calls on other threads
     * without locking.
     */
    @Volatile
    private var sink: LogSink = androidSink

    @Volatile
    private var level: LogLevel = LogLevel.INFO

    fun currentSink(): LogSink = sink

    fun setSink(sink: LogSink) {
        this.sink = sink
    }

    fun currentLevel(): LogLevel = level

    fun setLevel(level: LogLevel) {
        this.level = level
    }

    fun error(message: String, source: String? = null, throwable: Throwable? = null) = write(LogLevel.ERROR, message, source, throwable)

    fun warn(message: String, source: String? = null, throwable: Throwable? = null) = write(LogLevel.WARN, message, source, throwable)

    fun info(message: String, source: String? = null, throwable: Throwable? = null) = write(LogLevel.INFO, message, source, throwable)

    fun debug(message: String, source: String? = null, throwable: Throwable? = null) = write(LogLevel.DEBUG, message, source, throwable)

    fun trace(message: String, source: String? = null, throwable: Throwable? = null) = write(LogLevel.TRACE, message, source, throwable)

    /** Detail of the library's own work, written at debug level. */
    fun log(message: String, source: String? = null, error: Throwable? = null) = debug(message, source, error)

    /** The message is made only when debug messages are written. */
    fun logLazily(messageProvider: () -> String) {
        if (isEnabled(LogLevel.DEBUG)) debug(messageProvider())
    }

    /**
     * Example: with the level at INFO (3), WARN (2) passes because 2 <= 3, while DEBUG (4) is
     * dropped.
     */
    private fun isEnabled(logLevel: LogLevel) = logLevel != LogLevel.NONE && logLevel <= level

    private fun write(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
        if (isEnabled(logLevel)) sink.log(logLevel, message, source, throwable)
    }
}
