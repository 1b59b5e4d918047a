package com.milerex.app

import android.content.Context
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import com.milerex.bridge.BridgeEnvelopeCodec
import com.milerex.bridge.BridgeErrorCode
import com.milerex.bridge.ErrorResponse
import com.milerex.bridge.ResponseEncodeResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page's bootstrap, requests and haptics through the real bridge host and session. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val vibrator: Vibrator = app.getSystemService(VibratorManager::class.java).defaultVibrator
    private val webView = WebView(app)
    private val page = Page()
    private val host = WebMessageBridgeHost(
        webView,
        installer = page,
        haptics = HapticsControllerCommandPort(HapticsController(SystemVibratorPort(app))),
    )
    private val client = FixedOriginWebViewClient(
        WebViewAssetLoader.Builder().build(),
        OriginPolicy(),
        bridgeHost = host,
    )

    /** Loads the entry page: the host publishes its nonce on commit. */
    private fun commitEntryPage(): String {
        // Installation must succeed before the load starts for a nonce to be published.
        assertTrue(host.installBeforeLoad())
        client.onPageStarted(webView, WebViewHost.ENTRY_URL, null)
        // onPageStarted precedes the commit, matching the order of a real navigation.
        client.onPageCommitVisible(webView, WebViewHost.ENTRY_URL)
        return page.publishedNonce(webView)
    }

    private fun openSession(): Page.Port = page.bootstrap(commitEntryPage()).single() as Page.Port

    private fun JsonObject.errorCode() = this["error"]!!.jsonObject["code"]!!.jsonPrimitive.content

    private fun JsonObject.result() = this["result"]!!.jsonObject

    @Test
    fun bootstrapWithTheDocumentNonceOpensASessionAndANewNavigationDropsIt() {
        val nonce = commitEntryPage()
        // The published bootstrap script carries the protocol version.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"bridgeProtocolVersion\":\"0.1\""))
        val port = page.bootstrap(nonce).single() as Page.Port
        assertEquals(true, page.handshake(port)["ok"]!!.jsonPrimitive.boolean)

        // Any new main-frame navigation closes the open session's port.
        client.onPageStarted(webView, WebViewHost.ENTRY_URL, null)
        assertTrue(port.closed)
    }

    @Test
    fun bootstrapRefusesAnythingButOnePortFromTheTrustedMainFrameWithTheNonce() {
        val nonce = commitEntryPage()
        // The cases are a wrong nonce, a subframe, a foreign origin, the http scheme, and two
        // ports instead of one.
        val refused = listOf(
            page.bootstrap("0".repeat(32)),
            page.bootstrap(nonce, isMainFrame = false),
            page.bootstrap(nonce, origin = "https://elsewhere.example"),
            page.bootstrap(nonce, origin = "http://appassets.androidplatform.net"),
            page.bootstrap(nonce, ports = arrayOf(Page.Port(), Page.Port())),
        ).flatMap { it.toList() }
        // Each refused bootstrap closes the ports it was offered.
        refused.forEach { assertTrue((it as Page.Port).closed) }
        // With no port offered, there is nothing to close.
        assertTrue(page.bootstrap(nonce, ports = arrayOf()).isEmpty())

        val port = page.bootstrap(nonce).single() as Page.Port
        assertFalse(port.closed)
        // The nonce is spent once the session is handshaken.
        page.handshake(port)
        assertTrue((page.bootstrap(nonce).single() as Page.Port).closed)
    }

    @Test
    fun handshakeAnswersCapabilitiesThenReady() {
        val port = openSession()
        // Requests before the handshake answer NOT_READY.
        assertEquals("NOT_READY", page.request(port, "app.getCapabilities").errorCode())

        val handshake = page.handshake(port).result()
        assertEquals("0.1", handshake["selectedVersion"]!!.jsonPrimitive.content)
        val capabilities = handshake["capabilities"]!!.jsonObject
        assertEquals(false, capabilities["mediaSession"]!!.jsonPrimitive.boolean)
        assertTrue(capabilities.containsKey("haptics"))
        // bridge.ready carries the capabilities without the haptics entry.
        assertEquals(listOf(JsonObject(capabilities - "haptics")), port.events("bridge.ready"))
        // No player state is pushed at handshake.
        assertTrue(port.events("player.state").isEmpty())
        assertEquals(capabilities, page.request(port, "app.getCapabilities").result())
    }

    @Test
    fun badRequestsGetTheirErrorCodes() {
        val port = openSession()
        page.handshake(port)
        // A version other than the handshaken "0.1" is refused per request.
        assertEquals("VERSION_INCOMPATIBLE", page.request(port, "app.getCapabilities", version = "0.2").errorCode())
        // A negative seek position is invalid.
        assertEquals("INVALID_REQUEST", page.request(port, "player.seek", """{"positionMs":-1}""").errorCode())
        assertEquals("NOT_READY", page.request(port, "player.play").errorCode())
        // Error responses leave the channel open.
        assertFalse(port.closed)

        // An error never carries an authorization header in its details.
        val withCredential = ErrorResponse("0.1", "req_00000001", "player.play", BridgeErrorCode.NOT_READY, "Not ready.", mapOf("Authorization" to "Bearer abc"))
        // The encoder fails rather than emit a credential-bearing detail.
        assertTrue(BridgeEnvelopeCodec().encodeError(withCredential) is ResponseEncodeResult.Failure)
    }

    @Test
    fun binaryTransferredPortsAndOversizedMessagesCloseTheChannel() {
        val binary = openSession()
        // A null payload stands for a binary message and closes the port.
        binary.send(null)
        assertTrue(binary.closed)

        val transferring = openSession()
        val transferred = Page.Port()
        // Sending with a transferred port closes both that port and the channel.
        transferring.send("{}", transferred)
        assertTrue(transferred.closed)
        assertTrue(transferring.closed)

        // A method outside the contract has no response envelope to answer with.
        val unknown = openSession()
        unknown.send("""{"version":"0.1","requestId":"req_00000001","method":"tools.getCapabilities","params":{}}""")
        assertTrue(unknown.closed)

        val oversized = openSession()
        // One character over MAX_PAYLOAD_BYTES is enough to close the channel.
        oversized.send("x".repeat(NativeBridgeSession.MAX_PAYLOAD_BYTES + 1))
        assertTrue(oversized.closed)
    }

    @Test
    fun hapticsPlayTheWaveformOnlyInTheForegroundWithAVibrator() {
        val port = openSession()
        page.handshake(port)
        shadowOf(vibrator).setHasAmplitudeControl(true)
        assertTrue(page.request(port, "haptics.perform", """{"semantic":"medium"}""").result()["performed"]!!.jsonPrimitive.boolean)
        // With amplitude control, "medium" plays the waveform 0, 20, 10, 5. Without it, the
        // fallback is 0, 25.
        assertArrayEquals(longArrayOf(0, 20, 10, 5), shadowOf(vibrator).pattern)

        shadowOf(vibrator).setHasAmplitudeControl(false)
        page.request(port, "haptics.perform", """{"semantic":"medium"}""")
        assertArrayEquals(longArrayOf(0, 25), shadowOf(vibrator).pattern)

        page.request(port, "haptics.cancel")
        assertTrue(shadowOf(vibrator).isCancelled)

        // While inactive, perform reports performed=false.
        host.lifecycle("inactive")
        assertFalse(page.request(port, "haptics.perform", """{"semantic":"heavy"}""").result()["performed"]!!.jsonPrimitive.boolean)
        host.lifecycle("foreground")
        // Back in the foreground, a device without a vibrator also reports performed=false.
        shadowOf(vibrator).setHasVibrator(false)
        assertFalse(page.request(port, "haptics.perform", """{"semantic":"heavy"}""").result()["performed"]!!.jsonPrimitive.boolean)
        assertEquals(listOf("inactive", "foreground"), port.events("app.lifecycle").map { it["state"]!!.jsonPrimitive.content })
    }
}
