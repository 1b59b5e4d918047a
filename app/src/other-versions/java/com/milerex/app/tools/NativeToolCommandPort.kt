/*
 * Adapts the tool runtime to the ToolCommandPort interface: requests other than
 * tools.requestPermission go straight to the runtime and its future is mapped to a
 * PlaybackCommandResult. A permission request opens the matching system settings screen or the
 * runtime permission prompt, does not wait for the user's choice, and answers with the state from
 * runtime.wake(). Both paths share result(), which classifies any runtime failure by whether exact
 * alarms are currently available.
 */
package com.milerex.app.tools

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.milerex.app.PlaybackCommandResult
import com.milerex.app.PlaybackEventListener
import com.milerex.app.PlaybackEventSubscription
import com.milerex.app.ToolCommandPort
import com.milerex.bridge.BridgeErrorCode
import com.milerex.bridge.BridgeRequest
import com.milerex.bridge.ToolPermissionParams
import com.milerex.bridge.ToolState
import java.util.concurrent.CompletableFuture

/**
 * context both starts settings screens and, when it is an Activity, shows the notification
 * permission prompt.
 */
internal class NativeToolCommandPort(private val context: Context) : ToolCommandPort {
    private val runtime = ToolRuntime.get(context)

    override fun execute(request: BridgeRequest): CompletableFuture<PlaybackCommandResult> {
        if (request.method != "tools.requestPermission") {
            return result(runtime.execute(request))
        }

        // Any exception here, including a failed cast of params or a settings screen that cannot
        // be started, becomes an UNSUPPORTED_OPERATION failure.
        try {
            val params = request.params as ToolPermissionParams
            // A kind other than these two opens nothing and still falls through to wake().
            when (params.kind) {
                "exactAlarms" -> {
                    // The exact-alarm settings action exists from API 31; below that, or when the
                    // runtime already reports the capability, nothing opens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        !runtime.capabilities().exactAlarms
                    ) {
                        // NEW_TASK lets the screen start when context is not an Activity.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${context.packageName}"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
                "notifications" -> {
                    val activity = context as? Activity
                    when {
                        // The in-app prompt is used only on API 33+ with an Activity and the
                        // permission not yet granted; otherwise notification settings open, and
                        // only if the runtime reports notifications unavailable.
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            activity == null ||
                            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                            -> {
                            if (!runtime.capabilities().notifications) {
                                context.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        }
                        else -> {
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                4312,
                            )
                        }
                    }
                }
            }
        } catch (_: Exception) {
            return CompletableFuture.completedFuture(
                PlaybackCommandResult.Failure(
                    BridgeErrorCode.UNSUPPORTED_OPERATION,
                    "Cannot open tool permission settings.",
                ),
            )
        }
        // The returned state reflects capabilities at this moment, before the user has acted on
        // any screen or prompt.
        return result(runtime.wake())
    }

    /**
     * The runtime's error is discarded: a failure maps to UNSUPPORTED_OPERATION while exact alarms
     * are unavailable, else INVALID_REQUEST asking the caller to refresh. A null state makes
     * checkNotNull throw, completing the returned future exceptionally.
     */
    private fun result(future: CompletableFuture<ToolState>): CompletableFuture<PlaybackCommandResult> =
        future.handle { state, error ->
            if (error == null) {
                PlaybackCommandResult.Success(checkNotNull(state))
            } else {
                val exactAlarms = runtime.capabilities().exactAlarms
                PlaybackCommandResult.Failure(
                    if (!exactAlarms) BridgeErrorCode.UNSUPPORTED_OPERATION
                    else BridgeErrorCode.INVALID_REQUEST,
                    if (!exactAlarms) "Exact alarm permission is required."
                    else "Tool state changed or the operation is invalid; refresh and retry.",
                )
            }
        }

    override fun subscribe(listener: PlaybackEventListener): PlaybackEventSubscription =
        runtime.subscribe(listener)
}
