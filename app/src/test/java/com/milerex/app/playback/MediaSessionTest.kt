package com.milerex.app.playback

import android.graphics.Bitmap
import android.net.Uri
import com.milerex.app.R
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf

internal class MediaSessionTest : PlaybackTest() {
    private val loader = MeditationAssetBitmapLoader(app)

    /**
     * A 3x2 bitmap compressed to the given format. A decoded width of 3 shows the payload really
     * decoded.
     */
    private fun image(format: Bitmap.CompressFormat): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(format, 90, it)
    }.toByteArray()

    /**
     * Expects the load to fail with ExecutionException and returns its cause's message, or an
     * empty string if it has none. A successful load fails the test; the empty string after fail
     * only completes the expression.
     */
    private fun refusal(load: () -> Any): String = try {
        load()
        fail("loaded")
        ""
    } catch (error: ExecutionException) {
        error.cause!!.message.orEmpty()
    }

    @Test
    fun playbackRunsAsAForegroundServiceWithItsIconThroughTheMediaCache() {
        val url = wav(5)
        load(url)
        request("player.play")
        // Playback runs for 500 ms of Robolectric time before the notification and the cache are
        // checked.
        pump(500)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_notification_shengxijian, notification.smallIcon.resId)
        // The played URL is among the media cache keys, so the bytes were read through the cache.
        assertTrue(MediaCache.cache(app).keys.contains(url))
    }

    @Test
    fun artworkDecodesPngJpegAndWebpAndRefusesOtherPayloads() {
        for (format in listOf(Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG, Bitmap.CompressFormat.WEBP_LOSSLESS)) {
            val bitmap = loader.decodeBitmap(image(format)).get()
            assertEquals(3, bitmap.width)
        }
        assertTrue(refusal { loader.decodeBitmap("GIF89a-not-supported".toByteArray()).get() }.contains("not a supported image format"))
        assertTrue(refusal { loader.decodeBitmap(ByteArray(0)).get() }.contains("empty"))
        // copyOf pads with zero bytes to one byte past the limit and keeps a valid PNG header, so
        // only the size check can refuse it.
        val oversized = image(Bitmap.CompressFormat.PNG).copyOf(MeditationAssetBitmapLoader.MAX_ARTWORK_BYTES + 1)
        assertTrue(refusal { loader.decodeBitmap(oversized).get() }.contains("exceeds"))
    }

    @Test
    fun artworkComesOnlyFromBundledWebpOrTheFrozenRemoteOrigin() {
        // The exact bundled shape is read from the APK's assets (none is bundled under this name).
        assertTrue(refusal { loader.loadBitmap(Uri.parse("https://appassets.androidplatform.net/assets/web/covers/rain.webp")).get() }
            .contains("web/covers/rain.webp"))
        // Anything else is remote, and the frozen origin of this build (.invalid) serves nothing.
        assertTrue(refusal { loader.loadBitmap(Uri.parse("https://appassets.androidplatform.net/assets/web/other/rain.webp")).get() }
            .contains("not a usable artwork source"))

        // The second argument sets the frozen remote origin. Each entry breaks it by scheme, by
        // explicit port or by host.
        val remote = MeditationAssetBitmapLoader(app, "https://cdn.meditation.example")
        mapOf(
            "http://cdn.meditation.example/a.png" to "must be https",
            "https://cdn.meditation.example:8443/a.png" to "credentials or port",
            "https://elsewhere.example/a.png" to "not the frozen origin",
        ).forEach { (uri, reason) -> assertTrue(uri, refusal { remote.loadBitmap(Uri.parse(uri)).get() }.contains(reason)) }
    }
}
