package util

import app.logger.Logger
import java.util.concurrent.Executors

/**
 * Runs blocks one at a time, in the order given, on its own thread.
 */
class SerialExecutor {
    /**
     * A daemon thread, so queued work never keeps the process from exiting.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "heap-serial").apply { isDaemon = true }
    }

    fun execute(block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (error: Throwable) {
                Logger.error("A background task failed.", null, error)
            }
        }
    }

    /** Waits until everything queued before this call has run. */
    fun flush() {
        // Called from a queued block, this would wait on itself forever.
        executor.submit {}.get()
    }
}
