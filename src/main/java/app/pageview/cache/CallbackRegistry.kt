/*
 * Pairs each pending request with its callback under a random UUID, which register returns to the
 * caller. A callback leaves the map only through remove, called either by resolve or by the
 * scheduled timeout. ConcurrentHashMap.remove lets only one of the two get it, so a late resolve
 * or a late timeout finds nothing.
 */
package app.pageview.cache

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Callbacks waiting for the delegate's answer, by name. Each is completed once: by resolve, or
 * with a failure when its timeout passes first.
 */
internal class CallbackRegistry {
    private val pending = ConcurrentHashMap<String, (Result<Any?>) -> Unit>()
    /**
     * A daemon thread, so pending timeouts do not keep the JVM alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "heap-bridge-callbacks").apply { isDaemon = true }
    }

    fun register(timeoutMillis: Long, callback: (Result<Any?>) -> Unit): String {
        val callbackId = UUID.randomUUID().toString()
        pending[callbackId] = callback
        timer.schedule({
            pending.remove(callbackId)?.invoke(Result.failure(TimeoutException("No answer within $timeoutMillis ms.")))
        }, timeoutMillis, TimeUnit.MILLISECONDS)
        return callbackId
    }

    fun resolve(callbackId: String, value: Any?, error: String?) {
        val callback = pending.remove(callbackId) ?: return
        // A non-null error gives a failure even if a value was also passed.
        callback(if (error != null) Result.failure(Exception(error)) else Result.success(value))
    }
}
