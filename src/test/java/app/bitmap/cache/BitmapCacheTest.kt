package app.bitmap.cache

import android.graphics.Bitmap
import o3.a_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapCacheTest {
    private val released = mutableListOf<Bitmap>()

    /** Renders a frame as the animation library does: the cache takes its own handle. */
    private fun render(cache: BitmapCache, frame: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val handle = a_2(bitmap) { released += it }
        cache.p(frame, handle, bitmap.byteCount)
        a_2.v0(handle)
        return bitmap
    }

    @Test
    fun theLastFrameIsKeptHandedOutOnceAndReleasedOnClear() {
        val cache = BitmapCache()
        val first = render(cache, 3)
        assertTrue(cache.n(3))
        assertFalse(cache.n(4))
        assertNull(cache.q(4))
        cache.q(3)!!.let { assertSame(first, it.E0()); a_2.v0(it) }
        cache.r(9)!!.let { assertSame(first, it.E0()); a_2.v0(it) }

        // Handed out for reuse, the frame leaves the cache and is released with the last handle.
        val reused = cache.o(4, 2, 2)!!
        assertFalse(cache.n(3))
        assertNull(cache.o(4, 2, 2))
        assertEquals(emptyList<Bitmap>(), released)
        a_2.v0(reused)
        assertEquals(listOf(first), released)

        val second = render(cache, 5)
        val third = render(cache, 6)
        assertEquals(listOf(first, second), released)
        cache.clear()
        assertEquals(listOf(first, second, third), released)
        assertNull(cache.r(6))
    }
}
