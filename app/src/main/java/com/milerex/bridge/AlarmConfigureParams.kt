/*
 * Request parameters carrying an alarm's hour, minute, snooze length and enabled flag.
 */
package com.milerex.bridge

data class AlarmConfigureParams(
    val hour: Int,
    val minute: Int,
    val snoozeMinutes: Int,
    val enabled: Boolean,
) : RequestParams
