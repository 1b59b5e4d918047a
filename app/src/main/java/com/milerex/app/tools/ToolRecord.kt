/*
 * Persisted snapshot of the sequence counter, optional focus record and alarm state.
 */
package com.milerex.app.tools

import com.milerex.bridge.AlarmSnapshot

data class ToolRecord(val sequence: Long, val focus: FocusRecord?, val alarm: AlarmSnapshot)
