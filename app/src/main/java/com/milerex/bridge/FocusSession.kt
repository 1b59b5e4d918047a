/*
 * Snapshot of one focus session: its config, current cycle, phase and timing.
 */
package com.milerex.bridge

data class FocusSession(
    val sessionId: String,
    val revision: Long,
    val state: String,
    val cycle: Int,
    val config: FocusConfig,
    val restKind: String?,
    val phaseDurationMs: Long,
    val remainingMs: Long,
    val deadlineAtMs: Long?,
)
