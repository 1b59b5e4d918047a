/*
 * Turns native page-load failures into telemetry events and sends them on a background executor,
 * keeping undelivered events in private shared preferences. cacheGuestIdentity must have stored a
 * guest session id first. Without one, onLoadFailed drops the failure. onLoadFailed builds one
 * event and submits a send, while flushPending drains the stored events and resends them. A failed
 * send that is not a permanent rejection is enqueued again, so a later flush retries it.
 */
package com.milerex.app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Lifecycle owner for native load-error telemetry. Sending and buffering run on
 * a worker thread; callers only enqueue work.
 */
class NativeLoadErrorService(
    context: Context,
    private val apiOrigin: String,
    private val appVersion: String,
    private val webVersion: String,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "native-load-error").apply { isDaemon = true }
    },
    private val now: () -> String = ::rfc3339Now,
    private val post: (String, String) -> Int = NativeClientEventHttp::postEvents,
) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** Caches the guest session id taken from the raw local-storage value. */
    fun cacheGuestIdentity(rawLocalStorageValue: String?) {
        NativeLoadErrorReporter.cacheGuestSessionId(preferences, rawLocalStorageValue)
    }

    fun onLoadFailed(message: String, extra: Map<String, String> = emptyMap()) {
        // With no cached session id the failure is dropped silently and never stored.
        val sessionId = NativeLoadErrorReporter.cachedGuestSessionId(preferences) ?: return
        val metrics = appContext.resources.displayMetrics
        val input = NativeLoadErrorInput(
            sessionId = sessionId,
            appVersion = appVersion,
            webVersion = webVersion,
            message = message,
            occurredAt = now(),
            dp = (metrics.widthPixels / metrics.density).toInt(),
            dpr = metrics.density.toDouble(),
            userAgent = System.getProperty("http.agent").orEmpty().ifEmpty { "android-webview" },
            extra = extra,
        )
        val event = NativeLoadErrorReporter.buildEvent(input)
        // The event is built on the caller's thread; only the network call and buffering run on
        // the executor.
        submit { sendOrBuffer(listOf(event)) }
    }

    fun flushPending() {
        submit {
            val pending = NativeLoadErrorReporter.drain(preferences)
            if (pending.isNotEmpty()) sendOrBuffer(pending)
        }
    }

    private fun sendOrBuffer(events: List<JsonObject>) {
        // If post throws, the status becomes -1, which is outside the 2xx range.
        val status = runCatching {
            post(apiOrigin, JsonArray(events).toString())
        }.getOrDefault(-1)
        val accepted = status in 200..299
        if (accepted || NativeClientEventHttp.isPermanentRejection(status)) return
        // Each event in the batch is enqueued on its own, so a failed flush puts the drained
        // events back.
        events.forEach { NativeLoadErrorReporter.enqueue(preferences, it) }
    }

    private fun submit(task: () -> Unit) {
        // This swallows a rejected execute call and any exception inside the task, so callers
        // never see errors.
        runCatching {
            executor.execute {
                runCatching(task)
            }
        }
    }

    companion object {
        const val PREFERENCES_NAME = "meditation.native-load-error"
        const val UNKNOWN_WEB_VERSION = "unknown-native"

        /**
         * Current time to whole seconds in UTC, with a literal Z suffix.
         */
        private fun rfc3339Now(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
    }
}
