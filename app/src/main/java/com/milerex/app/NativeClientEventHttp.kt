/*
 * Sends already-serialized client events as one JSON POST to the origin's client-events path and
 * sorts the reply status. open builds each connection with fixed connect and read timeouts and no
 * redirect following. postEvents uses it, writes the body and turns any thrown error into -1.
 * isPermanentRejection then classifies the returned status.
 */
package com.milerex.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object NativeClientEventHttp {
    const val CONNECT_TIMEOUT_MS = 5_000
    const val READ_TIMEOUT_MS = 10_000

    @Throws(IOException::class)
    fun open(origin: String, path: String): HttpURLConnection {
        // Only absolute paths are appended to the origin.
        require(path.startsWith("/")) { "path must be absolute: $path" }
        return (URL(origin + path).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed.
            instanceFollowRedirects = false
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
        }
    }

    /** POSTs an already-serialized JSON body; returns the status code, or -1 on failure. */
    fun postEvents(origin: String, body: String): Int {
        var connection: HttpURLConnection? = null
        return try {
            connection = open(origin, NativeLoadErrorReporter.CLIENT_EVENTS_PATH)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            val payload = body.toByteArray(Charsets.UTF_8)
            // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count, not the
            // string length; for example, "é" is one char but two bytes.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            // Reading responseCode waits for the reply, bounded by READ_TIMEOUT_MS; a timeout
            // throws and yields -1.
            connection.responseCode
        } catch (_: Exception) {
            // -1 means no status was received.
            -1
        } finally {
            // Runs on both success and failure; connection stays null if open threw.
            connection?.disconnect()
        }
    }

    /** 400, 404 and 422 count as permanent rejections. */
    fun isPermanentRejection(status: Int): Boolean =
        status == HttpURLConnection.HTTP_BAD_REQUEST ||
            status == 422 ||
            status == HttpURLConnection.HTTP_NOT_FOUND
}
