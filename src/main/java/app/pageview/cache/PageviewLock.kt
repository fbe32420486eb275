/*
 * Wraps a reentrant lock, so a thread that already holds it can call withLock again without
 * deadlocking.
 */
package app.pageview.cache

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Guards the pageview cache's entries. */
internal class PageviewLock {
    private val lock = ReentrantLock()

    fun <T> withLock(block: () -> T): T = lock.withLock(block)
}
