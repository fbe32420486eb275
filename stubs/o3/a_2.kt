// Stand-in for the image library's shared, reference-counted handle, which can't be had here. Every
// handle cloned from one value shares its count; the value is released when the last is closed.
package o3

class a_2<T> private constructor(private val shared: Shared<T>) {
    private class Shared<T>(val value: T, val release: (T) -> Unit) {
        var references = 1
    }

    private var closed = false

    constructor(value: T, release: (T) -> Unit) : this(Shared(value, release))

    /** The shared value. */
    fun E0(): T = shared.value

    companion object {
        /** A new handle on the same value, or null when the handle is null or closed. */
        fun <T> o0(reference: a_2<T>?): a_2<T>? {
            if (reference == null) return null
            synchronized(reference.shared) {
                if (reference.closed) return null
                reference.shared.references++
                return a_2(reference.shared)
            }
        }

        /** Closes the handle; the value is released with its last handle. */
        fun v0(reference: a_2<*>?) {
            if (reference == null) return
            reference.close()
        }

        /** Whether the handle is open. */
        fun L0(reference: a_2<*>?): Boolean = reference != null && synchronized(reference.shared) { !reference.closed }
    }

    private fun close() {
        val released = synchronized(shared) {
            if (closed) return
            closed = true
            --shared.references == 0
        }
        if (released) shared.release(shared.value)
    }
}
