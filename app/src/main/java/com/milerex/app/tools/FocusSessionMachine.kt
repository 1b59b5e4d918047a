/*
 * Runs one timed focus-and-rest session as a state machine over string states, keeping the current
 * phase deadline on the monotonic clock and projecting it onto the wall clock only when a snapshot
 * is taken. Each public mutator, and tick and restore, first calls settleElapsed, which replays
 * every phase boundary that has passed since the last call, so commands act on the up-to-date
 * phase. Outside commands must quote the current session id and revision, and each transition
 * bumps the revision, so a caller holding an older snapshot is rejected. The session, the
 * monotonic deadline and the cue flag are shared by all methods. record and restore carry them
 * across restarts, re-anchoring the deadline through wall time when the boot id differs.
 */
package com.milerex.app.tools

import com.milerex.bridge.FocusConfig
import com.milerex.bridge.FocusSession
import java.util.UUID

/**
 * Time and identity come only from the injected functions; whatever sessionIdFactory returns must
 * match sessionIdPattern, or start throws before any state changes.
 */
class FocusSessionMachine internal constructor(
    private val monotonicNowMs: () -> Long,
    private val wallNowMs: () -> Long,
    private val bootId: () -> String,
    private val sessionIdFactory: () -> String = {
        "focus_" + UUID.randomUUID().toString().replace("-", "")
    },
) {
    // Transitions store deadlineAtMs as null and freeze remainingMs at the transition; snapshot
    // recomputes both from deadline for callers.
    private var session: FocusSession? = null
    // Monotonic instant at which the running phase ends; every transition out of a running state
    // sets it back to null.
    private var deadline: Long? = null
    // Set each time settleElapsed crosses a boundary and cleared by tick, so several crossings
    // between two ticks yield a single true.
    private var cuePending: Boolean = false

    fun start(config: FocusConfig): FocusSession {
        require(config.valid()) { "invalid focus config" }
        // Settling first lets a session whose last deadline has already passed reach completed, so
        // it no longer blocks the new one.
        settleElapsed()
        session?.let {
            // A paused, finished or running session all block a new start; only completed or
            // cancelled ones are replaced.
            check(it.state in terminalStates) { "a focus session is already active" }
        }
        val sessionId = sessionIdFactory()
        require(sessionIdPattern.matches(sessionId)) { "invalid focus session id" }
        val duration = config.focusDurationMs
        // addExact throws ArithmeticException instead of wrapping if now plus duration overflows
        // Long.
        deadline = Math.addExact(monotonicNowMs(), duration)
        session = FocusSession(
            sessionId = sessionId,
            revision = 1,
            state = "focus_running",
            cycle = 1,
            config = config,
            restKind = null,
            phaseDurationMs = duration,
            remainingMs = duration,
            deadlineAtMs = null,
        )
        cuePending = false
        return checkNotNull(snapshot())
    }

    fun pause(sessionId: String, expectedRevision: Long): FocusSession {
        val now = monotonicNowMs()
        val current = checkedSession(sessionId, expectedRevision, now)
        check(current.state == "focus_running") { "only running focus can pause" }
        // Computed while deadline is still set and clamped to the phase length; deadline 90_000 at
        // now 30_000 keeps 60_000.
        val remaining = remaining(current, now)
        session = current.copy(
            revision = nextRevision(current),
            state = "focus_paused",
            remainingMs = remaining,
            deadlineAtMs = null,
        )
        deadline = null
        return checkNotNull(snapshot())
    }

    fun resume(sessionId: String, expectedRevision: Long): FocusSession {
        val now = monotonicNowMs()
        val current = checkedSession(sessionId, expectedRevision, now)
        check(current.state == "focus_paused") { "only paused focus can resume" }
        // The deadline is rebuilt from the frozen remainder, so paused time is not counted: 60_000
        // left, resumed at now 500_000, ends at 560_000.
        deadline = Math.addExact(now, current.remainingMs)
        session = current.copy(
            revision = nextRevision(current),
            state = "focus_running",
        )
        return checkNotNull(snapshot())
    }

    fun cancel(sessionId: String, expectedRevision: Long): FocusSession {
        val current = checkedSession(sessionId, expectedRevision, monotonicNowMs())
        // A completed session may still be cancelled, which overwrites completed with cancelled.
        check(current.state != "cancelled") { "focus is already cancelled" }
        finish(current, "cancelled")
        // The settle inside checkedSession may have set the cue; clearing it keeps tick from
        // reporting a boundary after cancel.
        cuePending = false
        return checkNotNull(snapshot())
    }

    fun advance(sessionId: String, expectedRevision: Long, action: String): FocusSession {
        // Checked before settling, so an unknown action changes nothing.
        require(action in setOf("startRest", "continue", "skipRest")) { "unknown focus action" }
        val now = monotonicNowMs()
        val current = checkedSession(sessionId, expectedRevision, now)
        when (action) {
            "startRest" -> {
                check(current.state == "focus_finished") {
                    "focus must finish before starting rest"
                }
                startRest(current, now)
            }
            "continue" -> {
                check(current.state == "rest_finished") {
                    "rest must finish before continuing focus"
                }
                startNextFocus(current, now)
            }
            else -> {
                check(current.state == "focus_finished" || current.state == "rest_running") {
                    "only pending or running rest can be skipped"
                }
                // On the last cycle there is no next focus, so skipping completes the session,
                // e.g. cycle 4 with cycleCount 4.
                if (current.cycle == current.config.cycleCount) finish(current, "completed")
                else startNextFocus(current, now)
            }
        }
        return checkNotNull(snapshot())
    }

    fun snapshot(): FocusSession? {
        val current = session ?: return null
        val now = monotonicNowMs()
        val currentRemaining = remaining(current, now)
        // Wall deadline is wall now plus monotonic time left, floored at 0: deadline 800_000 at
        // monotonic 700_000 and wall 5_000_000 gives 5_100_000. snapshot does not settle, so a
        // passed deadline shows remainingMs 0 while still projecting a deadline.
        val projected = deadline?.let { monotonicDeadline ->
            val delta = Math.subtractExact(monotonicDeadline, now)
            Math.addExact(wallNowMs(), delta).coerceAtLeast(0L)
        }
        return current.copy(remainingMs = currentRemaining, deadlineAtMs = projected)
    }

    fun tick(): Boolean {
        settleElapsed()
        val result = cuePending
        cuePending = false
        return result
    }

    // A running focus is paused with its time kept and a running rest is cancelled; any other
    // state, or no session, returns false and leaves the cue flag as settling left it.
    fun suspendForMissingPermission(): Boolean {
        val now = monotonicNowMs()
        settleElapsed(now)
        val current = session ?: return false
        when (current.state) {
            "focus_running" -> {
                val remaining = remaining(current, now)
                session = current.copy(
                    revision = nextRevision(current),
                    state = "focus_paused",
                    remainingMs = remaining,
                    deadlineAtMs = null,
                )
                deadline = null
            }
            "rest_running" -> finish(current, "cancelled")
            else -> return false
        }
        cuePending = false
        return true
    }

    // Pairs the live snapshot with the raw monotonic deadline and current boot id, which restore
    // needs to choose how to rebuild the deadline.
    fun record(): FocusRecord? = snapshot()?.let { FocusRecord(it, deadline, bootId(), cuePending) }

    fun restore(record: FocusRecord) {
        validateRecord(record)
        val now = monotonicNowMs()
        // Same boot means the monotonic clock kept running, so the saved deadline is reused. After
        // a reboot, time left comes from the wall deadline, capped by the saved remainingMs: wall
        // deadline 10_000 at wall now 7_000 with remainingMs 2_500 gives now plus 2_500. A past
        // wall deadline gives a past monotonic one, which the settle below crosses.
        val restoredDeadline = when {
            record.monotonicDeadlineMs == null -> null
            record.bootId == bootId() -> record.monotonicDeadlineMs
            else -> {
                val wallRemaining = Math.subtractExact(checkNotNull(record.session.deadlineAtMs), wallNowMs())
                Math.addExact(now, wallRemaining.coerceAtMost(record.session.remainingMs))
            }
        }
        session = record.session
        deadline = restoredDeadline
        cuePending = record.completionCuePending
        settleElapsed()
    }

    private fun checkedSession(
        sessionId: String,
        expectedRevision: Long,
        now: Long,
    ): FocusSession {
        // Uses the caller's now, so the settle and the caller's remaining and deadline math refer
        // to one instant.
        settleElapsed(now)
        val current = session ?: error("no focus session")
        check(current.sessionId == sessionId) { "focus session id mismatch" }
        check(current.revision == expectedRevision) { "stale focus revision" }
        return current
    }

    private fun settleElapsed(now: Long = monotonicNowMs()) {
        // Walk through every boundary that has already passed, bounded by the number of phases.
        repeat(session?.config?.cycleCount?.times(2) ?: return) {
            val current = session ?: return
            val currentDeadline = deadline ?: return
            // A deadline equal to now counts as passed.
            if (currentDeadline > now) return
            cuePending = true
            // Focus deadline 1_500_000, now 1_900_000, autoRest with a 300_000 rest: focus
            // finishes, the rest ends at 1_800_000 and finishes too; with autoFocus the next focus
            // ends at 3_300_000 and the next pass stops.
            when (current.state) {
                "focus_running" -> {
                    // Without autoRest the session stays in focus_finished with no deadline until
                    // advance is called.
                    finish(current, "focus_finished")
                    // The next phase starts at the passed boundary, not at the current time.
                    if (current.config.autoRest) startRest(checkNotNull(session), currentDeadline)
                }
                "rest_running" -> {
                    // The last cycle's rest ends the session; earlier rests wait in rest_finished
                    // for advance unless autoFocus chains the next focus.
                    if (current.cycle == current.config.cycleCount) {
                        finish(current, "completed")
                    } else {
                        finish(current, "rest_finished")
                        if (current.config.autoFocus) {
                            startNextFocus(checkNotNull(session), currentDeadline)
                        }
                    }
                }
                else -> error("non-running focus has a deadline")
            }
        }
    }

    private fun startRest(current: FocusSession, startsAt: Long) {
        val kind = restKind(current)
        // Kind and length come from the cycle just finished, read before the copy changes
        // anything.
        val duration = restDuration(current)
        deadline = Math.addExact(startsAt, duration)
        session = current.copy(
            revision = nextRevision(current),
            state = "rest_running",
            restKind = kind,
            phaseDurationMs = duration,
            remainingMs = duration,
            deadlineAtMs = null,
        )
    }

    private fun startNextFocus(current: FocusSession, startsAt: Long) {
        // Reached only when a cycle remains; on the last cycle callers complete instead.
        check(current.cycle < current.config.cycleCount) { "no next focus cycle" }
        val duration = current.config.focusDurationMs
        deadline = Math.addExact(startsAt, duration)
        session = current.copy(
            revision = nextRevision(current),
            state = "focus_running",
            cycle = current.cycle + 1,
            restKind = null,
            phaseDurationMs = duration,
            remainingMs = duration,
            deadlineAtMs = null,
        )
    }

    // Ending any phase zeroes remainingMs and clears deadline, the pairing validateRecord later
    // requires of non-running states.
    private fun finish(current: FocusSession, state: String) {
        session = current.copy(
            revision = nextRevision(current),
            state = state,
            remainingMs = 0L,
            deadlineAtMs = null,
        )
        deadline = null
    }

    // Running phases derive time from the deadline, clamped to 0..phaseDurationMs, so deadline
    // 10_000 at now 12_000 gives 0; a paused focus keeps its frozen value and other states report
    // 0.
    private fun remaining(current: FocusSession, now: Long): Long = when {
        current.state in runningStates ->
            Math.subtractExact(checkNotNull(deadline), now).coerceIn(0L, current.phaseDurationMs)
        current.state == "focus_paused" -> current.remainingMs
        else -> 0L
    }

    private fun nextRevision(current: FocusSession): Long = Math.addExact(current.revision, 1L)

    // Every longRestInterval-th cycle gets a long rest: with interval 4, cycles 4 and 8 are long
    // and 1 to 3 short.
    private fun restKind(current: FocusSession): String =
        if (current.cycle % current.config.longRestInterval == 0) "long" else "short"

    private fun restDuration(current: FocusSession): Long =
        if (restKind(current) == "long") current.config.longRestDurationMs
        else current.config.shortRestDurationMs

    // Rejects records breaking the invariants the transitions keep: deadlines only in running
    // states, time left only while running or paused, phase length matching the phase kind, and
    // cycle limits for rest_finished and completed.
    private fun validateRecord(record: FocusRecord) {
        val restored = record.session
        require(
            restored.config.valid() &&
                sessionIdPattern.matches(restored.sessionId) &&
                restored.revision >= 1 &&
                record.bootId.isNotBlank(),
        ) { "invalid focus record identity or config" }
        require(
            restored.state in allStates &&
                restored.cycle in 1..restored.config.cycleCount,
        ) { "invalid focus record state or cycle" }
        require(restored.remainingMs in 0..restored.phaseDurationMs) {
            "invalid focus record remaining time"
        }
        require((restored.state in runningStates) == (record.monotonicDeadlineMs != null) &&
            (restored.state in runningStates) == (restored.deadlineAtMs != null)) {
            "invalid focus record deadline"
        }
        require(record.monotonicDeadlineMs == null || record.monotonicDeadlineMs >= 0) {
            "invalid monotonic deadline"
        }
        require(restored.deadlineAtMs == null || restored.deadlineAtMs >= 0) {
            "invalid wall deadline"
        }
        require(restored.state in runningStates || restored.state == "focus_paused" ||
            restored.remainingMs == 0L) { "finished phase retains time" }
        // Parsed as a focus_ state, or a terminal state without restKind; those must look like a
        // focus phase, while rest states and terminal states that ended in rest must match the
        // kind and length computed for their cycle.
        if (restored.state.startsWith("focus_") || restored.state in terminalStates && restored.restKind == null) {
            require(restored.restKind == null && restored.phaseDurationMs == restored.config.focusDurationMs) {
                "invalid focus phase"
            }
        } else {
            require(restored.restKind == restKind(restored) &&
                restored.phaseDurationMs == restDuration(restored)) { "invalid rest phase" }
        }
        require(restored.state != "rest_finished" ||
            restored.cycle < restored.config.cycleCount) { "last rest must complete session" }
        require(restored.state != "completed" ||
            restored.cycle == restored.config.cycleCount) {
            "completed focus has unfinished cycles"
        }
    }

    private companion object {
        /**
         * The default factory's 32 hex digits after the prefix fall within the 8 to 64 allowed
         * characters.
         */
        val sessionIdPattern = Regex("^focus_[A-Za-z0-9_-]{8,64}$")
        val runningStates = setOf("focus_running", "rest_running")
        val terminalStates = setOf("completed", "cancelled")
        val allStates = runningStates + terminalStates +
            setOf("focus_paused", "focus_finished", "rest_finished")
    }
}
