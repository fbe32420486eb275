package util

import com.google.protobuf.Timestamp
import java.util.Date

/**
 * Property maps as the library keeps them: entries with a null key or value are dropped, the rest
 * are written as strings.
 */
fun Map<*, *>.sanitized(): Map<String, String> =
    entries.filter { it.key != null && it.value != null }.associate { it.key.toString() to it.value.toString() }

object ProtoEncoders {
    fun toProtoProperties(properties: Map<*, *>): Map<String, String> = properties.sanitized()

    /**
     * floorDiv and floorMod keep nanos in range before 1970: -1500 ms gives seconds -2, nanos
     * 500,000,000.
     */
    fun toTimestamp(builder: Timestamp.Builder, date: Date): Timestamp =
        builder.setSeconds(Math.floorDiv(date.time, 1000L)).setNanos((Math.floorMod(date.time, 1000L) * 1_000_000).toInt()).build()
}
