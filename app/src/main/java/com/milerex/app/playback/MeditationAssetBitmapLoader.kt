package com.milerex.app.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.BitmapLoader
import androidx.media3.common.util.UnstableApi
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.milerex.app.FrozenWebHostConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * [BitmapLoader] that serves MediaSession artwork with two source rules:
 *
 *  * **Bundled assets** — a URI of the exact shape
 *    `https://appassets.androidplatform.net/assets/web/<dir>/<file>.webp` is mapped
 *    by [assetPathFor] onto `web/<dir>/<file>` and opened from the APK assets.
 *  * **Frozen remote** — any other URI must be `https` on the host of the frozen
 *    remote origin ([com.milerex.app.FrozenWebHostConfig.remoteEntry]) and is
 *    read from the network with a byte cap, without following redirects.
 *
 * Every payload is checked for size, image signature and pixel count before it
 * is decoded.
 */
@OptIn(UnstableApi::class)
class MeditationAssetBitmapLoader(
    private val context: Context,
    private val frozenRemoteOrigin: String = FrozenWebHostConfig.remoteEntry.origin,
) : BitmapLoader {

    /**
     * Lowercasing with Locale.ROOT keeps the match independent of device locale. Both "image/jpeg"
     * and "image/jpg" are accepted.
     */
    override fun supportsMimeType(mimeType: String): Boolean =
        mimeType.lowercase(Locale.ROOT) in SUPPORTED_MIME_TYPES

    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> = submit {
        decodeChecked(data)
    }

    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> = submit {
        val assetPath = uri.assetPathFor()
        // Any URI that is not a bundled asset goes to the remote path, which throws unless it
        // matches the frozen host.
        val bytes = if (assetPath != null) readAsset(assetPath) else readFrozenRemote(uri)
        decodeChecked(bytes)
    }

    /**
     * Maps a bundled-asset URI on the local asset host onto the APK asset path
     * (`web/<dir>/<file>`), or `null` when the URI does not have the exact
     * `/assets/web/<dir>/<file>.webp` shape. Any extra segment, other extension,
     * unsafe name, port, credentials, query, fragment, host or scheme mismatch
     * fails closed.
     */
    private fun Uri.assetPathFor(): String? {
        if (!isHierarchical || isOpaque) return null
        if (!"https".equals(scheme, ignoreCase = true)) return null
        if (!APPASSETS_HOST.equals(host, ignoreCase = true)) return null
        // getPort() returns -1 only when no port is written, so even an explicit ":443" is
        // rejected.
        if (port != -1 || userInfo != null || query != null || fragment != null) return null
        val encodedPath = encodedPath ?: return null
        if (!encodedPath.startsWith(ASSET_PATH_PREFIX)) return null
        // Splitting the encoded path means "covers/calm.webp" gives 2 segments and
        // "covers/x/calm.webp" gives 3. A trailing slash yields an empty name, which the length
        // check rejects. Because "%" is not allowed by SAFE_NAME, an encoded "%2F" is rejected
        // rather than decoded.
        val segments = encodedPath.removePrefix(ASSET_PATH_PREFIX).split('/')
        if (segments.size != 2) return null
        val (directory, name) = segments
        if (directory !in ALLOWED_DIRECTORIES) return null
        if (name.length !in 1..MAX_NAME_LENGTH ||
            !name.endsWith(WEBP_SUFFIX) ||
            !SAFE_NAME.matches(name) ||
            name == "." ||
            name == ".."
        ) {
            return null
        }
        // For example, /assets/web/covers/calm.webp maps to web/covers/calm.webp.
        return "$ASSET_ROOT/$directory/$name"
    }

    private fun readAsset(path: String): ByteArray = context.assets.open(path).use { it.readLimited() }

    private fun readFrozenRemote(uri: Uri): ByteArray {
        // The origin is re-parsed on every call. An origin without a host fails every remote load.
        val frozenHost = Uri.parse(frozenRemoteOrigin).host
            ?: throw IOException("frozen remote origin has no host")
        // Never let this loader become a network fetch of the APK's own
        // asset host — that URL is served from the APK's assets, not the network.
        if (frozenHost == APPASSETS_HOST || frozenHost == "invalid" || frozenHost.endsWith(".invalid")) {
            // Fail closed for the reserved .invalid TLD as well as for the local
            // asset host: it is not a resolvable production origin, so it must
            // never authorize a real network fetch.
            throw IOException("frozen remote origin is not a usable artwork source: $frozenRemoteOrigin")
        }
        if (!"https".equals(uri.scheme, ignoreCase = true)) {
            throw IOException("remote artwork must be https")
        }
        if (uri.userInfo != null || uri.port != -1) {
            throw IOException("remote artwork must not carry credentials or port")
        }
        if (!frozenHost.equals(uri.host, ignoreCase = true)) {
            throw IOException("remote artwork host is not the frozen origin: ${uri.host}")
        }
        val connection = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            // With redirects off, a 3xx response cannot move the fetch off the frozen host. It
            // fails the HTTP_OK check instead.
            instanceFollowRedirects = false
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "GET"
        }
        try {
            // Reading responseCode is what sends the request.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("remote artwork responded ${connection.responseCode}")
            }
            return connection.inputStream.use { it.readLimited() }
        } finally {
            // disconnect runs on the error paths too, including a non-200 status or an oversized
            // body.
            connection.disconnect()
        }
    }

    private fun InputStream.readLimited(): ByteArray {
        val buffer = ByteArray(READ_CHUNK)
        val output = ByteArrayOutputStream()
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // The cap is checked before writing, so the buffer never exceeds MAX_ARTWORK_BYTES
            // (4,194,304). Reading one byte past that throws.
            if (output.size() + read > MAX_ARTWORK_BYTES) {
                throw IOException("artwork exceeds $MAX_ARTWORK_BYTES bytes")
            }
            output.write(buffer, 0, read)
        }
        if (output.size() == 0) throw IOException("artwork is empty")
        return output.toByteArray()
    }

    private fun decodeChecked(data: ByteArray): Bitmap {
        if (data.isEmpty()) throw IOException("artwork is empty")
        // Bytes passed to decodeBitmap did not go through readLimited, so the size cap is enforced
        // again here.
        if (data.size > MAX_ARTWORK_BYTES) {
            throw IOException("artwork exceeds $MAX_ARTWORK_BYTES bytes: ${data.size}")
        }
        if (!hasSupportedSignature(data)) throw IOException("artwork is not a supported image format")

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns null but fills outWidth and outHeight without allocating
        // pixels. An unparseable header leaves them at -1.
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) throw IOException("artwork is not a decodable image")
        // Widening to Long avoids Int overflow: 65536 × 65536 wraps to 0 as Int. The limit is
        // 16,777,216 pixels, so 4096 × 4096 passes exactly.
        if (width.toLong() * height > MAX_ARTWORK_PIXELS) {
            throw IOException("artwork exceeds $MAX_ARTWORK_PIXELS pixels: ${width}x$height")
        }
        return BitmapFactory.decodeByteArray(data, 0, data.size)
            ?: throw IOException("artwork failed to decode")
    }

    private fun hasSupportedSignature(data: ByteArray): Boolean {
        // 12 bytes covers "RIFF", a 4-byte size and "WEBP". PNG and JPEG payloads shorter than 12
        // bytes are rejected as well.
        if (data.size < MIN_SIGNATURE_BYTES) return false
        return data.matchesAt(0, PNG_SIGNATURE) ||
            data.matchesAt(0, JPEG_SIGNATURE) ||
            (
                data.matchesAt(0, RIFF_SIGNATURE) &&
                    data.matchesAt(RIFF_FORMAT_OFFSET, WEBP_SIGNATURE)
                )
    }

    private fun ByteArray.matchesAt(offset: Int, signature: ByteArray): Boolean {
        if (size < offset + signature.size) return false
        return signature.indices.all { this[offset + it] == signature[it] }
    }

    private fun <T> submit(work: () -> T): ListenableFuture<T> {
        val future = SettableFuture.create<T>()
        // A single daemon thread runs loads one at a time, in submission order, and does not keep
        // the JVM alive.
        EXECUTOR.execute {
            try {
                future.set(work())
            } catch (error: Throwable) {
                future.setException(error)
            }
        }
        return future
    }

    companion object {
        const val APPASSETS_HOST = "appassets.androidplatform.net"
        const val ASSET_ROOT = "web"

        /** Full request-path prefix every bundled asset URI must start with. */
        const val ASSET_PATH_PREFIX = "/assets/$ASSET_ROOT/"
        const val MAX_ARTWORK_BYTES = 4 * 1024 * 1024
        const val MAX_ARTWORK_PIXELS = 16L * 1024L * 1024L

        // Named bounds for the asset-URI parser and the signature/transport checks.
        const val MAX_NAME_LENGTH = 128
        const val WEBP_SUFFIX = ".webp"
        const val MIN_SIGNATURE_BYTES = 12
        const val RIFF_FORMAT_OFFSET = 8
        const val TIMEOUT_MS = 10_000
        const val READ_CHUNK = 16 * 1024

        val ALLOWED_DIRECTORIES = setOf("covers", "scenes", "categories")
        val SAFE_NAME = Regex("^[A-Za-z0-9._-]+$")
        val SUPPORTED_MIME_TYPES = setOf("image/webp", "image/png", "image/jpeg", "image/jpg")
        val PNG_SIGNATURE = byteArrayOf(
            0x89.toByte(),
            'P'.code.toByte(),
            'N'.code.toByte(),
            'G'.code.toByte(),
            '\r'.code.toByte(),
            '\n'.code.toByte(),
            0x1A,
            '\n'.code.toByte(),
        )
        val JPEG_SIGNATURE = byteArrayOf(
            0xFF.toByte(),
            0xD8.toByte(),
            0xFF.toByte(),
        )
        val RIFF_SIGNATURE = "RIFF".toByteArray(Charsets.US_ASCII)
        val WEBP_SIGNATURE = "WEBP".toByteArray(Charsets.US_ASCII)
        val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "meditation-artwork-loader").apply { isDaemon = true }
        }
        val ORIGIN_BINDING = "https://$APPASSETS_HOST"
    }
}
