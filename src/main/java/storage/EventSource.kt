/*
 * Declares a nested provider interface whose create method returns an EventSource.
 */
package storage

interface EventSource {
    interface EventSourceProvider {
        fun create(): EventSource
    }
}
