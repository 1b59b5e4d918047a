/*
 * Groups a sequence number, capabilities, an optional focus session and an alarm snapshot into one
 * value.
 */
package com.milerex.bridge

data class ToolState(
    val sequence: Long,
    val capabilities: ToolCapabilities,
    val focusSession: FocusSession?,
    val alarm: AlarmSnapshot,
)
