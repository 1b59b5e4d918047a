package com.milerex.app

import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Builds and buffers native load error events, and caches the guest session id.
 *
 * Each event carries sessionId / route / appVersion / webVersion / kind / message /
 * occurredAt / device and, when present, extra.
 */
object NativeLoadErrorReporter {
    const val GUEST_SESSION_KEY = "native-load-error.guest-session-id"
    const val BUFFER_KEY = "native-load-error.buffer"
    const val CLIENT_EVENTS_PATH = "/v1/client-events"

    /** Oldest entries are dropped first once the buffer is full. */
    const val BUFFER_MAX = 50

    /** Lowercase alphanumeric prefix, underscore, then 8 to 64 id characters. */
    private val IDENTIFIER = Regex("^[a-z][a-z0-9]*_[A-Za-z0-9_-]{8,64}$")

    private const val MAX_MESSAGE = 1024
    private const val MAX_EXTRA_VALUE = 256
    private const val MAX_EXTRA_KEYS = 16
    private const val MAX_UA = 512

    private val json = Json { ignoreUnknownKeys = true }

    /** Truncates by UTF-16 code units. */
    private fun clip(value: String, max: Int): String =
        if (value.length > max) value.take(max) else value

    /**
     * Replaces each URL's scheme, authority and path with the path alone, or "/" when it has
     * no path.
     */
    private val URL_PATTERN = Regex("[a-zA-Z][a-zA-Z0-9+.\\-]*://[^\\s/?#'\")\\]]*(/[^\\s?#'\")\\]]*)?")

    private fun stripUrls(value: String): String =
        value.replace(URL_PATTERN) { it.groupValues.getOrNull(1)?.takeIf(String::isNotEmpty) ?: "/" }

    fun buildEvent(input: NativeLoadErrorInput): JsonObject = buildJsonObject {
        put("sessionId", input.sessionId)
        put("route", "/")
        put("appVersion", clip(input.appVersion, 64))
        put("webVersion", clip(input.webVersion, 64))
        put("kind", "native-load-error")
        // URLs are stripped before clipping, so the 1024 limit applies to the shortened text. An
        // empty result gets the fallback message.
        put("message", clip(stripUrls(input.message), MAX_MESSAGE).ifEmpty { "native load error" })
        put("occurredAt", input.occurredAt)
        put(
            "device",
            buildJsonObject {
                // Out-of-range values are clamped, so a dpr of 20.0 is sent as 16.0.
                put("dp", input.dp.coerceIn(0, 10_000))
                put("dpr", input.dpr.coerceIn(0.0, 16.0))
                put("ua", clip(input.userAgent, MAX_UA))
                put("platform", "android-webview")
            },
        )
        if (input.extra.isNotEmpty()) {
            put(
                "extra",
                buildJsonObject {
                    // Keys past the first 16 in map order are dropped. Keys are neither clipped
                    // nor stripped.
                    for ((key, value) in input.extra.entries.take(MAX_EXTRA_KEYS)) {
                        put(key, clip(stripUrls(value), MAX_EXTRA_VALUE))
                    }
                },
            )
        }
    }

    fun enqueue(preferences: SharedPreferences, event: JsonObject) {
        // Appends, then keeps the newest 50, so with 50 stored one more drops the oldest. An
        // unreadable buffer counts as empty and is overwritten.
        val buffered = (readBuffer(preferences) + event).takeLast(BUFFER_MAX)
        preferences.edit().putString(BUFFER_KEY, JsonArray(buffered).toString()).apply()
    }

    /** Returns the buffered events and clears the store. */
    fun drain(preferences: SharedPreferences): List<JsonObject> {
        val events = readBuffer(preferences)
        // apply() writes the removal asynchronously. Events that later fail to send are not kept
        // here.
        preferences.edit().remove(BUFFER_KEY).apply()
        return events
    }

    private fun readBuffer(preferences: SharedPreferences): List<JsonObject> {
        val raw = preferences.getString(BUFFER_KEY, null) ?: return emptyList()
        // Any parse error or non-object element discards the whole buffer, not just the bad entry.
        return runCatching { (json.parseToJsonElement(raw) as JsonArray).map { it.jsonObject } }
            .getOrDefault(emptyList())
    }

    /**
     * The probed value is a JSON string: unwrap it, parse the envelope, and pull `id` out of
     * that parsed object. `null` unless the id matches [IDENTIFIER].
     */
    private fun parseGuestSessionId(rawLocalStorageValue: String?): String? {
        // The literal text "null" is treated like a missing value.
        if (rawLocalStorageValue.isNullOrBlank() || rawLocalStorageValue == "null") return null
        return runCatching {
            // The stored value is a JSON string literal that holds more JSON. A JSON null here
            // returns null from the whole function, not just from the lambda.
            val envelope = json.parseToJsonElement(rawLocalStorageValue).jsonPrimitive.contentOrNull
                ?: return null
            json.parseToJsonElement(envelope).jsonObject["id"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()?.takeIf { IDENTIFIER.matches(it) }
    }

    /** Persists the parsed id; returns it, or null if it was not valid. */
    fun cacheGuestSessionId(preferences: SharedPreferences, rawLocalStorageValue: String?): String? {
        val id = parseGuestSessionId(rawLocalStorageValue) ?: return null
        preferences.edit().putString(GUEST_SESSION_KEY, id).apply()
        return id
    }

    /** The cached guest id, or null if it does not match [IDENTIFIER]. */
    fun cachedGuestSessionId(preferences: SharedPreferences): String? =
        preferences.getString(GUEST_SESSION_KEY, null)?.takeIf(IDENTIFIER::matches)

    /** Script that reads the guest session entry from `localStorage`. */
    const val GUEST_SESSION_PROBE_SCRIPT =
        "(function(){try{return localStorage.getItem('meditation.guest-session');}catch(e){return null;}})()"
}
