package com.milerex.app.h5

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Serves web assets to a WebView from a versioned directory, falling back to
 * bundled assets when no version directory is given.
 *
 * Path traversal and symlink escapes out of the version directory are rejected,
 * and only the final resolved file is opened.
 *
 * [versionDirectory] is the asset root to serve from, or `null` to always use
 * the bundled assets.
 */
class VersionedWebAssetHandler(
    private val versionDirectory: File?,
    private val bundledOpener: (String) -> InputStream?,
) : WebViewAssetLoader.PathHandler {
    private val canonicalVersionDirectory: File? = versionDirectory?.let {
        runCatching { it.canonicalFile }.getOrNull()
    }

    /**
     * Whether the version directory exists on disk. Always `true` when serving
     * from the bundled assets.
     */
    val isSourceAvailable: Boolean
        get() = canonicalVersionDirectory?.isDirectory ?: true

    override fun handle(path: String): WebResourceResponse? {
        val relative = normalizeRelativePath(path) ?: return notFound()
        val root = canonicalVersionDirectory
        // Serve from the version directory when one is set, otherwise from the bundled assets.
        return if (root != null) {
            val file = resolveInside(root, relative) ?: return notFound()
            if (!file.isFile) return notFound()
            fileResponse(file, relative)
        } else {
            val opened = bundledOpener(BUNDLED_PREFIX + relative) ?: return notFound()
            streamResponse(opened, relative)
        }
    }

    // Uri-level convenience: strips the entry prefix, then delegates to the path logic above.
    fun handle(uri: Uri): WebResourceResponse? {
        val raw = uri.path ?: ""
        val rawPath = if (raw.startsWith(ENTRY_PREFIX)) {
            raw.removePrefix(ENTRY_PREFIX.dropLast(1))
        } else {
            raw
        }
        return handle(rawPath)
    }

    private fun normalizeRelativePath(rawPath: String): String? {
        val decoded = runCatching { Uri.decode(rawPath) }.getOrNull() ?: return null
        if ('\u0000' in decoded) return null
        if ('\\' in decoded) return null
        val stripped = decoded.removePrefix("/")
        if (stripped.isEmpty()) return null
        val decodedParts = stripped.split('/')
        if (decodedParts.any { it == ".." }) return null
        // Also reject dot-dot segments in the raw, undecoded request path.
        if (rawPath.split('/').any { it == ".." }) return null
        val cleaned = decodedParts.filter { it.isNotEmpty() && it != "." }
        val joined = cleaned.joinToString("/")
        return joined.ifEmpty { null }
    }

    private fun resolveInside(versionRoot: File, relative: String): File? {
        val target = runCatching { File(versionRoot, relative).canonicalFile }.getOrNull()
            ?: return null
        val rootPath = versionRoot.path
        return if (target.path.startsWith(rootPath + File.separator)) target else null
    }

    private fun fileResponse(file: File, relative: String): WebResourceResponse {
        val stream = runCatching { FileInputStream(file) }.getOrNull() ?: return notFound()
        return streamResponse(stream, relative)
    }

    private fun streamResponse(stream: InputStream, relative: String): WebResourceResponse {
        val mime = mimeTypeOf(relative)
        val encoding = if (isTextual(mime)) "utf-8" else null
        return WebResourceResponse(mime, encoding, stream)
    }

    private fun notFound(): WebResourceResponse {
        val response = WebResourceResponse(
            "text/plain",
            "utf-8",
            ByteArrayInputStream(ByteArray(0)),
        )
        // Failures while setting the status or headers are ignored.
        runCatching { response.setStatusCodeAndReasonPhrase(404, "Not Found") }
        runCatching { response.setResponseHeaders(emptyMap<String, String>()) }
        return response
    }

    private fun isTextual(mime: String): Boolean =
        mime.startsWith("text/") ||
            mime == "application/javascript" ||
            mime == "application/json" ||
            mime == "image/svg+xml"

    private fun mimeTypeOf(path: String): String {
        val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (ext) {
            "html", "htm" -> "text/html"
            "js", "mjs" -> "application/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "webmanifest" -> "application/manifest+json"
            "map" -> "application/json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "ico" -> "image/x-icon"
            "mp4" -> "video/mp4"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> "font/ttf"
            "otf" -> "font/otf"
            "txt" -> "text/plain"
            "wasm" -> "application/wasm"
            else -> "application/octet-stream"
        }
    }

    private companion object {
        // URI path prefix under which web assets are requested.
        const val ENTRY_PREFIX = "/assets/web/"
        const val BUNDLED_PREFIX = "web/"
    }
}

/**
 * Bundled-asset opener backed by Android [android.content.res.AssetManager].
 * Returns null when the asset cannot be opened so the handler can 404.
 */
fun androidAssetOpener(context: Context): (String) -> InputStream? = { assetPath ->
    runCatching { context.assets.open(assetPath) }.getOrElse {
        if (it !is IOException) throw it
        null
    }
}
