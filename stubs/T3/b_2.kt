// Stand-in for the animation library's frame-cache contract, which can't be had here: the members
// that BitmapCache implements.
package T3

import android.graphics.Bitmap
import o3.a_2

interface b_2 {
    /** Takes the rendered frame. */
    fun p(key: Int, bitmapReference: a_2<Bitmap>, sizeInBytes: Int)

    /** A frame to render the next one into, handed out for reuse. */
    fun o(key: Int, width: Int, height: Int): a_2<Bitmap>?

    /** Whether the frame is cached. */
    fun n(key: Int): Boolean

    /** The cached frame with this number. */
    fun q(key: Int): a_2<Bitmap>?

    /** Any cached frame, to show in place of the one asked for. */
    fun r(key: Int): a_2<Bitmap>?

    fun clear()

    /** Told of a frame that is about to be shown. */
    fun s(key: Int, bitmapReference: a_2<Bitmap>, sizeInBytes: Int)
}
