/*
 * Runs tool requests and alarm or clock events one at a time on a single worker thread, handing
 * each to a lazily built ToolCoordinator. Each call returns a future: on success the resulting
 * ToolState is sent to every subscriber as a "tools.state" event on the main thread, and then the
 * future completes. Failures complete the future exceptionally and reach no listener.
 */
package com.milerex.app.tools

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.milerex.app.PlaybackEventListener
import com.milerex.app.PlaybackEventSubscription
import com.milerex.bridge.BridgeEventPayload
import com.milerex.bridge.BridgeRequest
import com.milerex.bridge.ToolCapabilities
import com.milerex.bridge.ToolState
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ToolRuntime private constructor(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread serializes every coordinator call, so calls never overlap; the daemon flag keeps
     * it from holding the process open.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "meditation-tools").apply { isDaemon = true }
    }
    /**
     * Copy-on-write lets subscribe and unsubscribe run from any thread while the main thread
     * iterates; adding a listener twice keeps a single entry.
     */
    private val listeners = CopyOnWriteArraySet<PlaybackEventListener>()
    /**
     * Built on first use, which happens on the worker inside submit. The clock, capability and
     * boot-count lambdas are read fresh per call, and boot count becomes "-1" when the setting is
     * unavailable.
     */
    private val coordinator by lazy {
        ToolCoordinator(
            AndroidToolStore(context.filesDir),
            AndroidToolScheduler(context),
            AndroidToolReminders(context),
            { capabilities() },
            { SystemClock.elapsedRealtime() },
            { System.currentTimeMillis() },
            { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1).toString() },
        )
    }

    fun capabilities(): ToolCapabilities {
        // Below Android 12 exact alarms need no permission, so they count as allowed.
        val exact =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("tool-reminders-v1")
        // A missing channel counts as enabled; only an explicitly muted channel disables reminders.
        val notifications = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            channel?.importance != NotificationManager.IMPORTANCE_NONE
        // The first two flags are fixed true; only the exact-alarm and notification flags vary
        // with device state.
        return ToolCapabilities(
            true,
            true,
            exact,
            notifications,
        )
    }

    fun subscribe(listener: PlaybackEventListener): PlaybackEventSubscription {
        listeners += listener
        return PlaybackEventSubscription { listeners -= listener }
    }

    fun execute(request: BridgeRequest): CompletableFuture<ToolState> =
        submit { coordinator.execute(request.method, request.params) }

    fun expireAlarm(revision: Long): CompletableFuture<ToolState> = submit { coordinator.expireAlarm(revision) }

    /**
     * Timezone change takes precedence over clock change, and plan is ignored when either flag is
     * set; wake(plan, true, true) calls only timezoneChanged.
     */
    fun wake(plan: ToolAlarmPlan? = null, timezoneChanged: Boolean = false, clockChanged: Boolean = false): CompletableFuture<ToolState> {
        return submit {
            when {
                timezoneChanged -> coordinator.timezoneChanged()
                clockChanged -> coordinator.clockChanged()
                else -> coordinator.wake(plan)
            }
        }
    }

    private fun submit(block: () -> ToolState): CompletableFuture<ToolState> {
        val future = CompletableFuture<ToolState>()
        worker.execute {
            try {
                val state = block()
                // Listeners are notified before the future completes, so dependent stages run
                // after subscribers have seen the new state.
                main.post {
                    listeners.forEach { it.onPlaybackEvent("tools.state", BridgeEventPayload.ToolsState(state)) }
                    future.complete(state)
                }
            } catch (error: Exception) {
                main.post { future.completeExceptionally(error) }
            }
        }
        // Returned at once, before the block has run.
        return future
    }

    companion object {
        @Volatile
        private var instance: ToolRuntime? = null

        /**
         * Double-checked locking with the volatile field creates one instance; using
         * applicationContext avoids holding a shorter-lived context.
         */
        fun get(context: Context): ToolRuntime =
            instance ?: synchronized(this) {
                instance ?: ToolRuntime(context.applicationContext).also { instance = it }
            }
    }
}
