/*
 * Holds pageviews by key, each stamped with the time it was last stored or read, and trims the
 * stalest ones once the count passes maxSize. get refreshes the stamp, so entries that are still
 * being read outlive ones that are not. findKey and removeKeys leave stamps alone.
 */
package app.pageview.cache

import tracking.Pageview
import java.util.Date

/**
 * Basic lru pageview cache.
 *
 * Every read and change of the entries goes through the lock.
 */
class PageviewCache(
        val maxSize: Int = 100,
        val evictCount: Int = 20) {

    private val entries = LinkedHashMap<String, Pair<Pageview, Date>>()

    private val lock = PageviewLock()

    // Returns the list of keys evicted
    fun put(pageview: Pageview, pageviewKey: String): List<String> {
        return lock.withLock {
            entries[pageviewKey] = Pair(pageview, Date())
            // With the defaults, adding a 101st key sorts all entries by stamp and drops the 20
            // oldest, leaving 81.
            val evictedKeys = if (entries.size > maxSize) {
                entries.entries
                        .map {
                            Pair(it.key, it.value.second)
                        }
                        .sortedBy {
                            it.second
                        }
                        .take(evictCount)
                        .map {
                            it.first
                        }
                        .also {
                            it.forEach {
                                entries.remove(it)
                            }
                        }
            } else {
                emptyList()
            }
            evictedKeys
        }
    }

    fun get(pageviewKey: String): Pageview? {
        return lock.withLock {
            val pageview = entries[pageviewKey]?.first
            pageview?.let {
                        entries[pageviewKey] = Pair(it, Date())
            }
            pageview
        }
    }

    // Slow
    fun findKey(pageview: Pageview): String? {
        // Compares stored values with == in map order and returns the key of the first match, or
        // null if none match.
        return lock.withLock {
            entries
                    .map {
                        Pair(it.value.first, it.key)
                    }
                    .firstOrNull { it.first == pageview }
                    ?.second
        }
    }

    fun removeKeys(deadKeys: List<String>): List<String> {
        return lock.withLock {
            // Returns the given list as it is, so keys that were never stored appear in it too.
            deadKeys.also {
                it.forEach {
                    entries.remove(it)
                }
            }
        }
    }
}
