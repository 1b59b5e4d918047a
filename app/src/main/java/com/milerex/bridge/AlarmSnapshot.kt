/*
 * One alarm's state as plain values; defaults describe a disabled 8:00 alarm, 9-minute snooze,
 * unscheduled.
 */
package com.milerex.bridge

data class AlarmSnapshot(
    val alarmId: String = "alarm_wakeup0001",
    val revision: Long = 0,
    val state: String = "disabled",
    val hour: Int = 8,
    val minute: Int = 0,
    val snoozeMinutes: Int = 9,
    val scheduledAtMs: Long? = null,
    val remainingMs: Long = 0,
)
