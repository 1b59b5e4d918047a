/*
 * Coordinates a focus session machine and an alarm machine behind string-named methods, saving
 * their combined state, rescheduling alarms and pushing reminders after each change. Each entry
 * point first loads stored state on first use, then reconciles: it ticks both machines, suspends
 * scheduled work when exact-alarm capability is missing, and bumps the sequence when anything
 * changed. Mutations run against a saved rollback record, and on failure that record is restored,
 * saved and rescheduled before the exception is rethrown.
 */
package com.milerex.app.tools

import com.milerex.bridge.AlarmActionParams
import com.milerex.bridge.AlarmConfigureParams
import com.milerex.bridge.FocusActionParams
import com.milerex.bridge.FocusStartParams
import com.milerex.bridge.RequestParams
import com.milerex.bridge.ToolCapabilities
import com.milerex.bridge.ToolState

class ToolCoordinator(
    private val store: ToolStateStore, private val scheduler: ToolAlarmScheduler,
    private val reminders: ToolReminderSink, private val capabilities: () -> ToolCapabilities,
    private val monotonicNowMs: () -> Long, private val wallNowMs: () -> Long, private val bootId: () -> String,
) {
    /**
     * Both machines are replaced with new instances by restore, so references to them must not be
     * kept across calls.
     */
    private var focus = FocusSessionMachine(monotonicNowMs, wallNowMs, bootId)
    private var alarm = AlarmSessionMachine(wallNowMs)
    /**
     * Returned in every ToolState; it grows on each successful mutation, each observed change in
     * reconcile, and each timezone or clock event.
     */
    private var sequence = 0L
    private var initialized = false
    /**
     * Completion cue from focus.tick that has not reached reminders yet; it is stored as
     * completionCuePending, so it survives a reload.
     */
    private var pendingFocusCue = false
    /**
     * The plans last given to the scheduler, passed back as the old set so replace can compare
     * them with the new one.
     */
    private var scheduled: List<ToolAlarmPlan> = emptyList()
    /**
     * Stays true if save or scheduling throws partway through, which makes the next reconcile
     * commit again even when nothing changed.
     */
    private var needsCommit = false
    private var lastCapabilities: ToolCapabilities? = null

    fun state(): ToolState { initialize(); reconcile(); return snapshot() }
    fun execute(method: String, params: RequestParams): ToolState {
        // Stopping or disabling actions hold back reminder updates during the preliminary reconcile.
        val deferReminder = method in setOf("alarm.dismiss", "focus.cancel") || (method == "alarm.setEnabled" && (params as AlarmActionParams).enabled == false) || (method == "alarm.configure" && (params as AlarmConfigureParams).enabled == false)
        initialize(deferReminders = deferReminder)
        reconcile(deferReminders = deferReminder)
        // Rollback point taken after reconciling, so a failed mutation keeps tick results but
        // drops its own partial changes.
        val record = record()
        try {
            when (method) {
                "tools.getCapabilities" -> return snapshot()
                "focus.getState" -> return snapshot()
                "focus.start" -> { requireExact(); focus.start((params as FocusStartParams).config); pendingFocusCue = false }
                "focus.pause" -> focus.pause((params as FocusActionParams).sessionId, params.expectedRevision)
                "focus.resume" -> { requireExact(); focus.resume((params as FocusActionParams).sessionId, params.expectedRevision) }
                "focus.cancel" -> { focus.cancel((params as FocusActionParams).sessionId, params.expectedRevision); pendingFocusCue = false }
                "focus.advance" -> { requireExact(); val value = params as FocusActionParams; focus.advance(value.sessionId, value.expectedRevision, requireNotNull(value.action)) }
                "alarm.getState" -> return snapshot()
                "alarm.configure" -> { val value = params as AlarmConfigureParams; if (value.enabled) requireExact(); alarm.configure(value.hour, value.minute, value.snoozeMinutes, value.enabled) }
                "alarm.setEnabled" -> { val value = params as AlarmActionParams; if (value.enabled == true) requireExact(); alarm.setEnabled(value.expectedRevision, requireNotNull(value.enabled)) }
                "alarm.snooze" -> { requireExact(); alarm.snooze((params as AlarmActionParams).expectedRevision) }
                "alarm.dismiss" -> alarm.dismiss((params as AlarmActionParams).expectedRevision)
                else -> error("Unsupported tool method.")
            }
            // Read-only methods have already returned above, without bumping the sequence or
            // committing.
            sequence++
            commit(); return snapshot()
        } catch (error: Exception) {
            restore(record)
            // After rollback, a failed permission check may now disable a scheduled alarm, and
            // that counts as a change.
            if (suspendWithoutPermission()) sequence++
            needsCommit = true
            // Best-effort save of the rolled-back state; if a step throws, needsCommit stays true
            // for the next reconcile and the original error is still rethrown.
            runCatching { store.save(record()); replaceSchedule(); reminders.apply(snapshot(), false); needsCommit = false }
            throw error
        }
    }
    fun wake(plan: ToolAlarmPlan?): ToolState {
        initialize()
        if (plan != null) {
            val current = plans().firstOrNull { it.kind == plan.kind }
            // A stale wakeup is ignored: if the current plan of that kind carries revision 4 and
            // the fired plan carries 3, nothing is reconciled.
            if (current?.sessionId != plan.sessionId || current?.revision != plan.revision) return snapshot()
        }
        reconcile(forceSchedule = true); return snapshot()
    }
    fun expireAlarm(revision: Long): ToolState {
        val current = state()
        // Dismisses only while the alarm is still ringing at the given revision; otherwise the
        // reconciled state is returned unchanged.
        if (current.alarm.state == "ringing" && current.alarm.revision == revision) return execute("alarm.dismiss", AlarmActionParams(revision))
        return current
    }
    /**
     * The timezone update runs after reconcile and is always committed with a new sequence, even
     * if the alarm did not change.
     */
    fun timezoneChanged(): ToolState { initialize(); reconcile(); alarm.timezoneChanged(); sequence++; commit(); return snapshot() }
    fun clockChanged(): ToolState { initialize(); reconcile(); sequence++; commit(); return snapshot() }

    private fun initialize(deferReminders: Boolean = false) {
        if (initialized) return
        // Capabilities are stored before the first reconcile, so a first call is not counted as a
        // capability change.
        store.load()?.let(::restore); initialized = true; lastCapabilities = capabilities()
        // Forced so that the schedule and reminders are rebuilt from stored state on first use.
        reconcile(forceSchedule = true, forceReminder = true, deferReminders = deferReminders)
    }

    private fun reconcile(forceSchedule: Boolean = false, forceReminder: Boolean = false, deferReminders: Boolean = false) {
        // Revisions are read before suspension and ticks, so a permission-driven disable or a tick
        // transition shows up as a change.
        val focusRevision = focus.snapshot()?.revision; val alarmRevision = alarm.snapshot().revision; suspendWithoutPermission()
        val cue = focus.tick(); pendingFocusCue = pendingFocusCue || cue
        alarm.tick(); val currentCapabilities = capabilities()
        val changed = cue || focus.snapshot()?.revision != focusRevision || alarm.snapshot().revision != alarmRevision || lastCapabilities != currentCapabilities
        lastCapabilities = currentCapabilities
        // A cue left over from an earlier call or an unfinished commit forces a commit even when
        // nothing changed now.
        if (changed) sequence++
        if (changed || pendingFocusCue || forceSchedule || needsCommit) commit(pendingFocusCue, forceReminder, deferReminders)
    }

    /**
     * Returns true when the focus machine reports a suspension or a scheduled or snoozed alarm was
     * disabled; a suspended focus session drops its pending cue.
     */
    private fun suspendWithoutPermission(): Boolean {
        if (capabilities().exactAlarms) return false
        val runningFocus = focus.suspendForMissingPermission()
        if (runningFocus) pendingFocusCue = false
        val current = alarm.snapshot()
        if (current.state in setOf("scheduled", "snoozed")) { alarm.setEnabled(current.revision, false); return true }
        return runningFocus
    }

    private fun commit(cue: Boolean = false, forceReminder: Boolean = false, deferReminders: Boolean = false) {
        needsCommit = true
        store.save(record()); replaceSchedule()
        // Deferred calls stop after saving and scheduling, so no reminder update is pushed before
        // the stopping action itself runs.
        if (deferReminders) { needsCommit = false; return }
        if (cue || forceReminder || initialized) reminders.apply(snapshot(), cue)
        // Once the cue is delivered it is cleared and saved again; an exception before this line
        // leaves it pending for a retry.
        if (cue) { pendingFocusCue = false; store.save(record()) }
        needsCommit = false
    }

    private fun replaceSchedule() {
        // Without permission the desired set is empty, so replace cancels everything scheduled
        // before.
        val desired = if (capabilities().exactAlarms) plans() else emptyList()
        scheduler.replace(scheduled, desired); scheduled = desired
    }

    /**
     * At most one plan per kind: focus only when the session has a deadline, alarm only when a
     * time is scheduled.
     */
    private fun plans(): List<ToolAlarmPlan> = buildList {
        focus.snapshot()?.let { session -> session.deadlineAtMs?.let { add(ToolAlarmPlan("focus", session.sessionId, session.revision, it)) } }
        alarm.snapshot().let { current -> current.scheduledAtMs?.let { add(ToolAlarmPlan("alarm", current.alarmId, current.revision, it)) } }
    }

    private fun requireExact() = check(capabilities().exactAlarms) { "Exact alarm permission is required." }
    private fun snapshot() = ToolState(sequence, capabilities(), focus.snapshot(), alarm.snapshot())
    /**
     * Folds the pending cue into the focus record; with no focus session the cue is not stored.
     */
    private fun record(): ToolRecord = ToolRecord(sequence, focus.record()?.let { it.copy(completionCuePending = it.completionCuePending || pendingFocusCue) }, alarm.snapshot())
    private fun restore(record: ToolRecord) {
        sequence = record.sequence; pendingFocusCue = record.focus?.completionCuePending ?: false
        focus = FocusSessionMachine(monotonicNowMs, wallNowMs, bootId); record.focus?.let(focus::restore)
        alarm = AlarmSessionMachine(wallNowMs).apply { restore(record.alarm) }
    }
}
