/*
 * Hosts a native message bridge for a WebView. A listener installed before load waits for one
 * bootstrap message that carries a per-document nonce and exactly one message port, and an
 * accepted port is handed to a NativeBridgeSession. Each navigation bumps a generation counter,
 * clears the expected nonce and disconnects sessions, so callbacks captured under an older
 * generation do nothing. A committed page at a trusted entry URL gets a fresh nonce published to
 * it, and the bootstrap must echo that nonce from the main frame at an exact trusted origin.
 * Expected call order is installBeforeLoad, then onNavigationStarted and onPageCommitVisible for
 * each page, then close.
 */
package com.milerex.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.UUID

const val APPASSETS_ORIGIN = "https://appassets.androidplatform.net"
internal const val NATIVE_DOCUMENT_CHALLENGE_EVENT = "meditation-native-document-challenge"
const val NATIVE_DOCUMENT_NONCE_NAME = "__MEDITATION_NATIVE_DOCUMENT_NONCE__"
const val NATIVE_HOST_VERSION_NAME = "__MEDITATION_NATIVE_HOST_VERSION__"

class WebMessageBridgeHost internal constructor(
    private val webView: WebView,
    private val installer: WebMessageListenerInstaller = AndroidXWebMessageListenerInstaller(),
    internal val sessions: NativeBridgeSessionManager = NativeBridgeSessionManager(),
    private val playback: PlaybackCommandPort = UnavailablePlaybackCommandPort(),
    private val haptics: HapticsCommandPort = UnavailableHapticsCommandPort,
    private val nonceFactory: () -> String = { UUID.randomUUID().toString().replace("-", "") },
    private val documentChallengePublisher: DocumentChallengePublisher =
        EvaluateJavascriptDocumentChallengePublisher()
) {
    // Incremented on every navigation start and on close; listener closures and session callbacks
    // capture it and ignore work once it no longer matches.
    internal var generation: Long = 0
        private set

    val currentGeneration: Long
        get() = generation

    private var installed = false
    private var expectedDocumentNonce: String? = null
    private var expectedDocumentUrl: String? = null
    // Set when the session of the current generation reports ready, which refuses any second
    // bootstrap in that generation; reset to null by navigation and close.
    private var acceptedGeneration: Long? = null

    // Returns true without reinstalling if already installed; returning false leaves installed
    // unset, so onNavigationStarted and close skip the installer.
    fun installBeforeLoad(): Boolean {
        if (installed) {
            return true
        }
        if (!installer.isSupported()) {
            return false
        }
        installListener()
        installed = true
        return true
    }

    fun onNavigationStarted() {
        generation += 1
        expectedDocumentNonce = null
        expectedDocumentUrl = null
        acceptedGeneration = null
        sessions.disconnect()
        if (installed) {
            // Reinstalling makes the new listener closure capture the just-incremented generation.
            installListener()
        }
    }

    // The default argument reads webView.url at call time. Any rejected URL or nonce clears the
    // expectation, so a nonce from an earlier page can never be matched.
    fun onPageCommitVisible(committedUrl: String? = webView.url) {
        val validUrl = committedUrl?.takeIf(::isPhysicalWebEntryUrl)
        if (validUrl == null) {
            expectedDocumentNonce = null
            expectedDocumentUrl = null
            return
        }
        // Lowercasing lets an uppercase hex factory still pass DOCUMENT_NONCE; the default
        // dashless UUID is exactly 32 hex characters.
        val nonce = nonceFactory().lowercase()
        if (!DOCUMENT_NONCE.matches(nonce)) {
            expectedDocumentNonce = null
            expectedDocumentUrl = null
            return
        }
        expectedDocumentNonce = nonce
        expectedDocumentUrl = validUrl
        documentChallengePublisher.publish(webView, validUrl, nonce)
    }

    // A HapticsControllerCommandPort receives every state, while other ports are only cancelled
    // for states other than "foreground"; haptics errors are swallowed so sessions still get the
    // state.
    fun lifecycle(state: String) {
        runCatching {
            when (haptics) {
                is HapticsControllerCommandPort -> haptics.onLifecycle(state)
                else -> if (state != "foreground") haptics.cancel()
            }
        }
        sessions.lifecycle(state)
    }

    fun close() {
        runCatching { haptics.cancel() }
        sessions.close()
        expectedDocumentNonce = null
        expectedDocumentUrl = null
        acceptedGeneration = null
        // Bumping after clearing turns callbacks of any pending listener or session into no-ops.
        generation += 1
        if (installed) {
            installer.remove(webView, NATIVE_BRIDGE_OBJECT_NAME)
            installed = false
        }
    }

    private fun installListener() {
        // Callbacks from a listener installed for an earlier navigation are ignored.
        val callbackGeneration = generation
        installer.install(
            webView,
            NATIVE_BRIDGE_OBJECT_NAME,
            FrozenWebHostConfig.allowedBridgeOrigins
        ) { message, sourceOrigin, isMainFrame ->
            handleBootstrap(callbackGeneration, message, sourceOrigin, isMainFrame)
        }
    }

    private fun handleBootstrap(
        callbackGeneration: Long,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean
    ) {
        val ports = message.ports.orEmpty()
        val nonce = parseBootstrapEnvelope(message)

        // For example, a bootstrap from a listener installed at generation 3 that arrives after
        // navigation moved to 4 fails the first check, and its ports are closed.
        val accepted =
            callbackGeneration == generation &&
                acceptedGeneration != generation &&
                nonce != null &&
                nonce == expectedDocumentNonce &&
                sourceOrigin.isExactOrigin() &&
                isMainFrame &&
                ports.size == 1

        if (!accepted || nonce == null) {
            ports.forEach { port -> runCatching { port.close() } }
            return
        }

        val port = ports.single()
        val session = NativeBridgeSession(
            transport = WebMessagePortTransport(port),
            playback = playback,
            haptics = haptics,
            onReady = {
                if (callbackGeneration == generation && acceptedGeneration == null) {
                    acceptedGeneration = generation
                    expectedDocumentNonce = null
                    expectedDocumentUrl = null
                }
            }
        )
        val callbackResult = runCatching {
            port.setWebMessageCallback(
                Handler(Looper.getMainLooper()),
                object : WebMessagePortCompat.WebMessageCallbackCompat() {
                    override fun onMessage(
                        channelPort: WebMessagePortCompat,
                        channelMessage: WebMessageCompat?
                    ) {
                        // Ports transferred over the bridge channel are never used.
                        channelMessage?.ports.orEmpty().forEach { transferredPort ->
                            runCatching { transferredPort.close() }
                        }
                        // Messages arriving after navigation or after this session stopped being
                        // active are dropped; transferred ports are closed before this check.
                        if (
                            callbackGeneration != generation ||
                            !sessions.isActive(session)
                        ) {
                            return
                        }
                        // A null message is still delivered, as an ARRAY_BUFFER kind with no text.
                        if (channelMessage == null) {
                            session.receive(
                                BridgeIncomingMessage(
                                    kind = BridgeMessageKind.ARRAY_BUFFER
                                )
                            )
                            return
                        }
                        // Non-null data is classed as TEXT and anything else as ARRAY_BUFFER; the
                        // transferred port count is reported even though those ports were already
                        // closed.
                        session.receive(
                            BridgeIncomingMessage(
                                kind = if (channelMessage.data != null) {
                                    BridgeMessageKind.TEXT
                                } else {
                                    BridgeMessageKind.ARRAY_BUFFER
                                },
                                text = channelMessage.data,
                                transferredPortCount = channelMessage.ports.orEmpty().size
                            )
                        )
                    }
                }
            )
        }
        // When callback registration throws, the port is closed and, if the generation and nonce
        // are unchanged, the same challenge is republished so the page can bootstrap again.
        if (callbackResult.isFailure) {
            runCatching { port.close() }
            val retryUrl = expectedDocumentUrl
            if (
                callbackGeneration == generation &&
                nonce == expectedDocumentNonce &&
                retryUrl != null
            ) {
                runCatching { documentChallengePublisher.publish(webView, retryUrl, nonce) }
            }
            return
        }
        // The session reaches the manager only after its port callback is registered.
        sessions.replace(session)
    }

    // Returns null for non-text data, JSON that will not parse, an object without exactly the two
    // keys marker and documentNonce, non-string values, a wrong marker or a malformed nonce; an
    // extra key gives length 3 and is rejected.
    private fun parseBootstrapEnvelope(message: WebMessageCompat): String? {
        val data = message.data ?: return null
        if (data.toByteArray(StandardCharsets.UTF_8).size > MAX_BOOTSTRAP_BYTES) {
            return null
        }
        val root = runCatching { JSONObject(data) }.getOrNull() ?: return null
        if (root.length() != 2 || !root.has("marker") || !root.has("documentNonce")) {
            return null
        }
        val marker = root.opt("marker") as? String ?: return null
        val nonce = root.opt("documentNonce") as? String ?: return null
        if (marker != NATIVE_BRIDGE_BOOTSTRAP_MARKER || !DOCUMENT_NONCE.matches(nonce)) {
            return null
        }
        return nonce
    }

    private fun Uri.isExactOrigin(): Boolean {
        return scheme == "https" &&
            host in FrozenWebHostConfig.trustedEntries.map { entry -> entry.host } &&
            userInfo == null &&
            port == -1 &&
            path.orEmpty().isEmpty() &&
            query == null &&
            fragment == null
    }
}

/**
 * Unlike the origin check, the path must equal the entry's entryPath for the same host, and a
 * fragment is allowed; an unparsable or null value gives false.
 */
internal fun isPhysicalWebEntryUrl(value: String?): Boolean {
    val uri = value?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return false
    return uri.scheme == "https" &&
        uri.userInfo == null &&
        uri.port == -1 &&
        uri.query == null &&
        FrozenWebHostConfig.trustedEntries.any { entry ->
            entry.host == uri.host && entry.entryPath == uri.path
        }
}

/**
 * Measured in UTF-8 bytes, so multibyte characters count more than once.
 */
private const val MAX_BOOTSTRAP_BYTES = 64 * 1024
/**
 * Exactly 32 lowercase hex characters; uppercase letters fail.
 */
internal val DOCUMENT_NONCE = Regex("^[0-9a-f]{32}$")

internal const val NATIVE_BRIDGE_OBJECT_NAME = "MeditationNativeBridge"
internal const val NATIVE_BRIDGE_BOOTSTRAP_MARKER = "meditation.native.bridge.v0.1"
