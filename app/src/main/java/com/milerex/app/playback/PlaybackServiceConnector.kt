/*
 * Client side of the playback session: PlaybackServiceConnector implements PlaybackCommandPort by
 * connecting a PlaybackAuthority through a factory. It turns bridge requests into
 * PlaybackSessionProtocol custom commands and maps the replies back into PlaybackCommandResult
 * values. A generation counter and identity checks against the current controller make late
 * connect or command replies resolve as NotReady, or release the arriving authority. It keeps a
 * cached ContractPlayerSnapshot, fed by command replies, service rich events and local
 * projections. It fans state and position updates out to subscribers, with a 300 ms main-looper
 * ticker running while anyone listens. controllerSnapshot derives a snapshot straight from a
 * Media3 Player.
 */
package com.milerex.app.playback

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.SessionResult
import com.milerex.app.PlaybackCommandPort
import com.milerex.app.PlaybackCommandResult
import com.milerex.app.PlaybackEventListener
import com.milerex.app.PlaybackEventSubscription
import com.milerex.app.READY_CAPABILITIES
import com.milerex.app.UNAVAILABLE_CAPABILITIES
import com.milerex.bridge.BridgeErrorCode
import com.milerex.bridge.BridgeEventPayload
import com.milerex.bridge.BridgeRequest
import com.milerex.bridge.Capabilities
import com.milerex.bridge.ContractPlayerSnapshot
import com.milerex.bridge.EmptyResult
import com.milerex.bridge.LoadParams
import com.milerex.bridge.LoadResult
import com.milerex.bridge.NapPauseParams
import com.milerex.bridge.NapStartParams
import com.milerex.bridge.NapStateResult
import com.milerex.bridge.PlaybackType
import com.milerex.bridge.PreviewAuthorization
import com.milerex.bridge.SeekParams
import com.milerex.bridge.SetIntensityParams
import com.milerex.bridge.SetIntensityResult
import com.milerex.bridge.SetStopRuleParams
import com.milerex.bridge.SetStopRuleResult
import com.milerex.bridge.UserStopRule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

/**
 * States that coherentProjection keeps from the cache over a fresh projection, as long as the
 * content id has not changed.
 */
internal val AUTHORITATIVE_TERMINAL_STATES = setOf("preview_ended", "timer_stopped")

/**
 * Branch order decides the state: an error wins even while READY, then buffering, ended, playing,
 * then READY-but-not-playing counts as user_paused. Negative positions clamp to 0, TIME_UNSET or
 * negative duration becomes null, and stop rule and preview are always None/null.
 */
internal fun controllerSnapshot(player: Player): ContractPlayerSnapshot {
    val rawDuration = player.duration
    // An empty media id is treated as no content, which also makes playbackType null.
    val contentId = player.currentMediaItem?.mediaId?.takeIf { it.isNotEmpty() }
    return ContractPlayerSnapshot(
        state = when {
            player.playerError != null -> "error"
            player.playbackState == Player.STATE_BUFFERING -> "buffering"
            player.playbackState == Player.STATE_ENDED -> "completed"
            player.isPlaying -> "playing"
            // Media3 暂停后状态仍为 READY，此时视为用户暂停。
            player.playbackState == Player.STATE_READY -> "user_paused"
            else -> "idle"
        },
        positionMs = player.currentPosition.coerceAtLeast(0),
        durationMs = rawDuration.takeIf { it != androidx.media3.common.C.TIME_UNSET && it >= 0 },
        bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0),
        loop = player.repeatMode == Player.REPEAT_MODE_ONE,
        userStopRule = UserStopRule.None,
        mandatoryPreview = null,
        contentId = contentId,
        playbackType = contentId?.let {
            // Only the "scene" extra maps to Scene; any other or missing value maps to Content.
            when (player.currentMediaItem?.mediaMetadata?.extras?.getString(PlaybackSessionProtocol.EXTRA_PLAYBACK_TYPE)) {
                "scene" -> PlaybackType.Scene
                else -> PlaybackType.Content
            }
        },
    )
}


/**
 * connectionAllowed defaults to refusing connections when Build.FINGERPRINT is "robolectric", so
 * connect does nothing there.
 */
internal class PlaybackServiceConnector(
    private val appContext: Context,
    private val authorityFactory: PlaybackAuthorityFactory,
    private val connectionAllowed: () -> Boolean = { Build.FINGERPRINT != "robolectric" },
) : PlaybackCommandPort {
    constructor(context: Context) : this(
        context.applicationContext,
        MediaControllerAuthorityFactory(context.applicationContext),
    )

    // The in-flight connection; while non-null, further connect calls are ignored.
    private var controllerFuture: CompletableFuture<PlaybackAuthority>? = null
    // The authority commands go to. It is set together with boundController in bindController and
    // checked by identity in custom to detect replaced controllers.
    @Volatile private var controller: PlaybackAuthority? = null
    // The authority currently holding playerListener.
    @Volatile private var boundController: PlaybackAuthority? = null
    @Volatile private var released = false
    // Bumped by each connect and by release. Async completions compare it with the value captured
    // when they started and treat a mismatch as stale.
    private val generation = AtomicLong()
    // Initial idle snapshot at position 0 with unknown duration, used until the first state
    // arrives.
    @Volatile private var snapshotCache = ContractPlayerSnapshot("idle", 0L, null, 0L, false, UserStopRule.None, null)

    private val listeners = CopyOnWriteArraySet<PlaybackEventListener>()
    private val handler = Handler(Looper.getMainLooper())
    private val playerListener = object : PlaybackAuthority.Listener {
        override fun onProjectionChanged() {
            // Recomputes the cache from the controller's own projection, and emits only when the
            // result differs.
            controller?.takeIf(PlaybackAuthority::isConnected)?.let(::publishState)
        }

        override fun onRichEvent(event: String, payload: BridgeEventPayload) {
            // Events are dropped unless the current controller is also the bound one, is still
            // connected, and the connector is not released.
            controller?.takeIf { it === boundController && it.isConnected() && !released } ?: return
            when (payload) {
                is BridgeEventPayload.State -> snapshotCache = payload.snapshot
                is BridgeEventPayload.Position -> snapshotCache = snapshotCache.copy(
                    positionMs = payload.positionMs,
                    durationMs = payload.durationMs,
                    bufferedPositionMs = payload.bufferedPositionMs,
                )
                else -> Unit
            }
            // Every rich event is forwarded, including payload kinds that leave the cache
            // unchanged.
            listeners.forEach { it.onPlaybackEvent(event, payload) }
        }
    }
    private val ticker = object : Runnable {
        override fun run() {
            controller?.takeIf(PlaybackAuthority::isConnected)?.let(::publishPosition)
            // Reschedules itself only while someone listens, so the loop ends on its own after the
            // last unsubscribe.
            if (listeners.isNotEmpty()) handler.postDelayed(this, 300)
        }
    }

    // Does nothing if released, already connecting or disallowed. A factory that throws or returns
    // null abandons the attempt without retrying.
    fun connect() {
        if (released || controllerFuture != null || !connectionAllowed()) return
        val connectGeneration = generation.incrementAndGet()
        val future = runCatching { authorityFactory.connect() }.getOrNull() ?: return
        controllerFuture = future
        future.whenComplete { next, _ ->
            if (controllerFuture === future) controllerFuture = null
            // A failed or null connection leaves nothing bound.
            val connected = next ?: return@whenComplete
            // If release or another connect bumped the generation meanwhile, the late authority is
            // released instead of bound.
            if (generation.get() != connectGeneration) return@whenComplete releaseController(connected)
            bindController(connected)
            // Listeners get the first state only after GET_STATE has refreshed the cache, so they
            // never see the placeholder snapshot.
            refreshSnapshot(connected) {
                if (listeners.isNotEmpty()) {
                    listeners.forEach { it.onPlaybackEvent("player.state", BridgeEventPayload.State(snapshotCache)) }
                    // Removing before posting keeps a single ticker chain; posting twice would run
                    // two 300 ms loops at once.
                    handler.removeCallbacks(ticker)
                    handler.post(ticker)
                }
            }
        }
    }

    // Idempotent. Bumping the generation makes pending connects release their result and pending
    // commands complete as NotReady.
    fun release() {
        if (released) return
        released = true
        generation.incrementAndGet()
        handler.removeCallbacks(ticker)
        val stale = boundController
        // The listener is detached before the authority is released, so no callbacks arrive from
        // it during teardown.
        stale?.removeListener(playerListener)
        boundController = null
        controller = null
        controllerFuture = null
        stale?.release()
    }

    override fun capabilities(): Capabilities =
        if (released || controller?.isConnected() != true) UNAVAILABLE_CAPABILITIES else READY_CAPABILITIES

    override fun execute(request: BridgeRequest): CompletableFuture<PlaybackCommandResult> {
        if (released) return CompletableFuture.completedFuture(PlaybackCommandResult.NotReady())
        // Without a connected controller every request completes at once as NotReady rather than
        // queueing.
        val active = controller?.takeIf(PlaybackAuthority::isConnected) ?: return CompletableFuture.completedFuture(PlaybackCommandResult.NotReady())
        return when (request.method) {
            "player.load" -> {
                // Each branch casts params to the type its method expects; a mismatched type
                // throws from execute itself.
                val params = request.params as LoadParams
                // Limit and fade-out are sent only for preview grants; any other authorization
                // sends null.
                val limitMs = (params.playbackGrant.authorization as? PreviewAuthorization)?.limitMs
                val fadeOutMs = (params.playbackGrant.authorization as? PreviewAuthorization)?.fadeOutMs
                custom(
                    active,
                    PlaybackSessionProtocol.LOAD,
                    PlaybackSessionProtocol.loadBundle(
                        ServiceLoad(
                            params.contentId,
                            params.url,
                            params.title,
                            params.artworkUrl,
                            params.loop,
                            params.startPositionMs,
                            params.playbackGrant.id,
                            limitMs,
                            fadeOutMs,
                            params.playbackType,
                        ),
                    ),
                ) { result -> snapshotCache = PlaybackSessionProtocol.readSnapshot(result.extras); PlaybackCommandResult.Success(LoadResult(snapshotCache)) }
            }
            "player.play" -> custom(active, PlaybackSessionProtocol.PLAY) { PlaybackCommandResult.Success(EmptyResult) }
            "player.pause" -> custom(active, PlaybackSessionProtocol.PAUSE) { PlaybackCommandResult.Success(EmptyResult) }
            "player.stop" -> custom(active, PlaybackSessionProtocol.STOP) { PlaybackCommandResult.Success(EmptyResult) }
            "player.getState" -> custom(active, PlaybackSessionProtocol.GET_STATE) { result -> snapshotCache = PlaybackSessionProtocol.readSnapshot(result.extras); PlaybackCommandResult.Success(snapshotCache) }
            "player.seek" -> custom(active, PlaybackSessionProtocol.SEEK, Bundle().apply { putLong("positionMs", (request.params as SeekParams).positionMs) }) { PlaybackCommandResult.Success(EmptyResult) }
            "player.setStopRule" -> {
                val rule = (request.params as SetStopRuleParams).rule
                // The reply echoes the requested rule rather than reading it from the service
                // result; setIntensity below does the same with the level.
                custom(active, PlaybackSessionProtocol.SET_RULE, PlaybackSessionProtocol.ruleBundle(rule)) { PlaybackCommandResult.Success(SetStopRuleResult(rule)) }
            }
            "player.setIntensity" -> {
                val level = (request.params as SetIntensityParams).level
                custom(active, PlaybackSessionProtocol.SET_INTENSITY, Bundle().apply { putString("level", level.wire) }) { PlaybackCommandResult.Success(SetIntensityResult(level)) }
            }
            "nap.start" -> {
                val params = request.params as NapStartParams
                custom(active, PlaybackSessionProtocol.NAP_START, Bundle().apply { putLong("durationMs", params.durationMs); putString("alarmSoundId", params.alarmSoundId) }) { PlaybackCommandResult.Success(NapStateResult(PlaybackSessionProtocol.readNapSession(it.extras))) }
            }
            "nap.pause" -> custom(active, PlaybackSessionProtocol.NAP_PAUSE, Bundle().apply { putBoolean("pauseLinkedPlayback", (request.params as NapPauseParams).pauseLinkedPlayback) }) { PlaybackCommandResult.Success(NapStateResult(PlaybackSessionProtocol.readNapSession(it.extras))) }
            "nap.resume" -> custom(active, PlaybackSessionProtocol.NAP_RESUME) { PlaybackCommandResult.Success(NapStateResult(PlaybackSessionProtocol.readNapSession(it.extras))) }
            "nap.cancel" -> custom(active, PlaybackSessionProtocol.NAP_CANCEL) { PlaybackCommandResult.Success(NapStateResult(PlaybackSessionProtocol.readNapSession(it.extras))) }
            "nap.getState" -> custom(active, PlaybackSessionProtocol.NAP_GET_STATE) { PlaybackCommandResult.Success(NapStateResult(PlaybackSessionProtocol.readNapSession(it.extras))) }
            else -> CompletableFuture.completedFuture(PlaybackCommandResult.Failure(BridgeErrorCode.UNSUPPORTED_OPERATION, "Bridge method is unsupported."))
        }
    }

    // The generation is captured at send time. A reply completes NotReady if the connector was
    // released, reconnected, or switched or lost its controller meanwhile. A thrown or null reply
    // or any non-success code becomes PLAYBACK_FAILED, and only RESULT_SUCCESS reaches map.
    private fun custom(
        controller: PlaybackAuthority,
        action: String,
        args: Bundle = Bundle.EMPTY,
        map: (SessionResult) -> PlaybackCommandResult,
    ): CompletableFuture<PlaybackCommandResult> {
        val result = CompletableFuture<PlaybackCommandResult>()
        val expectedGeneration = generation.get()
        controller.sendCustomCommand(action, args).whenComplete { sessionResult, throwable ->
            if (
                released ||
                generation.get() != expectedGeneration ||
                controller !== this.controller ||
                !controller.isConnected()
            ) {
                result.complete(PlaybackCommandResult.NotReady())
            } else if (throwable != null || sessionResult == null) {
                result.complete(PlaybackCommandResult.Failure(BridgeErrorCode.PLAYBACK_FAILED, "Native playback command failed."))
            } else if (sessionResult.resultCode == SessionResult.RESULT_SUCCESS) {
                result.complete(map(sessionResult))
            } else {
                result.complete(PlaybackCommandResult.Failure(BridgeErrorCode.PLAYBACK_FAILED, "Native playback command failed."))
            }
        }
        return result
    }

    // Answers from the cache without a round trip to the service.
    override fun snapshot(): ContractPlayerSnapshot = snapshotCache

    override fun subscribe(listener: PlaybackEventListener): PlaybackEventSubscription {
        // After release, a no-op subscription is returned and the listener is never registered.
        if (released) return PlaybackEventSubscription {}
        listeners += listener
        // Replays the cached state immediately, but only when a connected controller backs it.
        if (controller?.isConnected() == true) {
            listener.onPlaybackEvent("player.state", BridgeEventPayload.State(snapshotCache))
        }
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        return PlaybackEventSubscription {
            listeners -= listener
            // The ticker stops when the last listener leaves.
            if (listeners.isEmpty()) handler.removeCallbacks(ticker)
        }
    }

    private fun bindController(next: PlaybackAuthority) {
        // Rebinding the same instance is a no-op, so playerListener is never added twice.
        if (boundController === next) return
        boundController?.removeListener(playerListener)
        boundController = next
        controller = next
        next.addListener(playerListener)
    }

    // Goes through custom, so a stale reply neither overwrites the cache nor runs onReady. onReady
    // runs only after a successful GET_STATE has been cached, and the returned future is ignored.
    private fun refreshSnapshot(active: PlaybackAuthority, onReady: () -> Unit = {}) {
        custom(active, PlaybackSessionProtocol.GET_STATE) { result ->
            snapshotCache = PlaybackSessionProtocol.readSnapshot(result.extras)
            onReady()
            PlaybackCommandResult.Success(snapshotCache)
        }
    }

    private fun releaseController(stale: PlaybackAuthority) {
        stale.removeListener(playerListener)
        stale.release()
    }

    private fun publishState(player: PlaybackAuthority) {
        val projected = coherentProjection(player.snapshot())
        // Structural equality suppresses duplicate player.state events when nothing changed.
        if (projected != snapshotCache) {
            snapshotCache = projected
            listeners.forEach { it.onPlaybackEvent("player.state", BridgeEventPayload.State(snapshotCache)) }
        }
    }

    // A different content id means a new item, so the projection is taken as is. For the same
    // item, the cache keeps its stop rule, preview and content id. For example, a cached
    // "preview_ended" stays even if the projection says "user_paused". Loop is forced false while
    // a mandatory preview exists.
    private fun coherentProjection(projection: ContractPlayerSnapshot): ContractPlayerSnapshot {
        if (projection.contentId != snapshotCache.contentId) return projection
        val mandatoryPreview = snapshotCache.mandatoryPreview
        val state = if (snapshotCache.state in AUTHORITATIVE_TERMINAL_STATES) {
            snapshotCache.state
        } else {
            projection.state
        }
        return snapshotCache.copy(
            state = state,
            positionMs = projection.positionMs,
            durationMs = projection.durationMs,
            bufferedPositionMs = projection.bufferedPositionMs,
            loop = projection.loop && mandatoryPreview == null,
            playbackType = projection.playbackType,
        )
    }

    // Patches only the three position fields, leaving state untouched, and emits player.position
    // on every tick even if nothing moved.
    private fun publishPosition(player: PlaybackAuthority) {
        val s = player.snapshot()
        snapshotCache = snapshotCache.copy(
            positionMs = s.positionMs,
            durationMs = s.durationMs,
            bufferedPositionMs = s.bufferedPositionMs,
        )
        listeners.forEach {
            it.onPlaybackEvent(
                "player.position",
                BridgeEventPayload.Position(
                    snapshotCache.positionMs,
                    snapshotCache.bufferedPositionMs,
                    snapshotCache.durationMs,
                ),
            )
        }
    }
}
