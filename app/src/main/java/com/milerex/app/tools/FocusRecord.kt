/*
 * Holds a focus session with its optional monotonic deadline, boot id and completion-cue flag.
 */
package com.milerex.app.tools

import com.milerex.bridge.FocusSession

data class FocusRecord(
    val session: FocusSession,
    val monotonicDeadlineMs: Long?,
    val bootId: String,
    val completionCuePending: Boolean = false,
)
