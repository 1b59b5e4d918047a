/*
 * Request params to start a nap, giving its duration in milliseconds and the alarm sound id.
 */
package com.milerex.bridge

data class NapStartParams(
  val durationMs: Long,
  val alarmSoundId: String,
) : RequestParams
