/*
 * Answers requests for scene videos listed in a manifest: the store gets the entry and its full
 * remote URL, and the file it returns is served as a long-cached MP4, or as a 504 when it is
 * unavailable.
 */
package com.milerex.app.media

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

class SceneMediaInterceptor(private val manifest: SceneMediaManifest?, private val store: SceneMediaStore) {
    fun intercept(url: Uri): WebResourceResponse? {
        val current = manifest ?: return null
        // Only a bare https URL whose host matches the manifest origin, with no explicit port,
        // user info, query or fragment, is handled; anything else returns null.
        if (!url.scheme.equals("https", true) || url.host == null || url.port != -1 || url.userInfo != null || !url.query.isNullOrEmpty() || !url.fragment.isNullOrEmpty() || "https://${url.host}" != current.origin) return null
        val locator = current.objectForPath(url.path ?: return null) ?: return null
        val file = store.open(locator, "${current.origin}/${current.prefix}/${locator.file}") ?: return unavailable()
        return runCatching { response(file) }.getOrElse { unavailable() }
    }

    private fun response(file: File): WebResourceResponse = WebResourceResponse("video/mp4", null, 200, "OK", mapOf("Cache-Control" to "public, max-age=31536000, immutable"), FileInputStream(file))
    private fun unavailable(): WebResourceResponse = WebResourceResponse("video/mp4", null, 504, "Unavailable", emptyMap(), ByteArrayInputStream(ByteArray(0)))
}
