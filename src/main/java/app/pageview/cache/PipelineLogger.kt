package app.pageview.cache

import app.logger.Logger

/**
 * The bridge's own diagnostics, which can be muted while the log channel carries every message to
 * the delegate.
 */
internal class PipelineLogger {
    /**
     * Volatile, so muting on one thread takes effect for callers on every thread.
     */
    @Volatile
    var isEnabled = true

    fun debug(message: String) {
        if (isEnabled) Logger.debug(message, SOURCE)
    }

    fun info(message: String) {
        if (isEnabled) Logger.info(message, SOURCE)
    }

    fun warn(message: String) {
        if (isEnabled) Logger.warn(message, SOURCE)
    }

    /**
     * Only error takes a source tag of its own. Null falls back to HeapBridgeSupport.
     */
    fun error(message: String, source: String?, throwable: Throwable?) {
        if (isEnabled) Logger.error(message, source ?: SOURCE, throwable)
    }

    private companion object {
        const val SOURCE = "HeapBridgeSupport"
    }
}
