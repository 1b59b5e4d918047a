/*
 * Converts between JSON objects and the bridge's typed values in both directions, with strict
 * validation. decode turns a method name and its params object into a request value. The
 * serializers config, focus, alarm and state build JSON from FocusConfig, FocusSession,
 * AlarmSnapshot and ToolState, and readConfig, readFocus, readAlarm and validState check JSON of
 * those same shapes. Readers require an exact key set and answer null or false on any extra or
 * missing key, wrong JSON type or out-of-range value. validState reuses readFocus and readAlarm,
 * which reuse readConfig, and nothing is kept between calls.
 */
package com.milerex.bridge

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal object ToolWire {
    /**
     * A null result means the request is rejected as a whole, either for an unknown method or for
     * any failed check. Each `?: return null` written as a constructor argument leaves decode
     * itself at once.
     */
    fun decode(
        method: String,
        p: JsonObject,
    ): RequestParams? {
        return when (method) {
            "tools.getCapabilities", "focus.getState",
            -> if (p.isEmpty()) EmptyParams else null

            "focus.start" -> if (p.keysAre("config")) readConfig(p["config"])?.let(::FocusStartParams) else null
            "focus.advance", "focus.pause", "focus.resume", "focus.cancel" ->
                FocusActionParams(
                    p.str("sessionId") ?: return null,
                    p.num("expectedRevision") ?: return null,
                    p.str("action"),
                ).takeIf {
                    // focus.advance must carry action, and the other three must not, so action
                    // stays null for them. For focus.pause,
                    // {"sessionId":"focus_abcdefgh","expectedRevision":3} passes. Adding
                    // "action":"continue" changes the key set and fails. The id "focus_abc" fails
                    // because the pattern needs 8 to 64 characters after the prefix.
                    p.keys == (
                        if (method == "focus.advance") {
                            setOf("sessionId", "expectedRevision", "action")
                        } else {
                            setOf("sessionId", "expectedRevision")
                        }
                    ) &&
                        it.sessionId.matches(Regex("^focus_[A-Za-z0-9_-]{8,64}$")) &&
                        it.expectedRevision >= 0 &&
                        (method != "focus.advance" || it.action in setOf("startRest", "continue", "skipRest"))
                }

            "alarm.configure" -> {
                // num and bool yield null for quoted, fractional or wrongly typed values, and the
                // null checks below turn that into rejection.
                val hour = p.num("hour")
                val minute = p.num("minute")
                val snoozeMinutes = p.num("snoozeMinutes")
                val enabled = p.bool("enabled")
                // Ranges are checked on the raw longs before narrowing to Int.
                if (p.keysAre("hour", "minute", "snoozeMinutes", "enabled") &&
                    hour != null && hour in 0..23 &&
                    minute != null && minute in 0..59 &&
                    snoozeMinutes != null && snoozeMinutes in ALARM_SNOOZE_MINUTES.map(Int::toLong) &&
                    enabled != null
                ) {
                    // Each value already fits in Int here, since the ranges above and the
                    // Int-based snooze list bound them.
                    AlarmConfigureParams(hour.toInt(), minute.toInt(), snoozeMinutes.toInt(), enabled)
                } else {
                    null
                }
            }

            "alarm.snooze", "alarm.dismiss" -> AlarmActionParams(p.num("expectedRevision") ?: return null, null).takeIf {
                p.keysAre("expectedRevision") && it.expectedRevision >= 0L
            }
            "alarm.setEnabled" ->
                AlarmActionParams(p.num("expectedRevision") ?: return null, p.bool("enabled") ?: return null).takeIf {
                    // A revision of 0 is accepted. A negative revision, a quoted boolean or any
                    // extra key rejects the request.
                    p.keysAre("expectedRevision", "enabled") && it.expectedRevision >= 0L && it.enabled != null
                }
            "alarm.getState" -> if (p.isEmpty()) EmptyParams else null
            "tools.requestPermission" ->
                p.str("kind")
                    ?.takeIf { p.keysAre("kind") && it in setOf("notifications", "exactAlarms") }
                    ?.let(::ToolPermissionParams)
            else -> null
        }
    }

    /**
     * Writes the seven fields under the names readConfig expects, so readConfig reads the same
     * values back whenever they pass its range checks and FocusConfig.valid.
     */
    fun config(v: FocusConfig): JsonObject =
        buildJsonObject {
            put("focusDurationMs", v.focusDurationMs)
            put("shortRestDurationMs", v.shortRestDurationMs)
            put("longRestDurationMs", v.longRestDurationMs)
            put("longRestInterval", v.longRestInterval)
            put("cycleCount", v.cycleCount)
            put("autoRest", v.autoRest)
            put("autoFocus", v.autoFocus)
        }

    /**
     * Durations only have to be whole numbers here. longRestInterval must be 2 to 6 and cycleCount
     * 3 to 8, so a cycleCount of 9 fails before construction. The built config must then pass
     * FocusConfig.valid.
     */
    fun readConfig(v: JsonElement?): FocusConfig? {
        val o = (v as? JsonObject)?.takeIf { it.keysAre("focusDurationMs", "shortRestDurationMs", "longRestDurationMs", "longRestInterval", "cycleCount", "autoRest", "autoFocus") } ?: return null
        return FocusConfig(
            focusDurationMs = o.num("focusDurationMs") ?: return null,
            shortRestDurationMs = o.num("shortRestDurationMs") ?: return null,
            longRestDurationMs = o.num("longRestDurationMs") ?: return null,
            longRestInterval = (o.num("longRestInterval")?.takeIf { it in 2..6 } ?: return null).toInt(),
            cycleCount = (o.num("cycleCount")?.takeIf { it in 3..8 } ?: return null).toInt(),
            autoRest = o.bool("autoRest") ?: return null,
            autoFocus = o.bool("autoFocus") ?: return null,
        ).takeIf(FocusConfig::valid)
    }

    /**
     * restKind and deadlineAtMs are written as explicit JSON null rather than left out, which
     * readFocus needs because it demands all nine keys.
     */
    fun focus(v: FocusSession): JsonObject =
        buildJsonObject {
            put("sessionId", v.sessionId)
            put("revision", v.revision)
            put("state", v.state)
            put("cycle", v.cycle)
            put("config", config(v.config))
            put("restKind", v.restKind?.let(::JsonPrimitive) ?: JsonNull)
            put("phaseDurationMs", v.phaseDurationMs)
            put("remainingMs", v.remainingMs)
            put("deadlineAtMs", v.deadlineAtMs?.let(::JsonPrimitive) ?: JsonNull)
        }

    fun readFocus(v: JsonElement?): FocusSession? {
        val o = (v as? JsonObject)?.takeIf { it.keysAre("sessionId", "revision", "state", "cycle", "config", "restKind", "phaseDurationMs", "remainingMs", "deadlineAtMs") } ?: return null
        // The config is read first because the cycle check needs its cycleCount: with cycleCount
        // 4, a cycle of 5 is rejected.
        val configValue = readConfig(o["config"]) ?: return null
        // restKind must be JSON null, "short" or "long". phaseDurationMs must be 1 to 10,800,000
        // ms (three hours). A non-null deadline must be a non-negative integer. The `return null`
        // inside the inline also blocks exits readFocus itself.
        val session =
            FocusSession(
                sessionId = o.str("sessionId")?.takeIf { it.matches(Regex("^focus_[A-Za-z0-9_-]{8,64}$")) } ?: return null,
                revision = o.num("revision")?.takeIf { it >= 0L } ?: return null,
                state = o.str("state")?.takeIf { it in setOf("focus_running", "focus_paused", "rest_running", "focus_finished", "rest_finished", "completed", "cancelled") } ?: return null,
                cycle = (o.num("cycle")?.takeIf { it in 1..configValue.cycleCount.toLong() } ?: return null).toInt(),
                config = configValue,
                restKind = o.str("restKind").also { if (o["restKind"] != JsonNull && it !in setOf("short", "long")) return null },
                phaseDurationMs = o.num("phaseDurationMs")?.takeIf { it in 1..10_800_000L } ?: return null,
                remainingMs = o.num("remainingMs") ?: return null,
                deadlineAtMs = o.nullableNum("deadlineAtMs").also { if (o["deadlineAtMs"] != JsonNull && (it == null || it < 0L)) return null },
            )
        // remainingMs is bounded by the phase: with phaseDurationMs 1,500,000, a remainingMs of
        // 1,600,000 or -1 is rejected.
        if (session.remainingMs !in 0..session.phaseDurationMs) return null
        val live = session.state in setOf("focus_running", "rest_running")
        // Only running states may have a deadline, and they must have one. So focus_paused with
        // deadlineAtMs 0 is rejected, as is rest_running with null.
        if (live != (session.deadlineAtMs != null)) return null
        return session
    }

    /**
     * scheduledAtMs is written as explicit JSON null when absent, matching readAlarm's exact key
     * set.
     */
    fun alarm(v: AlarmSnapshot): JsonObject =
        buildJsonObject {
            put("alarmId", v.alarmId)
            put("revision", v.revision)
            put("state", v.state)
            put("hour", v.hour)
            put("minute", v.minute)
            put("snoozeMinutes", v.snoozeMinutes)
            put("scheduledAtMs", v.scheduledAtMs?.let(::JsonPrimitive) ?: JsonNull)
            put("remainingMs", v.remainingMs)
        }

    fun readAlarm(v: JsonElement?): AlarmSnapshot? {
        val o = (v as? JsonObject)?.takeIf { it.keysAre("alarmId", "revision", "state", "hour", "minute", "snoozeMinutes", "scheduledAtMs", "remainingMs") } ?: return null
        // remainingMs must be non-negative, but unlike in readFocus it has no upper bound.
        val alarm =
            AlarmSnapshot(
                alarmId = o.str("alarmId")?.takeIf { it.matches(Regex("^alarm_[A-Za-z0-9_-]{8,64}$")) } ?: return null,
                revision = o.num("revision")?.takeIf { it >= 0L } ?: return null,
                state = o.str("state")?.takeIf { it in setOf("disabled", "scheduled", "ringing", "snoozed", "dismissed") } ?: return null,
                hour = (o.num("hour")?.takeIf { it in 0..23 } ?: return null).toInt(),
                minute = (o.num("minute")?.takeIf { it in 0..59 } ?: return null).toInt(),
                snoozeMinutes = (o.num("snoozeMinutes")?.takeIf { it in ALARM_SNOOZE_MINUTES.map(Int::toLong) } ?: return null).toInt(),
                scheduledAtMs = o.nullableNum("scheduledAtMs").also { if (o["scheduledAtMs"] != JsonNull && (it == null || it < 0L)) return null },
                remainingMs = o.num("remainingMs")?.takeIf { it >= 0L } ?: return null,
            )
        // Only scheduled and snoozed alarms carry scheduledAtMs, and they must carry it. So a
        // ringing alarm with scheduledAtMs 1000 is rejected, as is a snoozed one with null.
        if ((alarm.state in setOf("scheduled", "snoozed")) != (alarm.scheduledAtMs != null)) return null
        return alarm
    }

    /**
     * A null focusSession becomes JSON null, while the alarm object is always written.
     */
    fun state(v: ToolState): JsonObject =
        buildJsonObject {
            put("sequence", v.sequence)
            put(
                "capabilities",
                buildJsonObject {
                    put("focus", v.capabilities.focus)
                    put("alarm", v.capabilities.alarm)
                    put("exactAlarms", v.capabilities.exactAlarms)
                    put("notifications", v.capabilities.notifications)
                },
            )
            put("focusSession", v.focusSession?.let(::focus) ?: JsonNull)
            put("alarm", alarm(v.alarm))
        }

    fun validState(v: JsonElement?): Boolean {
        val o = v as? JsonObject ?: return false
        // A missing, quoted or fractional sequence falls back to -1 and so fails the check.
        if (!o.keysAre("sequence", "capabilities", "focusSession", "alarm") || (o.num("sequence") ?: -1L) < 0L) return false
        // Each of the four capability flags must be an unquoted boolean. focusSession must be JSON
        // null or pass readFocus, and alarm must pass readAlarm. The parsed values are thrown
        // away, since only a yes or no is returned.
        val capabilities = o["capabilities"] as? JsonObject ?: return false
        return capabilities.keysAre("focus", "alarm", "exactAlarms", "notifications") &&
            capabilities.keys.all { capabilities.bool(it) != null } &&
            ((o["focusSession"] == JsonNull) || readFocus(o["focusSession"]) != null) &&
            readAlarm(o["alarm"]) != null
    }

    /**
     * Only quoted strings count. A number or JSON null here gives null.
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Only unquoted integers that fit in a Long count. "5", 5.5, true and JSON null all give null.
     */
    private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
    /**
     * Only unquoted true or false count. The string "true" is refused.
     */
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    // Null when the key holds JSON null, otherwise the numeric value if there is one.
    private fun JsonObject.nullableNum(k: String) = if (this[k] == JsonNull) null else num(k)

    // True only when the object has exactly the given keys.
    private fun JsonObject.keysAre(vararg expected: String) = keys == expected.toSet()
}
