/*
 * Snapshot of a nap session: timing in milliseconds, alarm sound, state and optional play session
 * id.
 */
package com.milerex.bridge

data class NapSessionSummary(
  val napSessionId: String,
  val durationMs: Long,
  val remainingMs: Long,
  val alarmSoundId: String,
  val state: String,
  val playSessionId: String?,
)
