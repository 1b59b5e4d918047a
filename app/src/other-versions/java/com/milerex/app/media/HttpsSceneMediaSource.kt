/*
 * Fetches scene media over HTTPS with a GET request, fixed timeouts and no redirect following, and
 * throws IOException if the URL does not open an HTTPS connection.
 */
package com.milerex.app.media

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class HttpsSceneMediaSource(
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 20_000,
) : SceneMediaSource {
    @Throws(IOException::class)
    override fun open(url: String): InputStream? {
        val connection = URL(url).openConnection()
        val https = connection as? HttpsURLConnection ?: throw IOException("scene media requires https: $url")
        https.instanceFollowRedirects = false
        https.connectTimeout = connectTimeoutMillis
        https.readTimeout = readTimeoutMillis
        https.requestMethod = "GET"
        // Any status other than 200, including a redirect, returns null after disconnecting; on
        // 200 the caller owns the body stream.
        return if (https.responseCode == HttpURLConnection.HTTP_OK) https.inputStream else null.also { https.disconnect() }
    }
}
