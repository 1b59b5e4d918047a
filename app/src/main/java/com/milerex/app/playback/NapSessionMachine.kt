/*
 * Tracks a single nap countdown on an injected monotonic clock through idle, running, paused,
 * completed and cancelled states. Pause freezes the remaining time, and resume rebuilds the
 * deadline from it. Callers must poll tick, which completes a running session once its deadline
 * passes and returns the alarm id that one time.
 */
package com.milerex.app.playback

import com.milerex.bridge.NAP_DURATION_STEP_MS
import com.milerex.bridge.NAP_MAX_DURATION_MS
import com.milerex.bridge.NAP_MIN_DURATION_MS
import com.milerex.bridge.NapSessionSummary
import java.util.UUID

/**
 * Native runtime-only nap authority.
 */
class NapSessionMachine(private val monotonicNowMs: () -> Long) {
    private var napSessionId: String? = null
    private var playSessionId: String? = null
    private var durationMs = 0L
    private var pausedRemainingMs = 0L
    private var deadlineMs = 0L
    private var alarmSoundId = ""
    private var stateName = "idle"

    fun start(durationMs: Long, alarmSoundId: String, playSessionId: String?): NapSessionSummary {
        require(durationMs in NAP_MIN_DURATION_MS..NAP_MAX_DURATION_MS && durationMs % NAP_DURATION_STEP_MS == 0L) {
            "durationMs must be 5-120 minutes in 1 minute steps"
        }
        require(alarmSoundId in ALARM_SOUNDS) { "unknown alarmSoundId" }
        // A completed or cancelled session can be replaced by a new start without clearing it
        // first.
        check(stateName !in setOf("running", "paused")) { "a nap session is already active" }
        napSessionId = "nap_${UUID.randomUUID().toString().replace("-", "")}"
        this.durationMs = durationMs
        this.alarmSoundId = alarmSoundId
        this.playSessionId = playSessionId
        stateName = "running"
        // Example: a 600000 ms nap started at clock 1000 gets a deadline of 601000.
        deadlineMs = monotonicNowMs() + durationMs
        return summary()!!
    }

    fun state(): NapSessionSummary? = summary()

    fun pause() {
        if (stateName != "running") return
        pausedRemainingMs = remaining()
        stateName = "paused"
    }

    fun resume() {
        if (stateName != "paused") return
        // Paused time is not counted, so 120000 ms left at pause is still 120000 ms right after
        // resume.
        deadlineMs = monotonicNowMs() + pausedRemainingMs
        stateName = "running"
    }

    fun cancel() {
        // Cancelling an active session keeps its summary visible as cancelled, a second cancel
        // clears it to idle, and idle is left untouched.
        when (stateName) {
            "running", "paused" -> stateName = "cancelled"
            "completed", "cancelled" -> clear()
        }
    }

    fun clear() {
        napSessionId = null
        stateName = "idle"
    }

    fun tick(): String? {
        if (stateName == "running" && remaining() <= 0) {
            stateName = "completed"
            return alarmSoundId
        }
        return null
    }

    private fun remaining(): Long = when (stateName) {
        "running" -> (deadlineMs - monotonicNowMs()).coerceAtLeast(0L)
        "paused" -> pausedRemainingMs
        else -> 0L
    }

    /**
     * Returns null after clear, because clear resets only napSessionId and stateName.
     */
    private fun summary(): NapSessionSummary? = napSessionId?.let {
        NapSessionSummary(it, durationMs, remaining(), alarmSoundId, stateName, playSessionId)
    }

    private companion object {
        val ALARM_SOUNDS = setOf("alarm_1", "alarm_2", "alarm_3")
    }
}
