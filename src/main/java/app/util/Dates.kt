/*
 * Returns a new Date shifted by the given milliseconds; a negative value moves it earlier.
 */
package app.util

import java.util.Date

fun addMillis(date: Date, millis: Long): Date = Date(date.time + millis)
