/*
 * Checks BitmapCache against bitmaps wrapped in CloseableReference handles whose release callback
 * appends the bitmap to released, so the test sees exactly when the cache lets go of a frame. One
 * test takes a single cache through lookup, fallback, a reuse hand-out, replacement by newer
 * frames and clear, checking released after each step.
 */
package app.bitmap.cache

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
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
        // Fresco calls the releaser once every handle to the bitmap is closed.
        val handle = CloseableReference.of(bitmap) { released += it }
        cache.onFrameRendered(frame, handle, bitmap.byteCount)
        // From here on, the bitmap stays unreleased only while the cache still holds a handle to
        // it.
        CloseableReference.closeSafely(handle)
        return bitmap
    }

    @Test
    fun theLastFrameIsKeptHandedOutOnceAndReleasedOnClear() {
        val cache = BitmapCache()
        val first = render(cache, 3)
        assertTrue(cache.contains(3))
        assertFalse(cache.contains(4))
        assertNull(cache.getCachedFrame(4))
        cache.getCachedFrame(3)!!.let { assertSame(first, it.get()); CloseableReference.closeSafely(it) }
        // A fallback request for frame 9, which was never rendered, still gets the one frame the
        // cache holds.
        cache.getFallbackFrame(9)!!.let { assertSame(first, it.get()); CloseableReference.closeSafely(it) }

        // Handed out for reuse, the frame leaves the cache and is released with the last handle.
        val reused = cache.getBitmapToReuseForFrame(4, 2, 2)!!
        assertFalse(cache.contains(3))
        // A second reuse request finds nothing.
        assertNull(cache.getBitmapToReuseForFrame(4, 2, 2))
        assertEquals(emptyList<Bitmap>(), released)
        CloseableReference.closeSafely(reused)
        assertEquals(listOf(first), released)

        val second = render(cache, 5)
        val third = render(cache, 6)
        // Rendering frame 6 replaces frame 5, so second is released and third stays held.
        assertEquals(listOf(first, second), released)
        cache.clear()
        assertEquals(listOf(first, second, third), released)
        // After clear there is no frame left, not even as a fallback.
        assertNull(cache.getFallbackFrame(6))
    }
}
