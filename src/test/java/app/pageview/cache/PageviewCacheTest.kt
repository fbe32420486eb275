/*
 * Checks that PageviewCache evicts the least recently used entries, using a cache of two entries
 * that evicts one when it is full. The sleeps keep each put and get at a distinct time, so the
 * order of use is clear.
 */
package app.pageview.cache

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import tracking.Pageview
import tracking.PageviewProperties

class PageviewCacheTest {
    private fun pageview(id: String) = Pageview(
        SessionInfo.getDefaultInstance(), PageviewInfo.newBuilder().setId(id).build(), null, null, PageviewProperties(), null
    )

    @Test
    fun theLeastRecentlyUsedEntriesAreEvictedAndReported() {
        val cache = PageviewCache(maxSize = 2, evictCount = 1)
        val a = pageview("a")
        assertEquals(emptyList<String>(), cache.put(a, "a"))
        Thread.sleep(5)
        cache.put(pageview("b"), "b")
        Thread.sleep(5)
        // Reading a makes b the least recently used entry.
        assertSame(a, cache.get("a"))
        Thread.sleep(5)

        // The third put overfills the cache and returns the key it evicted, b.
        assertEquals(listOf("b"), cache.put(pageview("c"), "c"))
        assertNull(cache.get("b"))
        assertEquals("a", cache.findKey(a))
        // removeKeys returns every key it was asked for, including one that was never stored.
        assertEquals(listOf("a", "never"), cache.removeKeys(listOf("a", "never")))
        assertNull(cache.findKey(a))
    }
}
