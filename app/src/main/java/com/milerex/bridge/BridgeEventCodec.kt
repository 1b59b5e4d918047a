/*
 * Turns typed bridge events into JSON strings and checks such strings against a fixed wire
 * contract. encode checks the version and timestamp, builds the payload by matching the event name
 * to its payload subtype, wraps it with version, event and timestamp, caps the UTF-8 size, and
 * then runs the finished string back through validateEncodedEvent, so it only returns strings that
 * validation accepts. validateEncodedEvent parses the text, requires exact key sets at every level
 * and dispatches on the event name to per-payload validators. The private builders write Kotlin
 * nulls as JSON null, so every key the validators expect is present. Every rejection is reported
 * as INVALID_REQUEST.
 */
package com.milerex.bridge

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Keeps no state between calls; the only shared values are the immutable constants in the
 * companion object.
 */
class BridgeEventCodec {

    /**
     * Fails early on a wrong protocol version or a negative timestamp, then on a payload that
     * encodePayload cannot build, then on size, and finally on the strict re-validation pass.
     */
    fun encode(event: TypedBridgeEvent): EventEncodeResult {
        if (event.version != BRIDGE_PROTOCOL_VERSION || event.timestampMs < 0) return failure()
        // A null here means the payload subtype does not match the event name or a field failed a
        // range check; for example, "player.ended" carrying a Lifecycle payload casts to null and
        // fails.
        val payload = encodePayload(event.event, event.payload) ?: return failure()
        val encoded = JsonObject(
            mapOf(
                "version" to JsonPrimitive(event.version),
                "event" to JsonPrimitive(event.event),
                "timestampMs" to JsonPrimitive(event.timestampMs),
                "payload" to payload
            )
        ).toString()
        // The limit counts UTF-8 bytes, not characters: 30,000 characters that each take 3 bytes
        // come to 90,000 bytes and are rejected. validateEncodedEvent repeats this check, so
        // rejecting here first skips parsing an oversized string.
        if (encoded.toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) return failure()
        // The re-validation catches what encodePayload does not check itself, such as the
        // contentId and grantId patterns of "player.previewEnded" and the user stop rule of the
        // timer events.
        return if (validateEncodedEvent(encoded) == EncodeResult.Success) {
            EventEncodeResult.Success(encoded)
        } else {
            failure()
        }
    }

    /**
     * Accepts only a JSON object with exactly the four top-level keys, the current protocol
     * version, a non-negative integer timestamp and a payload object that suits the named event.
     */
    fun validateEncodedEvent(source: String): EncodeResult {
        if (source.toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) return invalid()
        // runCatching turns a parse exception into null, and the safe cast turns a valid
        // non-object such as an array into null, so both end as invalid.
        val root = runCatching { Json.parseToJsonElement(source) as? JsonObject }.getOrNull()
            ?: return invalid()
        // Set equality rejects both missing and extra keys, so a field not listed in the contract
        // cannot be passed through.
        if (root.keys != setOf("version", "event", "timestampMs", "payload")) return invalid()
        if (root.string("version") != BRIDGE_PROTOCOL_VERSION || (root.long("timestampMs") ?: -1) < 0) {
            return invalid()
        }
        val payload = root["payload"] as? JsonObject ?: return invalid()
        // Event names not listed here fall to else and are invalid, so a new event needs a branch
        // here as well as in encodePayload.
        val valid = when (root.string("event")) {
            "bridge.ready" -> validCapabilities(payload)
            "app.lifecycle" -> payload.keys == setOf("state") &&
                payload.string("state") in LIFECYCLE_STATES
            "player.state" -> validSnapshot(payload)
            "player.position" -> payload.keys == setOf(
                "positionMs",
                "bufferedPositionMs",
                "durationMs"
            ) && validPosition(payload)
            "timer.updated" -> payload.keys == setOf(
                "userStopRule",
                "remainingMs"
            ) &&
                validUserRule(payload["userStopRule"]) &&
                validNullableNonnegative(payload["remainingMs"])
            "timer.completed" -> payload.keys == setOf("userStopRule") &&
                validUserRule(payload["userStopRule"])
            "nap.state" -> payload.keys == setOf("sequence", "napSession") &&
                (payload.long("sequence") ?: -1) >= 0 &&
                validNapSession(payload["napSession"] ?: JsonNull)
            "player.previewEnded" -> payload.keys == setOf(
                "sequence",
                "playSessionId",
                "contentId",
                "grantId",
                "previewLimitMs"
            ) &&
                (payload.long("sequence") ?: -1) >= 0 &&
                PLAY_SESSION_ID.matches(payload.string("playSessionId").orEmpty()) &&
                CONTENT_ID.matches(payload.string("contentId").orEmpty()) &&
                GRANT_ID.matches(payload.string("grantId").orEmpty()) &&
                payload.long("previewLimitMs") in setOf(60_000L, 180_000L)
            "player.ended" -> payload.keys == setOf("reason") &&
                payload.string("reason") in ENDED_REASONS
            "player.error" -> validError(payload)
            else -> false
        }
        // Both result types share the INVALID_REQUEST code, so callers cannot tell which check
        // failed.
        return if (valid) EncodeResult.Success else invalid()
    }

    /**
     * Each branch casts the payload to the subtype tied to the event name; a failed cast or takeIf
     * yields null, which encode reports as failure.
     */
    private fun encodePayload(event: String, payload: BridgeEventPayload): JsonObject? = when (event) {
        "bridge.ready" -> (payload as? BridgeEventPayload.Ready)?.capabilities
            ?.takeIf(::validCapabilities)
            ?.let(::capabilities)

        "app.lifecycle" -> (payload as? BridgeEventPayload.Lifecycle)
            ?.takeIf { it.state in LIFECYCLE_STATES }
            ?.let { JsonObject(mapOf("state" to JsonPrimitive(it.state))) }

        "player.state" -> (payload as? BridgeEventPayload.State)?.snapshot
            ?.let(::snapshot)?.takeIf(::validSnapshot)

        "player.position" -> (payload as? BridgeEventPayload.Position)
            ?.takeIf { it.positionMs >= 0 && it.bufferedPositionMs >= 0 && (it.durationMs == null || it.durationMs >= 0) }
            ?.let {
                // JsonPrimitive of a null durationMs yields JSON null, which keeps the key present
                // for the exact key-set check.
                JsonObject(
                    mapOf(
                        "positionMs" to JsonPrimitive(it.positionMs),
                        "bufferedPositionMs" to JsonPrimitive(it.bufferedPositionMs),
                        "durationMs" to JsonPrimitive(it.durationMs)
                    )
                )
            }

        "timer.updated" -> (payload as? BridgeEventPayload.TimerUpdated)
            ?.takeIf { it.remainingMs == null || it.remainingMs >= 0 }
            ?.let {
                // A null remainingMs becomes JSON null here, which validNullableNonnegative
                // accepts.
                JsonObject(
                    mapOf(
                        "userStopRule" to userRule(it.userStopRule),
                        "remainingMs" to JsonPrimitive(it.remainingMs)
                    )
                )
            }

        "timer.completed" -> (payload as? BridgeEventPayload.TimerCompleted)
            ?.let { JsonObject(mapOf("userStopRule" to userRule(it.userStopRule))) }

        "nap.state" -> (payload as? BridgeEventPayload.NapState)
            ?.takeIf { it.sequence >= 0 }
            ?.let {
                // A missing nap session is written as explicit JSON null, which validNapSession
                // treats as valid.
                JsonObject(
                    mapOf(
                        "sequence" to JsonPrimitive(it.sequence),
                        "napSession" to (it.napSession?.let(::napSession) ?: JsonNull)
                    )
                )
            }

        "player.previewEnded" -> (payload as? BridgeEventPayload.PreviewEnded)
            ?.takeIf { it.sequence >= 0 &&
                it.playSessionId != null &&
                it.previewLimitMs in setOf(60_000L, 180_000L)
            }
            ?.let {
                // Only sequence, playSessionId and previewLimitMs are checked here; the ID
                // patterns are left to the re-validation in encode.
                JsonObject(
                    mapOf(
                        "sequence" to JsonPrimitive(it.sequence),
                        "playSessionId" to JsonPrimitive(it.playSessionId),
                        "contentId" to JsonPrimitive(it.contentId),
                        "grantId" to JsonPrimitive(it.grantId),
                        "previewLimitMs" to JsonPrimitive(it.previewLimitMs)
                    )
                )
            }

        "player.ended" -> (payload as? BridgeEventPayload.Ended)
            ?.takeIf { it.reason in ENDED_REASONS }
            ?.let { JsonObject(mapOf("reason" to JsonPrimitive(it.reason))) }

        "player.error" -> (payload as? BridgeEventPayload.Error)?.let {
            // A null from toBridgeSafeErrorDetailsOrNull drops the whole event, so no error is
            // sent with details it did not accept.
            it.details.toBridgeSafeErrorDetailsOrNull(it.message)?.let { details ->
                JsonObject(
                    mapOf(
                        "code" to JsonPrimitive(it.code.name),
                        "message" to JsonPrimitive(it.message),
                        "details" to details
                    )
                )
            }
        }

        else -> null
    }

    /**
     * The three flags must be JSON booleans, and userStopRules must be an array of exactly the
     * three rule names, each once.
     */
    private fun validCapabilities(payload: JsonObject): Boolean {
        if (payload.keys != setOf(
                "backgroundPlayback",
                "mediaSession",
                "seek",
                "userStopRules",
                "protocolVersion"
            )
        ) return false
        // A missing key or a value that is not a boolean yields null, which fails the check.
        if (listOf("backgroundPlayback", "mediaSession", "seek").any {
                (payload[it] as? JsonPrimitive)?.booleanOrNull == null
            }) return false
        // The return false inside map leaves validCapabilities itself, since map is inline, so one
        // non-primitive element rejects the whole payload.
        val rules = (payload["userStopRules"] as? JsonArray)
            ?.map { (it as? JsonPrimitive)?.contentOrNull ?: return false }
            ?: return false
        // Size and set equality together forbid duplicates: ["none","after","after"] has size 3
        // but its set lacks "at", so it fails.
        return rules.size == 3 && rules.toSet() == USER_RULES &&
            payload.string("protocolVersion") == BRIDGE_PROTOCOL_VERSION
    }

    /**
     * Checks the typed capabilities before encoding; the boolean flags are typed, so only the rule
     * list and version need checking.
     */
    private fun validCapabilities(payload: Capabilities): Boolean =
        payload.protocolVersion == BRIDGE_PROTOCOL_VERSION &&
            payload.userStopRules.size == 3 &&
            payload.userStopRules.toSet() == USER_RULES

    /**
     * Validates the full player snapshot; every key must be present, with nullable fields given as
     * explicit JSON null.
     */
    private fun validSnapshot(payload: JsonObject): Boolean {
        val keys = setOf(
            "sequence",
            "playSessionId",
            "contentId",
            "playbackType",
            "state",
            "positionMs",
            "durationMs",
            "bufferedPositionMs",
            "actualPlayedMs",
            "loop",
            "userStopRule",
            "mandatoryPreview",
            "volume",
            "napSession",
            "lastErrorCode"
        )
        if (payload.keys != keys || keys.any { it !in payload }) return false
        val playbackType = payload["playbackType"]
        // When playbackType is present it must be "scene" or "content", the wire names written by
        // snapshot.
        if (playbackType != JsonNull && payload.string("playbackType") !in setOf("scene", "content")) return false
        // contentId and playbackType are either both set or both null
        if ((payload["contentId"] == JsonNull) != (playbackType == JsonNull)) return false
        // string and long return null for missing or mistyped values, and the -1 default turns
        // that into a failed non-negative check.
        if ((payload.long("sequence") ?: -1) < 0) return false
        if ((payload.long("actualPlayedMs") ?: -1) < 0) return false
        if (payload["playSessionId"] != JsonNull &&
            !PLAY_SESSION_ID.matches(payload.string("playSessionId").orEmpty())
        ) return false
        if (!validVolume(payload["volume"])) return false
        if (!validNapSession(payload["napSession"] ?: JsonNull)) return false
        val errorCode = payload["lastErrorCode"]
        if (errorCode != JsonNull &&
            payload.string("lastErrorCode") !in BridgeErrorCode.entries.map(BridgeErrorCode::name)
        ) return false
        if (payload.string("state") !in PLAYER_STATES) return false
        if ((payload.long("positionMs") ?: -1) < 0) return false
        if ((payload.long("bufferedPositionMs") ?: -1) < 0) return false
        if (!validNullableNonnegative(payload["durationMs"])) return false
        // loop must be a real boolean; it is kept for the preview check below.
        val loop = (payload["loop"] as? JsonPrimitive)?.booleanOrNull ?: return false
        if (!validUserRule(payload["userStopRule"])) return false
        if (payload["contentId"] != JsonNull &&
            !CONTENT_ID.matches(payload.string("contentId").orEmpty())
        ) return false
        val mandatoryPreview = payload["mandatoryPreview"]
        // A mandatory preview must be valid and cannot loop
        if (mandatoryPreview != JsonNull && (
                !validPreview(mandatoryPreview) || loop
            )
        ) return false
        return true
    }

    /**
     * code must name a BridgeErrorCode entry, and details must be an object that
     * isBridgeSafeErrorDetails accepts for the given message.
     */
    private fun validError(payload: JsonObject): Boolean {
        if (payload.keys != setOf("code", "message", "details")) return false
        if (payload.string("code") !in BridgeErrorCode.entries.map(BridgeErrorCode::name)) return false
        val message = payload.string("message")
        // A details value that is not an object leaves the function with false before
        // isBridgeSafeErrorDetails is called.
        return (payload["details"] as? JsonObject ?: return false).isBridgeSafeErrorDetails(message)
    }

    /**
     * durationMs may be null, but the two positions must be non-negative integers.
     */
    private fun validPosition(payload: JsonObject): Boolean =
        (payload.long("positionMs") ?: -1) >= 0 &&
            (payload.long("bufferedPositionMs") ?: -1) >= 0 &&
            validNullableNonnegative(payload["durationMs"])

    /**
     * JSON null counts as "no nap session" and is valid; anything else must be an object with
     * exactly the six keys.
     */
    private fun validNapSession(element: JsonElement): Boolean {
        if (element == JsonNull) return true
        val value = element as? JsonObject ?: return false
        // durationMs must lie inside the inclusive range and be an exact multiple of the step; a
        // missing value defaults to -1 and fails the range check first.
        return value.keys == setOf(
            "napSessionId",
            "durationMs",
            "remainingMs",
            "alarmSoundId",
            "state",
            "playSessionId"
        ) && NAP_SESSION_ID.matches(value.string("napSessionId").orEmpty()) &&
            (value.long("durationMs") ?: -1) in NAP_MIN_DURATION_MS..NAP_MAX_DURATION_MS &&
            (value.long("durationMs") ?: -1) % NAP_DURATION_STEP_MS == 0L &&
            (value.long("remainingMs") ?: -1) >= 0 &&
            value.string("alarmSoundId") in setOf("alarm_1", "alarm_2", "alarm_3") &&
            value.string("state") in setOf("idle", "running", "paused", "completed", "cancelled", "error") &&
            (value["playSessionId"] == JsonNull ||
                PLAY_SESSION_ID.matches(value.string("playSessionId").orEmpty()))
    }

    /**
     * level must be a number from 0.0 to 1.0 inclusive, so 1.0 passes and 1.01 fails; attenuations
     * must be known wire names with no repeats.
     */
    private fun validVolume(element: JsonElement?): Boolean {
        val value = element as? JsonObject ?: return false
        if (value.keys != setOf("level", "activeAttenuations")) return false
        val level = (value["level"] as? JsonPrimitive)
            ?.contentOrNull
            ?.toDoubleOrNull()
            ?: return false
        if (level < 0.0 || level > 1.0) return false
        val attenuations = (value["activeAttenuations"] as? JsonArray)
            ?.map { (it as? JsonPrimitive)?.contentOrNull ?: return false }
            ?: return false
        // The allowed names come from VolumeAttenuation wire values, so a new enum entry is
        // accepted without changes here.
        val allowed = VolumeAttenuation.entries.map(VolumeAttenuation::wire).toSet()
        return attenuations.all { it in allowed } &&
            attenuations.size == attenuations.toSet().size
    }

    /**
     * Only an explicit JSON null or an integer of at least 0 passes; a missing key arrives as
     * Kotlin null, not JsonNull, and fails.
     */
    private fun validNullableNonnegative(element: JsonElement?): Boolean =
        element == JsonNull ||
            ((element as? JsonPrimitive)?.longOrNull ?: -1).let { it >= 0 }

    /**
     * The allowed keys depend on kind: "none" allows no other keys, "after" needs a positive
     * duration, and "at" needs a non-negative timestamp; both need a non-negative fadeOutMs.
     */
    private fun validUserRule(element: JsonElement?): Boolean {
        val value = element as? JsonObject ?: return false
        return when (value.string("kind")) {
            "none" -> value.keys == setOf("kind")
            "after" -> value.keys == setOf("kind", "durationMs", "fadeOutMs") &&
                (value.long("durationMs") ?: 0) > 0 &&
                (value.long("fadeOutMs") ?: -1) >= 0

            "at" -> value.keys == setOf("kind", "timestampMs", "fadeOutMs") &&
                (value.long("timestampMs") ?: -1) >= 0 &&
                (value.long("fadeOutMs") ?: -1) >= 0

            else -> false
        }
    }

    /**
     * A preview limit is 60,000 or 180,000 ms, with a fade of exactly 5,000 ms.
     */
    private fun validPreview(element: JsonElement?): Boolean {
        val value = element as? JsonObject ?: return false
        return value.keys == setOf("kind", "grantId", "limitMs", "fadeOutMs") &&
            value.string("kind") == "preview" &&
            GRANT_ID.matches(value.string("grantId").orEmpty()) &&
            value.long("limitMs") in setOf(60_000L, 180_000L) &&
            value.long("fadeOutMs") == 5_000L
    }

    private fun capabilities(value: Capabilities): JsonObject = JsonObject(
        mapOf(
            "backgroundPlayback" to JsonPrimitive(value.backgroundPlayback),
            "mediaSession" to JsonPrimitive(value.mediaSession),
            "seek" to JsonPrimitive(value.seek),
            "userStopRules" to JsonArray(value.userStopRules.map(::JsonPrimitive)),
            "protocolVersion" to JsonPrimitive(value.protocolVersion)
        )
    )

    private fun snapshot(value: ContractPlayerSnapshot): JsonObject = JsonObject(
        mapOf(
            "sequence" to JsonPrimitive(value.sequence),
            "playSessionId" to JsonPrimitive(value.playSessionId),
            "contentId" to JsonPrimitive(value.contentId),
            "playbackType" to value.playbackType?.let { JsonPrimitive(it.wire) }
                .orNullJson(),
            "state" to JsonPrimitive(value.state),
            "positionMs" to JsonPrimitive(value.positionMs),
            "durationMs" to JsonPrimitive(value.durationMs),
            "bufferedPositionMs" to JsonPrimitive(value.bufferedPositionMs),
            "actualPlayedMs" to JsonPrimitive(value.actualPlayedMs),
            "loop" to JsonPrimitive(value.loop),
            "userStopRule" to userRule(value.userStopRule),
            "mandatoryPreview" to value.mandatoryPreview?.let(::preview).orNullJson(),
            "volume" to volumeState(value.volume),
            "napSession" to value.napSession?.let(::napSession).orNullJson(),
            "lastErrorCode" to JsonPrimitive(value.lastErrorCode?.name)
        )
    )

    /**
     * distinct() drops repeated attenuations, since validVolume rejects duplicates and the
     * re-validation in encode would otherwise fail.
     */
    private fun volumeState(value: VolumeState): JsonObject = JsonObject(
        mapOf(
            "level" to JsonPrimitive(value.level),
            "activeAttenuations" to JsonArray(
                value.activeAttenuations
                    .distinct()
                    .map { JsonPrimitive(it.wire) }
            )
        )
    )

    /**
     * The when covers every UserStopRule case with the key sets validUserRule expects for each
     * kind.
     */
    private fun userRule(value: UserStopRule): JsonObject = when (value) {
        UserStopRule.None -> JsonObject(mapOf("kind" to JsonPrimitive("none")))
        is UserStopRule.After -> JsonObject(
            mapOf(
                "kind" to JsonPrimitive("after"),
                "durationMs" to JsonPrimitive(value.durationMs),
                "fadeOutMs" to JsonPrimitive(value.fadeOutMs)
            )
        )

        is UserStopRule.At -> JsonObject(
            mapOf(
                "kind" to JsonPrimitive("at"),
                "timestampMs" to JsonPrimitive(value.timestampMs),
                "fadeOutMs" to JsonPrimitive(value.fadeOutMs)
            )
        )
    }

    private fun preview(value: MandatoryPreview): JsonObject = JsonObject(
        mapOf(
            "kind" to JsonPrimitive("preview"),
            "grantId" to JsonPrimitive(value.grantId),
            "limitMs" to JsonPrimitive(value.limitMs),
            "fadeOutMs" to JsonPrimitive(value.fadeOutMs)
        )
    )

    private fun napSession(value: NapSessionSummary): JsonObject = JsonObject(
        mapOf(
            "napSessionId" to JsonPrimitive(value.napSessionId),
            "durationMs" to JsonPrimitive(value.durationMs),
            "remainingMs" to JsonPrimitive(value.remainingMs),
            "alarmSoundId" to JsonPrimitive(value.alarmSoundId),
            "state" to JsonPrimitive(value.state),
            "playSessionId" to JsonPrimitive(value.playSessionId)
        )
    )

    /**
     * Keeps a key present as JSON null instead of omitting it, because the validators require
     * exact key sets.
     */
    private fun JsonElement?.orNullJson(): JsonElement = this ?: JsonNull

    /**
     * Returns null for a missing key, a non-primitive value or JSON null; a number yields its
     * text.
     */
    private fun JsonObject.string(name: String): String? {
        return (this[name] as? JsonPrimitive)?.contentOrNull
    }

    /**
     * Returns null for a missing key, a non-primitive value, JSON null or a non-integer such as
     * 1.5.
     */
    private fun JsonObject.long(name: String): Long? {
        return (this[name] as? JsonPrimitive)?.longOrNull
    }

    /**
     * Failure result for encode; shares its error code with invalid.
     */
    private fun failure() = EventEncodeResult.Failure(BridgeErrorCode.INVALID_REQUEST)

    private fun invalid() = EncodeResult.Failure(BridgeErrorCode.INVALID_REQUEST)

    companion object {
        // Upper bound, in UTF-8 bytes, for a whole encoded event, applied both when encoding and
        // when validating.
        private const val MAX_PAYLOAD_BYTES = 65_536
        // Each ID is a fixed prefix followed by 8 to 64 letters, digits, underscores or hyphens;
        // "cnt_abcd1234" passes, and "cnt_abc" is too short.
        private val CONTENT_ID = Regex("^cnt_[A-Za-z0-9_-]{8,64}$")
        private val GRANT_ID = Regex("^grt_[A-Za-z0-9_-]{8,64}$")
        private val PLAY_SESSION_ID = Regex("^pls_[A-Za-z0-9_-]{8,64}$")
        private val NAP_SESSION_ID = Regex("^nap_[A-Za-z0-9_-]{8,64}$")
        // The states a player snapshot may report; anything else fails validSnapshot.
        private val PLAYER_STATES = setOf(
            "idle",
            "loading",
            "buffering",
            "playing",
            "user_paused",
            "interrupted",
            "timer_fading",
            "timer_stopped",
            "preview_fading",
            "preview_ended",
            "completed",
            "stopped",
            "error"
        )
        private val LIFECYCLE_STATES = setOf(
            "foreground",
            "background",
            "inactive",
            "terminated"
        )
        // "natural" is the only reason accepted for player.ended.
        private val ENDED_REASONS = setOf("natural")
        // The three rule kinds validUserRule handles; capabilities must list exactly these.
        private val USER_RULES = setOf("none", "after", "at")
    }
}
