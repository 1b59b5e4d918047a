/*
 * Runs one Media3 player from a single authority thread and turns commands, player callbacks and a
 * self-reposting 300 ms tick into a string state machine plus bridge events for subscribed
 * listeners. load resets per-session bookkeeping and starts a new generation. The Player.Listener
 * callbacks update state and played time. The tick drives the stop-rule engine (mandatory preview
 * and user timer) and the nap session, either of which may fade volume or pause playback. Each
 * state change is pushed through emitState, which builds a fresh snapshot, and each snapshot
 * advances the shared sequence counter.
 */
package com.milerex.app.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.milerex.app.PlaybackEventListener
import com.milerex.app.PlaybackEventSubscription
import com.milerex.bridge.BridgeErrorCode
import com.milerex.bridge.BridgeEventPayload
import com.milerex.bridge.ContractPlayerSnapshot
import com.milerex.bridge.NapSessionSummary
import com.milerex.bridge.PlaybackType
import com.milerex.bridge.StopRuleDecision
import com.milerex.bridge.StopRuleEngine
import com.milerex.bridge.UserStopRule
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * idleSink runs only when stop finds no listeners, playingSink receives every isPlaying change,
 * and alarmSink receives the value returned by a nap tick.
 */
class PlaybackRuntime(
    private val player: PlaybackRuntimePlayer,
    private val scheduler: PlaybackRuntimeScheduler,
    private val monotonicNowMs: () -> Long,
    private val wallNowMs: () -> Long,
    private val idleSink: () -> Unit,
    private val playingSink: (Boolean) -> Unit,
    private val alarmSink: (String) -> Unit = {},
) : Player.Listener, PlaybackManualResumeAuthority {
    // A copy-on-write set lets emit iterate while a listener subscribes or unsubscribes, and it
    // ignores a second registration of the same listener.
    private val listeners = CopyOnWriteArraySet<PlaybackEventListener>()
    private val stopRules = StopRuleEngine(monotonicNowMs, wallNowMs)
    private val nap = NapSessionMachine(monotonicNowMs)
    // generation advances on each accepted load, and terminalGeneration records which generation
    // already sent player.ended, so each load gets at most one ended event.
    private var generation = 0L
    private var terminalGeneration = -1L

    private var state = "idle"
    private var contentId: String? = null
    private var playbackType: PlaybackType? = null
    // Advanced by every snapshot, nap event and preview-ended event, so listeners can order
    // payloads; snapshot() therefore mutates state.
    private var sequence = 0L
    private var playSessionId: String? = null
    // Played time is the closed total plus the open interval since playingSinceMs, both on the
    // monotonic clock.
    private var playedAccumulatedMs = 0L
    private var playingSinceMs: Long? = null
    private var userPauseRequested = false
    private var interrupted = false
    private var loop = false
    private var lastGrantId: String? = null
    private var destroyed = false
    // Holds the grant whose preview-ended event was already sent; neither stop nor load clears it,
    // so a grant never produces a second event.
    private var previewEndedGrantId: String? = null
    private val volumes = VolumeArbitrator { level -> player.volume = level }
    private val tick = object : Runnable {
        // Each run reposts itself, so ticking continues until scheduler.remove(tick) is called.
        override fun run() { onTick(); scheduler.postDelayed(this, 300) }
    }

    init {
        assertAuthorityThread()
        player.addListener(this)
        // Posting rather than calling onTick directly means the first tick runs only after
        // construction has finished.
        scheduler.post(tick)
    }

    private fun assertAuthorityThread() = scheduler.assertThread()

    fun load(command: ServiceLoad): ContractPlayerSnapshot {
        assertAuthorityThread()
        // If the engine rejects the command, no field changes and only the current snapshot is
        // returned.
        if (!stopRules.load(
                command.contentId,
                command.grantId,
                command.previewLimitMs,
                command.fadeOutMs,
            )
        ) return snapshot()
        generation++
        terminalGeneration = -1L
        // Each accepted load gets a new session id: "pls_" followed by the UUID's 32 hex digits
        // with the dashes removed.
        playSessionId = "pls_${UUID.randomUUID().toString().replace("-", "")}"
        playedAccumulatedMs = 0L
        playingSinceMs = null
        userPauseRequested = false
        interrupted = false
        val sameContent = contentId == command.contentId
        // Read after stopRules.load has accepted the command.
        val existingPreview = stopRules.snapshot().mandatoryPreview
        val sameGrant = sameContent && lastGrantId == command.grantId && existingPreview != null
        val sameSample = sameContent && existingPreview == null && command.previewLimitMs == null
        val resumedPreview = sameGrant && command.previewLimitMs != null
        // Example: a reload asking for 0 ms while the player is at 42000 ms starts at 42000 ms.
        val startPosition = if (resumedPreview || sameSample) {
            // Reloading the same item never moves back behind the player's current position.
            maxOf(command.startPositionMs, player.currentPosition.coerceAtLeast(0))
        } else command.startPositionMs
        // Example: a start of 90000 ms under a 60000 ms preview limit is clamped to 60000 ms.
        val clampedStart = existingPreview?.let { startPosition.coerceAtMost(it.limitMs) }
            ?: startPosition
        contentId = command.contentId
        playbackType = command.playbackType
        lastGrantId = command.grantId
        // A preview is a bounded listening sample, never an endless loop.
        loop = command.loop && existingPreview == null
        // The arbitrator is told whether this load resumes the same preview grant.
        volumes.onLoad(resumedPreview)
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        val metadata = MediaMetadata.Builder().setTitle(command.title).setArtist("声息间")
        command.artworkUrl?.let { metadata.setArtworkUri(Uri.parse(it)) }
        // The playback type's wire value travels in the metadata extras under the session protocol
        // key.
        metadata.setExtras(
            Bundle().apply { putString(PlaybackSessionProtocol.EXTRA_PLAYBACK_TYPE, command.playbackType.wire) }
        )
        player.setMediaItem(
            MediaItem.Builder().setMediaId(command.contentId).setUri(command.url)
                .setMediaMetadata(metadata.build()).build(),
            clampedStart,
        )
        // The state is set before prepare and emitted after it, so the emitted snapshot already
        // carries the new content.
        state = "loading"
        player.prepare()
        emitState()
        return snapshot()
    }

    override fun allowManualResume(): Boolean {
        assertAuthorityThread()
        return stopRules.allowManualResume()
    }

    fun requestPlay(): Boolean {
        assertAuthorityThread()
        // Returns false and leaves the player untouched when the stop rules refuse a manual
        // resume.
        if (!stopRules.allowManualResume()) return false
        // Clearing both flags first keeps later ready or playing callbacks from reporting a pause
        // or an interruption.
        userPauseRequested = false
        interrupted = false
        player.play()
        return true
    }

    /// Records the user's pause intent so that later state callbacks report
    /// a user pause rather than an interruption.
    fun markUserPauseRequested() {
        assertAuthorityThread()
        userPauseRequested = true
        interrupted = false
    }

    fun requestUserPause() {
        // The flags are set before pause, so the resulting onIsPlayingChanged(false) resolves to
        // "user_paused".
        markUserPauseRequested()
        player.pause()
    }

    fun setRule(value: UserStopRule) {
        assertAuthorityThread()
        stopRules.setUserRule(value)
        // Clearing the rule during a timer fade ends the fading state at once instead of waiting
        // for a Restore tick.
        if (value == UserStopRule.None && state == "timer_fading") {
            state = if (player.isPlaying) "playing" else pausedState()
            emitState()
        }
        // timer.updated is sent on every call, including when the rule is unchanged.
        emit("timer.updated", BridgeEventPayload.TimerUpdated(value, stopRules.remainingUserMs()))
    }

    fun setIntensity(level: Float) {
        assertAuthorityThread()
        volumes.setIntensity(level)
    }

    fun constrainSeek(positionMs: Long): Long {
        assertAuthorityThread()
        return stopRules.constrainSeek(positionMs)
    }

    fun isPreviewBlocked(): Boolean {
        assertAuthorityThread()
        return stopRules.blocked()
    }

    fun snapshot(): ContractPlayerSnapshot {
        assertAuthorityThread()
        val rawDuration = player.duration
        // An unset or negative duration becomes null, and then position and buffer are left
        // uncapped.
        val duration = rawDuration.takeUnless { it == C.TIME_UNSET || it < 0 }
        val rawPosition = player.currentPosition.coerceAtLeast(0)
        // Example: with duration 120000, position 125000 and buffered 100000, position becomes
        // 120000, and buffered is raised to 120000 and then capped at 120000.
        val position = duration?.let { rawPosition.coerceAtMost(it) } ?: rawPosition
        val rawBuffered = player.bufferedPosition.coerceAtLeast(position)
        val buffered = duration?.let { rawBuffered.coerceAtMost(it) } ?: rawBuffered
        val rules = stopRules.snapshot()
        return ContractPlayerSnapshot(
            state = state,
            positionMs = position,
            durationMs = duration,
            bufferedPositionMs = buffered,
            loop = loop,
            userStopRule = rules.userRule,
            mandatoryPreview = rules.mandatoryPreview,
            contentId = contentId,
            playbackType = playbackType,
            sequence = ++sequence,
            playSessionId = playSessionId,
            actualPlayedMs = actualPlayedMs(),
            volume = volumes.state(),
            napSession = nap.state(),
        )
    }

    private fun actualPlayedMs(): Long =
        playedAccumulatedMs + (playingSinceMs?.let { (monotonicNowMs() - it).coerceAtLeast(0) } ?: 0L)

    // Unlike the other entry points, this does not assert the authority thread; invoking the
    // returned subscription removes the listener.
    fun subscribe(listener: PlaybackEventListener): PlaybackEventSubscription {
        listeners.add(listener)
        return PlaybackEventSubscription { listeners.remove(listener) }
    }

    fun stop(reason: String = "stopped") {
        assertAuthorityThread()
        player.stop()
        player.clearMediaItems()
        player.seekTo(0)
        contentId = null
        playbackType = null
        lastGrantId = null
        loop = false
        playSessionId = null
        playedAccumulatedMs = 0
        playingSinceMs = null
        userPauseRequested = false
        interrupted = false
        state = "stopped"
        // Clearing the stop rules and volume layers ensures no preview or timer from the old item
        // survives the stop.
        stopRules.clearAll()
        volumes.reset()
        emitState()
        // With nobody listening, the idle sink is told the runtime has nothing to report.
        if (listeners.isEmpty()) idleSink()
    }

    private fun onTick() {
        assertAuthorityThread()
        if (state != "idle") {
            // Position events are sent in every state except "idle", including "stopped"; each
            // snapshot() call here advances sequence.
            emit("player.position", BridgeEventPayload.Position(snapshot().positionMs, snapshot().bufferedPositionMs, snapshot().durationMs))
        }
        // A non-null alarm pauses playing audio before the alarm is handed to the sink and the nap
        // state is published.
        nap.tick()?.let { alarm ->
            if (player.isPlaying) player.pause()
            alarmSink(alarm)
            emitNapState()
        }
        when (val decision = stopRules.tick(player.isPlaying)) {
            StopRuleDecision.None -> return
            is StopRuleDecision.Restore -> {
                // A completed Restore clears the timer fade layer; otherwise its volume is
                // applied.
                volumes.setTimerFade(decision.volume.takeUnless { decision.complete })
                if (state == "timer_fading") state = if (player.isPlaying) "playing" else pausedState()
                emitState()
            }
            is StopRuleDecision.Preview -> {
                // A volume of 1 or more clears the preview fade layer.
                volumes.setPreviewFade(decision.volume.takeIf { it < 1f })
                stopRules.remainingUserMs()?.let {
                    emit("timer.updated", BridgeEventPayload.TimerUpdated(stopRules.snapshot().userRule, it))
                }
                // On completion the state becomes "preview_ended" and the preview-ended event is
                // sent, deduplicated per grant.
                if (decision.complete) {
                    player.pause()
                    state = "preview_ended"
                    emitState()
                    emitPreviewEnded()
                } else if (player.isPlaying) {
                    val fade = stopRules.snapshot().mandatoryPreview?.fadeOutMs ?: 0L
                    val remain = stopRules.remainingPreviewMs()
                    // Example: with a 5000 ms fade and 3000 ms remaining the state is
                    // "preview_fading", while 8000 ms remaining gives "playing"; a state event is
                    // sent only when the label changes.
                    val fading = fade > 0L && remain != null && remain <= fade
                    val next = if (fading) "preview_fading" else "playing"
                    if (state != next) {
                        state = next
                        emitState()
                    }
                }
            }
            is StopRuleDecision.Timer -> {
                // The timer fade layer holds a volume only while the decision is fading.
                volumes.setTimerFade(decision.volume.takeIf { decision.fading })
                emit("timer.updated", BridgeEventPayload.TimerUpdated(decision.completedRule, stopRules.remainingUserMs()))
                // On completion the fade layer is cleared before the pause, and the state becomes
                // "timer_stopped".
                if (decision.complete) {
                    volumes.setTimerFade(null)
                    player.pause()
                    state = "timer_stopped"
                    emitState()
                    emit("timer.completed", BridgeEventPayload.TimerCompleted(decision.completedRule))
                } else if (player.isPlaying && decision.fading) {
                    state = "timer_fading"
                    emitState()
                }
            }
        }
    }

    fun napStart(durationMs: Long, alarmSoundId: String): NapSessionSummary {
        assertAuthorityThread()
        val summary = nap.start(durationMs, alarmSoundId, playSessionId)
        // Starting a nap clears any user timer through setRule, which also sends timer.updated.
        if (stopRules.snapshot().userRule != UserStopRule.None) setRule(UserStopRule.None)
        emitNapState()
        return summary
    }
    fun napState(): NapSessionSummary? {
        assertAuthorityThread()
        return nap.state()
    }
    // Linked playback is paused through requestUserPause, so it is reported as a user pause.
    fun napPause(pauseLinkedPlayback: Boolean) { assertAuthorityThread(); nap.pause(); if (pauseLinkedPlayback && player.isPlaying) requestUserPause(); emitNapState() }
    fun napResume() { assertAuthorityThread(); nap.resume(); emitNapState() }
    fun napCancel() {
        assertAuthorityThread()
        val previous = nap.state()
        // Only a session that was running or paused counts as ended; with no session, previous is
        // null and the check is false.
        val ended = previous?.state in setOf("running", "paused")
        nap.cancel()
        if (ended && player.isPlaying) requestUserPause()
        emitNapState()
    }
    private fun emitNapState() = emit("nap.state", BridgeEventPayload.NapState(++sequence, nap.state()))

    private fun emitPreviewEnded() {
        val preview = stopRules.snapshot().mandatoryPreview ?: return
        val id = contentId ?: return
        // A repeat call for the same grant sends nothing.
        if (previewEndedGrantId == preview.grantId) return
        previewEndedGrantId = preview.grantId
        emit(
            "player.previewEnded",
            BridgeEventPayload.PreviewEnded(
                sequence = ++sequence,
                playSessionId = playSessionId,
                contentId = id,
                grantId = preview.grantId,
                previewLimitMs = preview.limitMs,
            ),
        )
    }

    // A user pause takes precedence over an interruption, and "user_paused" is also the fallback.
    private fun pausedState(): String = when {
        userPauseRequested -> "user_paused"
        interrupted -> "interrupted"
        else -> "user_paused"
    }

    private fun emitTerminal(reason: String) {
        // Guards against a second ended event within the same load generation.
        if (terminalGeneration == generation) return
        terminalGeneration = generation
        emit("player.ended", BridgeEventPayload.Ended(reason))
    }

    private fun emitState() = emit("player.state", BridgeEventPayload.State(snapshot()))
    private fun emit(event: String, payload: BridgeEventPayload) = listeners.forEach { it.onPlaybackEvent(event, payload) }

    override fun onPlaybackStateChanged(playbackState: Int) {
        assertAuthorityThread()
        state = when (playbackState) {
            // While buffering, a recorded user pause or interruption wins over the "buffering"
            // label.
            Player.STATE_BUFFERING -> when {
                userPauseRequested -> "user_paused"
                interrupted -> "interrupted"
                else -> "buffering"
            }
            Player.STATE_READY ->
                if (player.isPlaying) activePlayingState() else pausedState()
            Player.STATE_ENDED -> "completed"
            else ->
                if (playbackState == Player.STATE_IDLE && contentId == null && state != "stopped") {
                    "idle"
                } else {
                    state
                }
        }
        emitState()
        // Only a non-repeating item reports a natural end.
        if (playbackState == Player.STATE_ENDED && player.repeatMode == Player.REPEAT_MODE_OFF) {
            emitTerminal("natural")
        }
    }

    // A fade in progress keeps its label while the player is active.
    private fun activePlayingState(): String = when (state) {
        "preview_fading", "timer_fading" -> state
        else -> "playing"
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        assertAuthorityThread()
        if (isPlaying) {
            // An open interval is not restarted, so repeated true callbacks do not drop played
            // time.
            if (playingSinceMs == null) playingSinceMs = monotonicNowMs()
        } else {
            // Closes the open interval into the accumulated total.
            playedAccumulatedMs = actualPlayedMs()
            playingSinceMs = null
        }
        stopRules.onPlayingChanged(isPlaying)
        playingSink(isPlaying)
        if (isPlaying) {
            userPauseRequested = false
            interrupted = false
            state = activePlayingState()
        } else if (state in setOf("playing", "buffering", "timer_fading", "preview_fading")) {
            state = pausedState()
        }
        emitState()
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        assertAuthorityThread()
        // A user pause takes precedence over suppression, so suppression changes then alter
        // neither the flag nor the state.
        if (!userPauseRequested) {
            interrupted = playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE
            state = when {
                interrupted -> "interrupted"
                player.isPlaying -> "playing"
                else -> state
            }
        }
        emitState()
    }

    override fun onPlayerError(error: PlaybackException) {
        assertAuthorityThread()
        state = "error"
        // Both fade layers are cleared, so the arbitrator drops any fade volume.
        volumes.setTimerFade(null)
        volumes.setPreviewFade(null)
        emitState()
        emit("player.error", BridgeEventPayload.Error(BridgeErrorCode.PLAYBACK_FAILED, "Media playback failed."))
    }

    // Removes the tick first so it cannot run between pause and stop, then reposts it.
    fun resetForTest() { assertAuthorityThread(); scheduler.remove(tick); player.pause(); stop(); scheduler.post(tick) }
    fun destroy() {
        assertAuthorityThread()
        // Repeat calls return at once, leaving the teardown to the first call.
        if (destroyed) return
        destroyed = true
        scheduler.remove(tick)
        listeners.clear()
        player.removeListener(this)
        stopRules.clearAll()
        volumes.reset()
    }
}
