/*
 * Each call to newId returns the string form of a fresh random UUID.
 */
package util

import java.util.UUID

object IdGenerator {
    fun newId(): String = UUID.randomUUID().toString()
}
