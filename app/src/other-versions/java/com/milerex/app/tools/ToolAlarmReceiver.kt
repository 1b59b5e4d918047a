/*
 * Turns alarm, notification-action and system-time broadcasts into work on the shared ToolRuntime.
 * Boot and package-replace events only schedule recovery through AndroidToolScheduler, and only
 * when saved tool state exists. Every other handled action starts a wake or a bridge request.
 * goAsync then keeps the broadcast alive until that result completes, and any error is logged.
 */
package com.milerex.app.tools

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.milerex.bridge.AlarmActionParams
import com.milerex.bridge.BRIDGE_PROTOCOL_VERSION
import com.milerex.bridge.BridgeRequest
import java.io.File

internal class ToolAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
            )
        ) {
            // Either the state file or its backup is enough; with neither, there is nothing to
            // recover.
            val hasStoredState = listOf("tools-state-v1.json", "tools-state-v1.json.bak")
                .any { File(context.filesDir, it).exists() }
            if (!hasStoredState) return
            // A scheduling failure is logged instead of thrown, so the receiver still returns
            // normally.
            runCatching { AndroidToolScheduler.scheduleRecovery(context) }
                .onFailure { Log.e("MeditationTools", "Tool recovery could not be scheduled", it) }
            return
        }
        val runtime = ToolRuntime.get(context)
        val reconcile = when (intent.action) {
            "com.milerex.app.tools.WAKE" -> if (intent.getStringExtra("kind") == "recover") {
                runtime.wake()
            } else {
                val kind = intent.getStringExtra("kind") ?: return
                if (kind !in setOf("focus", "alarm")) return
                runtime.wake(
                    ToolAlarmPlan(
                        kind = kind,
                        sessionId = intent.getStringExtra("sessionId") ?: return,
                        revision = intent.getLongExtra("revision", -1).takeIf { it >= 0 } ?: return,
                        atMs = intent.getLongExtra("atMs", 0),
                    ),
                )
            }
            ACTION_SNOOZE, ACTION_DISMISS -> {
                // A revision of -1 means the extra is missing, so the tap is ignored. Every
                // notification action sends the same fixed request id.
                val revision = intent.getLongExtra("revision", -1).takeIf { it >= 0 } ?: return
                runtime.execute(
                    BridgeRequest(
                        BRIDGE_PROTOCOL_VERSION,
                        "req_notification01",
                        if (intent.action == ACTION_DISMISS) "alarm.dismiss" else "alarm.snooze",
                        AlarmActionParams(revision),
                    ),
                )
            }
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> runtime.wake()
            Intent.ACTION_TIMEZONE_CHANGED -> runtime.wake(timezoneChanged = true)
            Intent.ACTION_TIME_CHANGED -> runtime.wake(clockChanged = true)
            else -> return
        }
        // This is reached only when a handler returned a result, and finish() runs on both success
        // and error.
        val pending = goAsync()
        reconcile.whenComplete { _, error ->
            if (error != null) Log.e("MeditationTools", "Tool alarm/action could not be reconciled", error)
            pending.finish()
        }
    }

    internal companion object {
        const val ACTION_DISMISS = "com.milerex.app.tools.DISMISS"
        const val ACTION_SNOOZE = "com.milerex.app.tools.SNOOZE"
    }
}
