/*
 * Sends one POST per call to a path resolved against the base URI, with the library name and
 * version as User-Agent. It reports the result as a boolean and does not throw for I/O failures.
 */
package services

import app.logger.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * Posts protobuf bodies to the collector under the base URI.
 */
class DataUploaderService(private val infoBuilder: InfoBuilder, private val baseUri: URI) {
    /** True when the collector accepted the body. */
    fun upload(path: String, body: ByteArray): Boolean = try {
        // URI.resolve keeps the base path only when it ends in a slash; otherwise a path like
        // api/track replaces the base's last segment.
        val connection = baseUri.resolve(path).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/x-protobuf")
            connection.setRequestProperty("User-Agent", "${infoBuilder.libraryInfo().name}/${infoBuilder.libraryInfo().version}")
            connection.outputStream.use { it.write(body) }
            // Any 2xx counts as accepted. Other status codes return false without an exception.
            connection.responseCode in 200..299
        } finally {
            // Runs whether the write or the status read threw, so the connection is released
            // before the catch below logs.
            connection.disconnect()
        }
    } catch (error: IOException) {
        Logger.debug("Upload to $path failed.", null, error)
        false
    }

    fun interface Provider {
        fun create(infoBuilder: InfoBuilder, baseUri: URI): DataUploaderService
    }

    companion object {
        /**
         * Applies separately to connecting and to each blocking read, so a whole upload can exceed
         * ten seconds.
         */
        private const val TIMEOUT_MS = 10_000
    }
}
