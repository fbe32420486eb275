package app.bitmap.cache

import android.graphics.Bitmap
import o3.a_2
import T3.b_2

class BitmapCache : b_2 {

    private var cachedKey = -1
    private var bitmap: a_2<Bitmap>? = null

    companion object

    @Synchronized
    override fun p(key: Int, bitmapReference: a_2<Bitmap>, sizeInBytes: Int) {
        // If the held reference matches by E0, nothing changes, and cachedKey keeps its old value
        // even for a new key.
        if (bitmap == null || bitmapReference.E0() != bitmap?.E0()) {
            a_2.v0(bitmap)
            bitmap = a_2.o0(bitmapReference)
            cachedKey = key
        }
    }

    @Synchronized
    override fun o(key: Int, width: Int, height: Int): a_2<Bitmap>? {
        return try {
            // The cache is emptied after every call, even when o0 throws.
            a_2.o0(bitmap)
        } finally {
            release()
        }
    }

    @Synchronized
    override fun n(key: Int): Boolean {
        return key == cachedKey && a_2.L0(bitmap)
    }

    @Synchronized
    override fun q(key: Int): a_2<Bitmap>? {
        return if (cachedKey == key) a_2.o0(bitmap) else null
    }

    @Synchronized
    override fun r(key: Int): a_2<Bitmap>? {
        // Unlike q, the key is not checked here.
        return a_2.o0(bitmap)
    }

    @Synchronized
    override fun clear() {
        release()
    }

    override fun s(key: Int, bitmapReference: a_2<Bitmap>, sizeInBytes: Int) {
        // no-op
    }

    @Synchronized
    private fun release() {
        a_2.v0(bitmap)
        bitmap = null
        cachedKey = -1
    }
}
