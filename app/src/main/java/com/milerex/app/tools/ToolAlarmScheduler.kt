/*
 * Replaces a previously scheduled set of alarm plans with a new one.
 */
package com.milerex.app.tools

internal fun interface ToolAlarmScheduler {
    fun replace(old: List<ToolAlarmPlan>, next: List<ToolAlarmPlan>)
}
