package com.milerex.h5pkg

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Strict manifest JSON reader. A manifest with float/NaN literals, an integer
 * with a decimal/exponent part where an integer is expected, or repeated
 * object keys must FAIL CLOSED, not coerce to another value.
 * So integer-typed fields are required to be a full JSON number whose text has
 * no decimal point/exponent and fits a Long, and objects must not repeat a
 * key.
 */
internal object JsonReader {
    /**
     * Every leniency switch is off, so comments, trailing commas and special float literals make
     * parsing throw, which parseObject turns into null.
     */
    private val strict = Json {
        isLenient = false
        allowSpecialFloatingPointValues = false
        allowTrailingComma = false
        allowComments = false
        ignoreUnknownKeys = false
        coerceInputValues = false
    }

    /**
     * Parses [text] as one JSON object and returns its fields, or null if it is
     * malformed, has duplicate keys, or has a value that is not a string,
     * boolean, null or integer.
     */
    fun parseObject(text: String): Map<String, Any?>? {
        // Any parse exception becomes null instead of propagating, so malformed input fails
        // closed.
        val element = runCatching { strict.parseToJsonElement(text) }.getOrNull() ?: return null
        val jsonObject = element as? JsonObject ?: return null
        // Detect repeats on the raw text's top-level keys before trusting the
        // parsed object.
        if (hasDuplicateKeys(text, jsonObject.keys)) return null

        val out = LinkedHashMap<String, Any?>(jsonObject.size)
        for ((key, value) in jsonObject) {
            // Nested objects and arrays are rejected; only flat primitive values are accepted.
            val primitive = value as? JsonPrimitive ?: return null
            out[key] =
                when {
                    primitive.isString -> {
                        // A string holding an unpaired UTF-16 surrogate fails
                        // closed.
                        if (hasLoneSurrogate(primitive.content)) return null
                        primitive.content
                    }
                    // Only an unquoted null literal reaches here; the isString branch above keeps
                    // a quoted "null" as a string.
                    primitive.content == "null" -> null
                    // Checked before the number branch so true and false never reach
                    // parseStrictLong.
                    primitive.booleanOrNull != null -> primitive.booleanOrNull
                    else -> {
                        // A number: must be an integer (no . or e/E).
                        parseStrictLong(primitive.content) ?: return null
                    }
                }
        }
        return out
    }

    /**
     * Rejects leading zeros, a plus sign, fractions and exponents: "10" and "-3" match, but "010",
     * "1.0" and "1e2" do not.
     */
    private val STRICT_INTEGER = Regex("^-?(0|[1-9][0-9]*)$")

    /** A full JSON integer literal with no decimal/exponent part, fitting a Long. */
    private fun parseStrictLong(literal: String): Long? {
        if (!STRICT_INTEGER.matches(literal)) return null
        // Digits that match the pattern but exceed Long range, e.g. 9223372036854775808, give null
        // here.
        return literal.toLongOrNull()
    }

    /**
     * True when the string holds a UTF-16 surrogate that is not part of a valid
     * pair (a high surrogate not followed by a low one, or a stray low).
     */
    private fun hasLoneSurrogate(value: String): Boolean {
        var i = 0
        while (i < value.length) {
            val c = value[i]
            when {
                c.isHighSurrogate() ->
                    if (value.getOrNull(i + 1)?.isLowSurrogate() == true) {
                        i += 2
                        continue
                    } else {
                        return true
                    }
                c.isLowSurrogate() -> return true
                else -> i++
            }
        }
        return false
    }

    /**
     * Detects a duplicate key at the TOP level of the object text. Walks the raw
     * token stream tracking nesting so nested object keys don't count, and only
     * flags a key that repeats among the top-level keys.
     */
    private fun hasDuplicateKeys(text: String, keys: Set<String>): Boolean {
        val topKeys = HashSet<String>(keys.size)
        var depth = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c == '"' -> {
                    val end = endOfString(text, i) ?: return false
                    // Depth 1 is inside the outermost object. Brackets within strings never change
                    // depth because the whole string is skipped via end.
                    if (depth == 1) {
                        // A string at top-level depth might be a key if followed
                        // by ':'. Parse it via the strict reader to decode
                        // escapes (e.g. "pad\u0061th" == "padath") before
                        // comparing, so escape-equivalent duplicates are caught.
                        var j = end + 1
                        // The substring spans both quotes so it parses as a JSON string literal.
                        val afterString = j
                        while (j < text.length && text[j].isWhitespace()) j++
                        if (j < text.length && text[j] == ':') {
                            val decoded = runCatching {
                                strict.parseToJsonElement(text.substring(i, afterString))
                                    as? JsonPrimitive
                            }.getOrNull()?.content
                            // add returns false when the decoded key was already seen.
                            if (decoded != null && !topKeys.add(decoded)) return true
                        }
                    }
                    i = end
                }
                c == '{' || c == '[' -> depth++
                c == '}' || c == ']' -> depth--
                c == '\u0000' -> return false
            }
            i++
        }
        return false
    }

    /** Index of the closing quote of a JSON string starting at [openQuote]. */
    private fun endOfString(text: String, openQuote: Int): Int? {
        var i = openQuote + 1
        while (i < text.length) {
            val c = text[i]
            if (c == '\\') {
                i += 2
                continue
            }
            if (c == '"') return i
            i++
        }
        return null
    }
}
