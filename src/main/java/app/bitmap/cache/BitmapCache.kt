package app.bitmap.cache

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.fresco.animation.bitmap.BitmapFrameCache

class BitmapCache : BitmapFrameCache {

    private var cachedKey = -1
    private var bitmap: CloseableReference<Bitmap>? = null

    companion object

    @Synchronized
    override fun onFrameRendered(key: Int, bitmapReference: CloseableReference<Bitmap>, sizeInBytes: Int) {
        // If the held reference matches by get(), nothing changes, and cachedKey keeps its old value
        // even for a new key.
        if (bitmap == null || bitmapReference.get() != bitmap?.get()) {
            CloseableReference.closeSafely(bitmap)
            bitmap = CloseableReference.cloneOrNull(bitmapReference)
            cachedKey = key
        }
    }

    @Synchronized
    override fun getBitmapToReuseForFrame(key: Int, width: Int, height: Int): CloseableReference<Bitmap>? {
        return try {
            // The cache is emptied after every call, even when cloneOrNull throws.
            CloseableReference.cloneOrNull(bitmap)
        } finally {
            release()
        }
    }

    @Synchronized
    override fun contains(key: Int): Boolean {
        return key == cachedKey && CloseableReference.isValid(bitmap)
    }

    @Synchronized
    override fun getCachedFrame(key: Int): CloseableReference<Bitmap>? {
        return if (cachedKey == key) CloseableReference.cloneOrNull(bitmap) else null
    }

    @Synchronized
    override fun getFallbackFrame(key: Int): CloseableReference<Bitmap>? {
        // Unlike getCachedFrame, the key is not checked here.
        return CloseableReference.cloneOrNull(bitmap)
    }

    /** The one kept frame's size, as the animation library's memory accounting reads it. */
    override val sizeInBytes: Int
        @Synchronized get() = bitmap?.get()?.allocationByteCount ?: 0

    @Synchronized
    override fun clear() {
        release()
    }

    override fun onFramePrepared(key: Int, bitmapReference: CloseableReference<Bitmap>, sizeInBytes: Int) {
        // no-op
    }

    override fun setFrameCacheListener(frameCacheListener: BitmapFrameCache.FrameCacheListener?) {
        // No listener is kept: nothing is told when frames are cached or released.
    }

    @Synchronized
    private fun release() {
        CloseableReference.closeSafely(bitmap)
        bitmap = null
        cachedKey = -1
    }
}
