package core

import util.SerialExecutor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The library's background workers, so that what they have queued can be waited for.
 */
object WorkerRegistry {
    /**
     * Copy-on-write, so registering during flushAll doesn't disturb its iteration.
     */
    private val workers = CopyOnWriteArrayList<SerialExecutor>()

    fun register(worker: SerialExecutor) {
        workers.add(worker)
    }

    fun flushAll() {
        workers.forEach { it.flush() }
    }
}
