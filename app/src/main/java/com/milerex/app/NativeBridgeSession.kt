/*
 * Runs one message bridge session between a web page and native playback and haptics. Incoming
 * text messages are checked for shape and size, decoded into requests and dispatched, and every
 * reply or event is encoded and posted back through the transport. A handshake must succeed before
 * other methods are served. It marks the session ready, calls onReady, and emits the ready and
 * initial player-state events. Playback commands complete asynchronously and race a scheduled
 * timeout. Bad input, encoding failures, oversize messages or failed posts close the session for
 * good, which also unsubscribes from playback events and cancels haptics.
 */
package com.milerex.app

import android.util.Log
import com.milerex.bridge.BRIDGE_PROTOCOL_VERSION
import com.milerex.bridge.BridgeEnvelopeCodec
import com.milerex.bridge.BridgeErrorCode
import com.milerex.bridge.BridgeEventCodec
import com.milerex.bridge.BridgeEventPayload
import com.milerex.bridge.BridgeRequest
import com.milerex.bridge.Capabilities
import com.milerex.bridge.DecodeResult
import com.milerex.bridge.EncodeResult
import com.milerex.bridge.ErrorResponse
import com.milerex.bridge.EventEncodeResult
import com.milerex.bridge.HandshakeResult
import com.milerex.bridge.HapticsPerformParams
import com.milerex.bridge.HapticsResult
import com.milerex.bridge.ResponseEncodeResult
import com.milerex.bridge.TypedBridgeEvent
import com.milerex.bridge.TypedResponse
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The now clock stamps each outgoing event, and commandTimeoutMs bounds only the playback
 * commands. The default logError wraps Log.e in runCatching, so a failing log call can never
 * escape into the session.
 */
internal class NativeBridgeSession(
    private val transport: BridgeMessageTransport,
    private val playback: PlaybackCommandPort = UnavailablePlaybackCommandPort(),
    private val haptics: HapticsCommandPort = UnavailableHapticsCommandPort,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val timeoutScheduler: BridgeTimeoutScheduler = DefaultBridgeTimeoutScheduler,
    private val commandTimeoutMs: Long = 10_000,
    private val logError: (String) -> Unit = {
        runCatching { Log.e(LOG_TAG, it) }
    },
    private val onReady: () -> Unit = {},
) {
    // Once this is set it is never cleared, so a closed session ignores all later input and cannot
    // be reopened.
    private var closed = false
    private var handshaken = false
    private val responseCodec = BridgeEnvelopeCodec()
    private val eventCodec = BridgeEventCodec()

    // Closed takes priority, so a session that handshook and then closed reports CLOSED, not
    // READY.
    val state: BridgeSessionState
        get() = when {
            closed -> BridgeSessionState.CLOSED
            handshaken -> BridgeSessionState.READY
            else -> BridgeSessionState.UNHANDSHAKEN
        }

    // The subscription is made during construction. Playback events that arrive before the
    // handshake or after close are dropped, not queued.
    private val playbackSubscription: PlaybackEventSubscription =
        playback.subscribe { event, payload ->
            if (!closed && handshaken) sendEvent(event, payload)
        }

    fun receive(message: BridgeIncomingMessage) {
        if (closed) return
        val payload = message.text
        // Non-text messages, empty ones, or ones that carry transferred ports end the session
        // instead of getting an error reply.
        if (
            message.kind != BridgeMessageKind.TEXT ||
            payload.isNullOrEmpty() ||
            message.transferredPortCount != 0
        ) {
            closeTransport()
            return
        }
        // The limit counts UTF-8 bytes, not characters. For example, 30,000 three-byte characters
        // make 90,000 bytes, which is over 65,536, so the session closes.
        if (payload.toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) {
            closeTransport()
            return
        }
        // On a decode failure, respondFailure tries to recover a requestId and method so it can
        // send an error reply.
        when (val decoded = responseCodec.decodeRequest(payload)) {
            is DecodeResult.Success -> dispatch(decoded.request)
            is DecodeResult.Failure -> respondFailure(payload, decoded.code)
        }
    }

    // Lifecycle notices are dropped unless the session is open and handshaken.
    fun lifecycle(state: String) {
        if (!closed && handshaken) sendEvent("app.lifecycle", BridgeEventPayload.Lifecycle(state))
    }

    fun disconnect() = closeTransport()

    fun close() = closeTransport()

    private fun dispatch(request: BridgeRequest) {
        if (request.method == "bridge.handshake") {
            val capabilities = negotiatedCapabilities()
            // The handshake reply is posted first, and the state changes only if that post
            // succeeded. A repeated handshake still gets a reply but no second ready event. The
            // closed check matters because a failed send closes the session.
            if (sendSuccess(request, HandshakeResult(BRIDGE_PROTOCOL_VERSION, capabilities)) && !handshaken && !closed) {
                handshaken = true
                onReady()
                sendEvent("bridge.ready", BridgeEventPayload.Ready(capabilities))
                // An initial player.state snapshot is sent only when the negotiated capabilities
                // report mediaSession.
                if (capabilities.mediaSession) {
                    sendEvent("player.state", BridgeEventPayload.State(playback.snapshot()))
                }
            }
            return
        }
        // Every method other than the handshake gets NOT_READY until the handshake has completed.
        if (!handshaken) {
            sendError(request, BridgeErrorCode.NOT_READY, "Bridge handshake is required.")
            return
        }
        if (request.method == "app.getCapabilities") {
            sendSuccess(request, negotiatedCapabilities())
            return
        }
        if (request.method == "haptics.perform") {
            // Params of any other type are rejected as invalid instead of being passed to haptics.
            val params = request.params as? HapticsPerformParams
            if (params == null) {
                sendError(request, BridgeErrorCode.INVALID_REQUEST, "Bridge request is invalid.")
                return
            }
            // An exception from haptics counts as not played, so the caller still gets a
            // HapticsResult.
            val played = runCatching { haptics.perform(params.semantic) }.getOrDefault(false)
            sendSuccess(request, HapticsResult(played))
            return
        }
        if (request.method == "haptics.cancel") {
            runCatching { haptics.cancel() }
            // Cancel always reports played as false, even if haptics.cancel threw.
            sendSuccess(request, HapticsResult(false))
            return
        }
        // Whichever of the timeout or the completion settles first answers the request.
        val settled = AtomicBoolean(false)
        // Any method not handled above is sent to playback, with a timer that answers
        // PLAYBACK_FAILED after commandTimeoutMs.
        val timeout = timeoutScheduler.schedule(commandTimeoutMs) {
            if (settled.compareAndSet(false, true) && !closed) {
                sendError(
                    request,
                    BridgeErrorCode.PLAYBACK_FAILED,
                    "Native playback command timed out.",
                )
            }
        }
        playback.execute(request).whenComplete { result, failure ->
            if (!settled.compareAndSet(false, true)) return@whenComplete
            timeout.cancel()
            if (closed) return@whenComplete
            when (failure) {
                null -> when (result) {
                    is PlaybackCommandResult.Success -> sendSuccess(request, result.result)
                    is PlaybackCommandResult.Failure ->
                        sendError(request, result.code, result.message)
                    is PlaybackCommandResult.NotReady ->
                        sendError(request, BridgeErrorCode.NOT_READY, result.message)
                    // A null result without a failure is treated the same as a thrown failure.
                    null -> sendError(
                        request,
                        BridgeErrorCode.PLAYBACK_FAILED,
                        "Native playback command failed.",
                    )
                }
                else -> sendError(
                    request,
                    BridgeErrorCode.PLAYBACK_FAILED,
                    "Native playback command failed.",
                )
            }
        }
    }

    // The haptics entry overrides the playback capabilities only when capability() returns
    // non-null without throwing. Otherwise the playback capabilities are returned unchanged.
    private fun negotiatedCapabilities(): Capabilities {
        val capabilities = playback.capabilities()
        val hapticsCapability = runCatching { haptics.capability() }.getOrNull() ?: return capabilities
        return capabilities.copy(haptics = hapticsCapability)
    }

    // If no valid requestId and known method can be recovered, there is nothing to address a reply
    // to, so the session closes.
    private fun respondFailure(source: String, code: BridgeErrorCode) {
        val request = extractMetadata(source) ?: run {
            closeTransport()
            return
        }
        val message = when (code) {
            BridgeErrorCode.VERSION_INCOMPATIBLE -> "Bridge protocol version is incompatible."
            BridgeErrorCode.UNSUPPORTED_OPERATION -> "Bridge method is unsupported."
            else -> "Bridge request is invalid."
        }
        sendError(request, code, message)
    }

    // Returns true only when the encoded response was actually accepted by the transport. The
    // handshake relies on this to decide whether to become ready.
    private fun sendSuccess(request: BridgeRequest, result: Any): Boolean {
        val encoded = responseCodec.encodeSuccess(
            TypedResponse(BRIDGE_PROTOCOL_VERSION, request.requestId, request.method, result),
        )
        if (encoded is ResponseEncodeResult.Success) return postTextChecked(encoded.json)
        logError("failed to encode ${request.method} response; transport will close")
        closeTransport()
        return false
    }

    private fun sendError(request: BridgeRequest, code: BridgeErrorCode, message: String) =
        sendError(RequestMetadata(request.requestId, request.method), code, message)

    // Unlike sendSuccess, an encoding failure here closes the session without logging.
    private fun sendError(metadata: RequestMetadata, code: BridgeErrorCode, message: String) {
        when (val encoded = responseCodec.encodeError(
            ErrorResponse(BRIDGE_PROTOCOL_VERSION, metadata.requestId, metadata.method, code, message),
        )) {
            is ResponseEncodeResult.Success -> postTextChecked(encoded.json)
            is ResponseEncodeResult.Failure -> closeTransport()
        }
    }

    private fun sendEvent(event: String, payload: BridgeEventPayload) {
        // Each event is encoded, then validated again as encoded JSON before posting. A rejection
        // at either step logs and closes.
        when (val encoded = eventCodec.encode(TypedBridgeEvent(BRIDGE_PROTOCOL_VERSION, event, now(), payload))) {
            is EventEncodeResult.Success -> {
                when (eventCodec.validateEncodedEvent(encoded.json)) {
                    is EncodeResult.Success -> postTextChecked(encoded.json)
                    is EncodeResult.Failure -> {
                        logError("self-validation rejected $event; transport will close")
                        closeTransport()
                    }
                }
            }
            is EventEncodeResult.Failure -> {
                logError("failed to encode $event; transport will close")
                closeTransport()
            }
        }
    }

    private fun postTextChecked(message: String): Boolean {
        // Outgoing messages get the same byte limit as incoming ones.
        if (message.toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) {
            closeTransport()
            return false
        }
        // An exception from postText is treated as a rejection. The log keeps only the first 120
        // characters of the message.
        val accepted = runCatching { transport.postText(message) }.getOrDefault(false)
        if (!accepted) {
            logError("postText failed; closing transport. head=${message.take(120)}")
            closeTransport()
        }
        return accepted
    }

    private fun closeTransport() {
        // The method is idempotent. Each cleanup step is wrapped separately, so a throwing
        // unsubscribe still lets haptics cancel and the transport close.
        if (closed) return
        closed = true
        runCatching { playbackSubscription.unsubscribe() }
        runCatching { haptics.cancel() }
        runCatching { transport.close() }
    }

    private fun extractMetadata(source: String): RequestMetadata? {
        val root = runCatching { Json.parseToJsonElement(source) as? JsonObject }.getOrNull() ?: return null
        fun string(name: String) = (root[name] as? JsonPrimitive)?.contentOrNull
        // The requestId must be req_ followed by 8 to 64 letters, digits, underscores or hyphens.
        // For example, req_abc12345 passes, but req_abc fails with only 3 characters.
        val requestId = string("requestId")?.takeIf(REQUEST_ID::matches) ?: return null
        // This set is used only to accept a method name for error replies to requests that failed
        // to decode.
        val method = string("method")?.takeIf(METHODS::contains) ?: return null
        return RequestMetadata(requestId, method)
    }

    private data class RequestMetadata(val requestId: String, val method: String)

    companion object {
        const val MAX_PAYLOAD_BYTES = 65_536
        private const val LOG_TAG = "MeditationBridge"
        private val REQUEST_ID = Regex("^req_[A-Za-z0-9_-]{8,64}$")
        private val METHODS = setOf(
            "bridge.handshake", "app.getCapabilities", "player.load", "player.play",
            "player.pause", "player.seek", "player.stop", "player.getState",
            "player.setStopRule", "player.setIntensity", "nap.start", "nap.pause",
            "nap.resume", "nap.cancel", "nap.getState", "haptics.perform", "haptics.cancel",
        )
    }
}

/**
 * A preset that advertises no seek, background playback or media session, but still lists the
 * three stop rules.
 */
val UNAVAILABLE_CAPABILITIES = Capabilities(
    seek = false,
    backgroundPlayback = false,
    mediaSession = false,
    userStopRules = listOf("none", "after", "at"),
    protocolVersion = BRIDGE_PROTOCOL_VERSION,
)

/**
 * Differs from the unavailable preset only by enabling seek, background playback and media
 * session.
 */
val READY_CAPABILITIES = Capabilities(
    seek = true,
    backgroundPlayback = true,
    mediaSession = true,
    userStopRules = listOf("none", "after", "at"),
    protocolVersion = BRIDGE_PROTOCOL_VERSION,
)
