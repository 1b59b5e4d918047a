package com.milerex.app.playback

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.session.MediaSessionService
import com.milerex.app.BridgeIncomingMessage
import com.milerex.app.BridgeMessageKind
import com.milerex.app.NativeBridgeSession
import com.milerex.app.Page
import com.milerex.app.WebMessagePortTransport
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Runs the page's playback requests through the real chain: session -> PlaybackServiceConnector ->
 * media3 controller -> PlaybackService -> PlaybackRuntime -> ExoPlayer. The audio output is a device:
 * it is switched off, so playback is timed by Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
internal abstract class PlaybackTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var service: ServiceController<PlaybackService>
    protected lateinit var connector: PlaybackServiceConnector
    protected lateinit var session: NativeBridgeSession
    protected val port = Page.Port()
    private var requests = 0

    @Before
    fun startService() {
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        // Binding to the PlaybackService component returns this Robolectric-built instance's
        // binder, so the controller talks to the same service the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
        val player = service.get().player
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        // Connection is always allowed here.
        connector = PlaybackServiceConnector(app, MediaControllerAuthorityFactory(app), connectionAllowed = { true })
        connector.connect()
        // Lets the controller connection complete before the session is given the connector.
        pump()
        session = NativeBridgeSession(WebMessagePortTransport(port), playback = connector)
        // Every test starts from a completed handshake, and its replies stay in port.received.
        request("bridge.handshake", """{"supportedVersions":["0.1"]}""")
    }

    @After
    fun stopService() {
        // Releases the controller before the service it is bound to is destroyed.
        connector.release()
        service.destroy()
        // Released apart from the service, so the next test does not reuse it.
        MediaCache.releaseForTest()
    }

    /** Lets [ms] of Robolectric time pass, in small steps, on the main and the playback loopers. */
    protected fun pump(ms: Long = 0, stepMs: Long = 100) {
        // The do-while runs one pass even for ms = 0, which only drains ready tasks. ms = 250 with
        // stepMs 100 advances 100, 100, then 50.
        var left = ms
        do {
            val step = minOf(left, stepMs)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            // ExoPlayer works on its own playback looper and answers on the main one, so both are
            // drained after each clock step.
            shadowOf(service.get().player.playbackLooper).idle()
            shadowOf(Looper.getMainLooper()).idle()
            left -= step
        } while (left > 0)
    }

    protected fun pumpUntil(maxMs: Long, done: () -> Boolean) {
        var waited = 0L
        // Checks done before every 100 ms step and gives up silently once maxMs has passed.
        // Callers assert the outcome themselves.
        while (!done() && waited < maxMs) {
            pump(100)
            waited += 100
        }
    }

    /** Sends one request as the page would and returns its response once it has come. */
    protected fun request(method: String, params: String = "{}", waitMs: Long = 2_000): JsonObject {
        // Uses the same id format as Page.request, with this test's own counter.
        val requestId = "req_%08d".format(++requests)
        session.receive(
            BridgeIncomingMessage(
                BridgeMessageKind.TEXT,
                """{"version":"0.1","requestId":"$requestId","method":"$method","params":$params}""",
            ),
        )
        var waited = 0L
        // A reply may only come after the loopers run, so time is pumped in 50 ms steps. The check
        // allows one step past waitMs: with the default 2000, at most 2050 ms pass before it
        // throws.
        while (port.received.none { it["requestId"]?.jsonPrimitive?.content == requestId }) {
            check(waited <= waitMs) { "no response to $method" }
            pump(50)
            waited += 50
        }
        return port.received.last { it["requestId"]?.jsonPrimitive?.content == requestId }
    }

    protected fun JsonObject.result() = this["result"]!!.jsonObject

    protected fun JsonObject.errorCode() = this["error"]?.jsonObject?.get("code")?.jsonPrimitive?.content

    protected fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

    protected fun states() = port.events("player.state").map { it.string("state") }

    protected fun state(): JsonObject = request("player.getState").result()

    /** A silent 16-bit PCM WAV file of [seconds], as a file URI. */
    protected fun wav(seconds: Int, name: String = "piece.wav"): String {
        // 8000 Hz mono 16-bit audio is 16000 bytes per second, so 5 s gives 80000 zero bytes,
        // which is silence.
        val rate = 8_000
        val data = ByteArray(rate * 2 * seconds)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts every byte after its first 8: 44 + data - 8 = 36 + data.
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVE".toByteArray())
            // The fmt chunk: 16 bytes long, PCM format 1, one channel, sample rate, byte rate
            // (rate * 2), block align 2, 16 bits.
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2)
            putShort(2); putShort(16); put("data".toByteArray()); putInt(data.size)
        }
        // A file of the same name in the cache directory is overwritten, so two pieces in one test
        // need distinct names.
        val file = File(app.cacheDir, name).apply { writeBytes(header.array() + data) }
        return Uri.fromFile(file).toString()
    }

    /**
     * The grant id takes the content id's digits: cnt_00000001 gives grt_00000001. url and grant
     * are inserted raw, so they must be JSON-safe.
     */
    protected fun load(
        url: String,
        grant: String = """{"kind":"full"}""",
        playbackType: String = "content",
        contentId: String = "cnt_00000001",
    ): JsonObject = request(
        "player.load",
        """{"contentId":"$contentId","url":"$url","title":"Rain","loop":false,"startPositionMs":0,""" +
            """"playbackGrant":{"id":"grt_${contentId.removePrefix("cnt_")}","authorization":$grant},""" +
            """"playbackType":"$playbackType"}""",
    )

    protected fun JsonObject.long(key: String) = this[key]!!.jsonPrimitive.long

    /**
     * Read straight from the player, not from the bridge's reported state.
     */
    protected val volume get() = service.get().player.volume
}
