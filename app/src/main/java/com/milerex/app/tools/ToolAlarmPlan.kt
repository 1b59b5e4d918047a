/*
 * Describes one planned tool alarm by kind, session, revision and trigger time.
 */
package com.milerex.app.tools

internal data class ToolAlarmPlan(
    val kind: String,
    val sessionId: String,
    val revision: Long,
    val atMs: Long,
)
