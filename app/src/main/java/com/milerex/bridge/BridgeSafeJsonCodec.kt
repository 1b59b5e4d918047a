/*
 * Screens error details before they cross the bridge, rejecting anything that looks like
 * credentials, signed URLs, stack traces or file paths. Plain maps are converted into JSON one
 * value at a time, and the first rejected key or value discards the whole result. Existing JSON
 * objects are instead checked by walking every key and string value. Both routes use the same key
 * and value tests.
 */
package com.milerex.bridge

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * An empty or suspicious message rejects even a harmless map, and the caller gets null rather than
 * partial details.
 */
fun Map<String, Any?>.toBridgeSafeErrorDetailsOrNull(message: String): JsonObject? {
    if (message.isEmpty() || containsBridgeSecretValue(message)) {
        return null
    }
    return toBridgeSafeJsonObjectOrNull()
}

fun JsonObject.isBridgeSafeErrorDetails(message: String?): Boolean {
    return !message.isNullOrEmpty() &&
        !containsBridgeSecretValue(message) &&
        !containsBridgeSecret(this)
}

/**
 * mapValues is inline, so the early return exits this whole function: one unconvertible value,
 * such as a Date, makes the entire map null.
 */
private fun Map<String, Any?>.toBridgeSafeJsonObjectOrNull(): JsonObject? {
    if (keys.any { key -> key.isBridgeSecretKey() }) {
        return null
    }
    return JsonObject(
        mapValues { (_, value) ->
            value.toBridgeSafeJsonOrNull() ?: return null
        },
    )
}

/**
 * Only keys and string primitives are checked, so numbers, booleans and nulls never count as
 * secrets.
 */
private fun containsBridgeSecret(element: JsonElement): Boolean {
    return when (element) {
        is JsonObject -> element.any { (key, value) ->
            key.isBridgeSecretKey() || containsBridgeSecret(value)
        }
        is JsonArray -> element.any(::containsBridgeSecret)
        is JsonPrimitive -> element.isString &&
            element.contentOrNull?.let { containsBridgeSecretValue(it) } == true
        JsonNull -> false
    }
}

/**
 * The keyword checks run on the lowercased text, so "Authorization: Bearer" and "failed at
 * /data/app" both count as secret.
 */
private fun containsBridgeSecretValue(value: String): Boolean {
    val normalized = value.lowercase()
    return HTTP_URL_WITH_QUERY.containsMatchIn(value) ||
        normalized.contains("authorization") ||
        normalized.contains("token=") ||
        normalized.contains("signature=") ||
        normalized.contains("sig=") ||
        normalized.contains("stacktrace") ||
        FILE_PATH.containsMatchIn(value)
}

private fun Any?.toBridgeSafeJsonOrNull(): JsonElement? {
    return when (this) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is String -> takeUnless { containsBridgeSecretValue(it) }?.let(::JsonPrimitive)
        is List<*> -> JsonArray(
            map { item -> item.toBridgeSafeJsonOrNull() ?: return null },
        )
        is Map<*, *> -> {
            // JSON object keys must be strings, so a map with any other key type is rejected.
            if (!keys.all { it is String }) {
                null
            } else {
                @Suppress("UNCHECKED_CAST")
                (this as Map<String, Any?>).toBridgeSafeJsonObjectOrNull()
            }
        }
        else -> null
    }
}

/**
 * Most tests match substrings, so "accessToken" and "filePath" are rejected, but "sig" must match
 * exactly, so "design" passes.
 */
private fun String.isBridgeSecretKey(): Boolean {
    val normalized = lowercase()
    return normalized.contains("token") ||
        normalized.contains("signature") ||
        normalized == "sig" ||
        normalized.contains("authorization") ||
        normalized.contains("stack") ||
        normalized.contains("path")
}

private val HTTP_URL_WITH_QUERY = Regex("""(?i)https?://\S+(?:\?|%3f)\S*""")

/**
 * The path must start at the beginning of the string or after whitespace, so the slash in "a/b"
 * does not count as a path.
 */
private val FILE_PATH = Regex("""(?:^|\s)(?:/[^\s]+|[A-Za-z]:\\[^\s]+)""")
