package io.heap.core

import java.net.URI

/**
 * How recording is done: where uploads go and what is captured.
 */
data class Options(
    /** The collection server's base URI, to which the upload paths are resolved. */
    val baseUri: URI = URI("http://localhost/"),
    val disableDeviceCapture: Boolean = false,
    val disableApplicationCapture: Boolean = false,
) {
    /** The options as they are sent over a runtime bridge, and read back from one. */
    fun toBridgeMap(): Map<String, Any?> = mapOf(
        "baseUri" to baseUri.toString(),
        "disableDeviceCapture" to disableDeviceCapture,
        "disableApplicationCapture" to disableApplicationCapture,
    )
}
