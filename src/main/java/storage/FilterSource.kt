/*
 * Declares a nested provider interface whose create method returns a FilterSource.
 */
package storage

interface FilterSource {
    interface FilterSourceProvider {
        fun create(): FilterSource
    }
}
