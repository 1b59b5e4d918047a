/*
 * Decodes incoming bridge request JSON into typed requests, encodes typed results back to JSON,
 * and re-checks serialized success and error responses against the same strict schema. A request
 * moves through decode, which checks the envelope's exact key set, the protocol version, the
 * requestId format and the method name, then hands the params object to a per-method decoder.
 * Output goes the other way: encodeResult builds JSON through private toJson extensions, and
 * validateResponse checks that JSON with valid* predicates that mirror those encoders. The class
 * holds no mutable state, only fixed regexes and the method name set, so calls can come in any
 * order. Most rejections map to INVALID_REQUEST.
 */
package com.milerex.bridge

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Every check compares key sets exactly, so an unknown or missing field rejects the whole message
 * rather than being ignored.
 */
class BridgeSchemaValidator {
    /**
     * The order of checks decides which error code is reported: a wrong version gives
     * VERSION_INCOMPATIBLE even when the requestId is malformed, because the version test runs
     * first. Envelope key problems and non-string fields give INVALID_REQUEST before the version
     * is looked at.
     */
    fun decode(source: String): DecodeResult {
        // runCatching turns a JSON syntax exception into null, and the safe cast turns an array or
        // primitive root into null, so both end as INVALID_REQUEST.
        val root = runCatching { Json.parseToJsonElement(source) as? JsonObject }.getOrNull()
            ?: return invalid()
        if (root.keys != setOf("version", "requestId", "method", "params")) return invalid()
        val version = root.string("version") ?: return invalid()
        val requestId = root.string("requestId") ?: return invalid()
        val method = root.string("method") ?: return invalid()
        if (version != BRIDGE_PROTOCOL_VERSION) return DecodeResult.Failure(BridgeErrorCode.VERSION_INCOMPATIBLE)
        if (!requestIdRegex.matches(requestId)) return invalid()
        // An unknown method is only reported once the version and requestId format have passed.
        if (method !in methods) return DecodeResult.Failure(BridgeErrorCode.UNSUPPORTED_OPERATION)
        // Methods without parameters still need params to be an object, which must be empty, so a
        // JSON null or a missing params fails.
        val params = root["params"] as? JsonObject ?: return invalid()
        // A null from the method decoder means the params failed their schema, which becomes
        // INVALID_REQUEST.
        return decodeParams(method, params)?.let {
            DecodeResult.Success(BridgeRequest(version, requestId, method, it))
        } ?: invalid()
    }

    /**
     * Returns null when the result's runtime type does not match what the method produces, or when
     * the method is unknown. For player.play, pause, seek and stop, only the EmptyResult object
     * itself yields a value.
     */
    fun encodeResult(method: String, result: Any?): JsonElement? = when (method) {
        "bridge.handshake" -> (result as? HandshakeResult)?.let { JsonObject(mapOf("selectedVersion" to JsonPrimitive(it.selectedVersion), "capabilities" to it.capabilities.toJson())) }
        "app.getCapabilities" -> (result as? Capabilities)?.toJson()
        "player.load" -> (result as? LoadResult)?.let { JsonObject(mapOf("state" to it.state.toJson())) }
        "player.play", "player.pause", "player.seek", "player.stop" -> if (result == EmptyResult) JsonObject(emptyMap()) else null
        "player.getState" -> (result as? ContractPlayerSnapshot)?.toJson()
        "player.setStopRule" -> (result as? SetStopRuleResult)?.let { JsonObject(mapOf("userStopRule" to it.userStopRule.toJson())) }
        "player.setIntensity" -> (result as? SetIntensityResult)?.let { JsonObject(mapOf("intensity" to JsonPrimitive(it.intensity.wire))) }
        "nap.start", "nap.pause", "nap.resume", "nap.cancel", "nap.getState" -> (result as? NapStateResult)?.let {
            // napSession is written as JSON null when absent, so the key is always present, which
            // the exact key check in validateResponse requires.
            JsonObject(
                mapOf("napSession" to (it.napSession?.toJson() ?: JsonNull)),
            )
        }
        "haptics.perform", "haptics.cancel" -> (result as? HapticsResult)?.let {
            JsonObject(mapOf("performed" to JsonPrimitive(it.performed)))
        }
        else -> null
    }

    /**
     * Checks only the envelope fields of a typed response. The result payload is checked later in
     * serialized form by validateResponse.
     */
    fun validateSuccessInput(response: TypedResponse<*>): EncodeResult =
        if (response.version == BRIDGE_PROTOCOL_VERSION && requestIdRegex.matches(response.requestId) && response.method in methods) {
            EncodeResult.Success
        } else {
            invalidEncode()
        }

    /**
     * Same envelope checks as validateSuccessInput, plus a non-empty message.
     */
    fun validateErrorInput(response: ErrorResponse): EncodeResult =
        if (response.version == BRIDGE_PROTOCOL_VERSION && requestIdRegex.matches(response.requestId) && response.method in methods && response.message.isNotEmpty()) {
            EncodeResult.Success
        } else {
            invalidEncode()
        }

    /** Validates a serialized success response envelope and its method-specific result. */
    fun validateResponse(source: String): EncodeResult {
        // Non-JSON input and non-object roots both fail here through the same runCatching and cast
        // pattern used in decode.
        val root = runCatching { Json.parseToJsonElement(source) as? JsonObject }.getOrNull() ?: return invalidEncode()
        if (root.keys != setOf("version", "requestId", "method", "ok", "result")) return invalidEncode()
        // The method is not tested against methods here; an unknown name falls to the else branch
        // below and fails there.
        val method = root.string("method") ?: return invalidEncode()
        // A missing requestId becomes an empty string, which the regex rejects, and ok must read
        // as true for a success envelope.
        if (root.string("version") != BRIDGE_PROTOCOL_VERSION || !requestIdRegex.matches(root.string("requestId") ?: "") || (root["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            return invalidEncode()
        }
        val result = root["result"] ?: return invalidEncode()
        // Each branch accepts exactly the shape that encodeResult emits for that method, so an
        // encoder change must be matched here.
        val valid = when (method) {
            "bridge.handshake" -> result is JsonObject && result.keys == setOf("selectedVersion", "capabilities") && result.string("selectedVersion") == BRIDGE_PROTOCOL_VERSION && result["capabilities"].validCapabilities()
            "app.getCapabilities" -> result.validCapabilities()
            "player.load" -> result is JsonObject && result.keys == setOf("state") && result["state"].validSnapshot()
            "player.play", "player.pause", "player.seek", "player.stop" -> result is JsonObject && result.isEmpty()
            "player.getState" -> result.validSnapshot()
            "player.setStopRule" -> result is JsonObject && result.keys == setOf("userStopRule") && result["userStopRule"].validUserRule()
            "player.setIntensity" -> result is JsonObject && result.keys == setOf("intensity") && result.string("intensity") in IntensityTier.entries.map { it.wire }
            "nap.start", "nap.pause", "nap.resume", "nap.cancel", "nap.getState" ->
                result is JsonObject && result.keys == setOf("napSession") && result["napSession"].validNapSession()
            "haptics.perform", "haptics.cancel" ->
                result is JsonObject &&
                    result.keys == setOf("performed") &&
                    ((result["performed"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull != null)
            else -> false
        }
        return if (valid) EncodeResult.Success else invalidEncode()
    }

    /**
     * Accepts only an error envelope: ok must be false and the error object must carry exactly
     * code, message and details. The code must be one of the BridgeErrorCode names.
     */
    fun validateError(source: String): EncodeResult {
        val root = runCatching { Json.parseToJsonElement(source) as? JsonObject }.getOrNull() ?: return invalidEncode()
        if (root.keys != setOf("version", "requestId", "method", "ok", "error")) return invalidEncode()
        if (root.string("version") != BRIDGE_PROTOCOL_VERSION || !requestIdRegex.matches(root.string("requestId") ?: "") ||
            root.string("method") !in methods || (root["ok"] as? JsonPrimitive)?.booleanOrNull != false
        ) return invalidEncode()
        val error = root["error"] as? JsonObject ?: return invalidEncode()
        if (error.keys != setOf("code", "message", "details") || error.string("code") !in BridgeErrorCode.entries.map { it.name }) {
            return invalidEncode()
        }
        // message may be null here if it is JSON null or not a primitive; it is passed on as is to
        // the details check.
        val message = error.string("message")
        val details = error["details"] as? JsonObject ?: return invalidEncode()
        // The final verdict rests on isBridgeSafeErrorDetails, which receives both the details
        // object and the message.
        return if (details.isBridgeSafeErrorDetails(message)) EncodeResult.Success else invalidEncode()
    }

    /**
     * Methods that take no arguments accept only an empty object. The else branch means a name
     * added to methods without a branch here decodes as INVALID_REQUEST.
     */
    private fun decodeParams(method: String, params: JsonObject): RequestParams? = when (method) {
        "bridge.handshake" -> decodeHandshake(params)
        "app.getCapabilities", "player.play", "player.pause", "player.stop", "player.getState" -> if (params.isEmpty()) EmptyParams else null
        "player.load" -> decodeLoad(params)
        "player.seek" ->
            if (params.keys == setOf("positionMs")) {
                // positionMs must read as an integer of zero or more; a fractional value such as
                // 1.5 makes longOrNull return null and the request fails.
                params.long("positionMs")?.takeIf { it >= 0 }?.let(::SeekParams)
            } else {
                null
            }
        "player.setStopRule" -> decodeStopRule(params)
        "player.setIntensity" -> decodeSetIntensity(params)
        "nap.start" -> decodeNapStart(params)
        "nap.pause" ->
            if (params.keys == setOf("pauseLinkedPlayback")) {
                (params["pauseLinkedPlayback"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull?.let(::NapPauseParams)
            } else {
                null
            }
        "nap.resume", "nap.cancel", "nap.getState" -> if (params.isEmpty()) EmptyParams else null
        "haptics.perform" -> decodeHapticsPerform(params)
        "haptics.cancel" -> if (params.isEmpty()) EmptyParams else null
        else -> null
    }

    /**
     * Requires a non-empty list of distinct version strings that includes the current protocol
     * version.
     */
    private fun decodeHandshake(params: JsonObject): HandshakeParams? {
        if (params.keys != setOf("supportedVersions")) return null
        val array = params["supportedVersions"] as? JsonArray ?: return null
        // The return null inside map leaves decodeHandshake itself, because map is inline, so a
        // single non-primitive or JSON null entry rejects the whole list.
        val values = array.map { (it as? JsonPrimitive)?.contentOrNull ?: return null }
        // The distinct check compares sizes: a list of two equal entries gives a set of size 1
        // against a list of size 2 and is rejected.
        if (values.isEmpty() || values.toSet().size != values.size || BRIDGE_PROTOCOL_VERSION !in values) return null
        return HandshakeParams(values)
    }

    /**
     * The semantic must be a quoted string; a bare number or boolean is refused before the name
     * lookup, and a null from fromWireName also rejects.
     */
    private fun decodeHapticsPerform(params: JsonObject): HapticsPerformParams? {
        if (params.keys != setOf("semantic")) return null
        val primitive = params["semantic"] as? JsonPrimitive ?: return null
        if (!primitive.isString) return null
        return HapticSemantic.fromWireName(primitive.contentOrNull)?.let(::HapticsPerformParams)
    }

    /**
     * Accepts a nap only when the duration fits the nap bounds, the alarm id is one of three fixed
     * ids, and clearUserStopRule is true.
     */
    private fun decodeNapStart(params: JsonObject): NapStartParams? {
        if (params.keys != setOf("durationMs", "alarmSoundId", "clearUserStopRule")) return null
        val durationMs = params.long("durationMs") ?: return null
        // Naps last 5 to 120 minutes, in whole minutes.
        if (
            durationMs !in NAP_MIN_DURATION_MS..NAP_MAX_DURATION_MS ||
            durationMs % NAP_DURATION_STEP_MS != 0L
        ) {
            return null
        }
        val alarmSound = params.string("alarmSoundId") ?: return null
        // The same three alarm ids are required again by validNapSession for nap state output.
        if (alarmSound !in setOf("alarm_1", "alarm_2", "alarm_3")) return null
        val clearUserStopRule = (params["clearUserStopRule"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: return null
        // false is rejected outright, and the flag is not passed into NapStartParams, so a decoded
        // nap start always implies clearing the user stop rule.
        if (!clearUserStopRule) return null
        return NapStartParams(durationMs, alarmSound)
    }

    /**
     * artworkUrl is the only optional key; the two containsAll checks together reject missing
     * required keys and any key outside the allowed set.
     */
    private fun decodeLoad(params: JsonObject): LoadParams? {
        val required = setOf("contentId", "url", "title", "loop", "startPositionMs", "playbackGrant", "playbackType")
        val allowed = required + "artworkUrl"
        if (!params.keys.containsAll(required) || !allowed.containsAll(params.keys)) return null
        val contentId = params.string("contentId")?.takeIf { contentIdRegex.matches(it) } ?: return null
        // URLs must be absolute with a scheme; see absoluteUri.
        val url = params.string("url")?.takeIf { absoluteUri(it) } ?: return null
        val title = params.string("title")?.takeIf { it.isNotEmpty() } ?: return null
        val artwork = params.string("artworkUrl")?.takeIf(::absoluteUri)
        // A present artworkUrl that is null, not a string or not absolute rejects the request
        // instead of being dropped silently.
        if (params.containsKey("artworkUrl") && artwork == null) return null
        // loop must be a bare JSON boolean, not a quoted one.
        val loop = (params["loop"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: return null
        val start = params.long("startPositionMs")?.takeIf { it >= 0 } ?: return null
        val grant = (params["playbackGrant"] as? JsonObject)?.let(::decodeGrant) ?: return null
        val type = when (params.string("playbackType")) {
            "scene" -> PlaybackType.Scene
            "content" -> PlaybackType.Content
            else -> return null
        }
        // A preview grant with looping is refused, matching the snapshot rule that a mandatory
        // preview never loops.
        if (grant.authorization is PreviewAuthorization && loop) return null
        return LoadParams(contentId, url, title, artwork, loop, start, grant, type)
    }

    /**
     * A full authorization carries only its kind. A preview must state a limit of 60000 or 180000
     * ms and a fade of exactly 5000 ms; any other kind gives null.
     */
    private fun decodeGrant(source: JsonObject): PlaybackGrant? {
        if (source.keys != setOf("id", "authorization")) return null
        val id = source.string("id")?.takeIf { grantIdRegex.matches(it) } ?: return null
        val authorization = source["authorization"] as? JsonObject ?: return null
        val value = when (authorization.string("kind")) {
            "full" -> FullAuthorization.takeIf { authorization.keys == setOf("kind") }
            "preview" -> {
                val limit = authorization.long("limitMs")
                val fade = authorization.long("fadeOutMs")
                if (authorization.keys == setOf("kind", "limitMs", "fadeOutMs") && limit in setOf(60_000L, 180_000L) && fade == 5_000L) {
                    // limit cannot be null here because null is not in the allowed set, and the
                    // fade is written as the constant it was just checked to equal.
                    PreviewAuthorization(limit!!, 5_000L)
                } else {
                    null
                }
            }
            else -> null
        } ?: return null
        return PlaybackGrant(id, value)
    }

    /**
     * after needs a durationMs above zero, at needs a timestampMs of zero or more, and both need a
     * fadeOutMs of zero or more.
     */
    private fun decodeStopRule(params: JsonObject): SetStopRuleParams? {
        if (params.keys != setOf("rule")) return null
        val rule = params["rule"] as? JsonObject ?: return null
        val value = when (rule.string("kind")) {
            "none" -> UserStopRule.None.takeIf { rule.keys == setOf("kind") }
            "after" -> if (rule.keys == setOf("kind", "durationMs", "fadeOutMs")) {
                // The return null inside the constructor arguments leaves decodeStopRule directly
                // when a number is missing or out of range.
                UserStopRule.After(rule.long("durationMs")?.takeIf { it > 0 } ?: return null, rule.long("fadeOutMs")?.takeIf { it >= 0 } ?: return null)
            } else {
                null
            }
            "at" -> if (rule.keys == setOf("kind", "timestampMs", "fadeOutMs")) {
                UserStopRule.At(rule.long("timestampMs")?.takeIf { it >= 0 } ?: return null, rule.long("fadeOutMs")?.takeIf { it >= 0 } ?: return null)
            } else {
                null
            }
            else -> null
        } ?: return null
        return SetStopRuleParams(value)
    }

    /**
     * The level must be a quoted string equal to a tier's wire value; the comparison is exact and
     * case-sensitive.
     */
    private fun decodeSetIntensity(params: JsonObject): SetIntensityParams? {
        if (params.keys != setOf("level")) return null
        val level = params["level"] as? JsonPrimitive ?: return null
        if (!level.isString) return null
        val tier = IntensityTier.entries.firstOrNull { it.wire == level.contentOrNull } ?: return null
        return SetIntensityParams(tier)
    }

    /**
     * A mutable map lets the optional haptics entry be added only when it is non-null, which
     * validCapabilities treats as optional.
     */
    private fun Capabilities.toJson() = JsonObject(mutableMapOf<String, JsonElement>(
        "backgroundPlayback" to JsonPrimitive(backgroundPlayback),
        "mediaSession" to JsonPrimitive(mediaSession),
        "seek" to JsonPrimitive(seek),
        "userStopRules" to JsonArray(userStopRules.map(::JsonPrimitive)),
        "protocolVersion" to JsonPrimitive(protocolVersion),
    ).apply {
        haptics?.let {
            put(
                "haptics",
                JsonObject(
                    mapOf(
                        "supported" to JsonPrimitive(it.supported),
                        "amplitudeControl" to JsonPrimitive(it.amplitudeControl),
                    ),
                ),
            )
        }
    })

    /**
     * userStopRules must hold exactly the three rule kinds in any order. For example, the list
     * none, after, at, at has the right set but size 4, so it fails.
     */
    private fun JsonElement?.validCapabilities(): Boolean {
        if (this !is JsonObject) return false
        val required = setOf("backgroundPlayback", "mediaSession", "seek", "userStopRules", "protocolVersion")
        if (!keys.containsAll(required) || !(required + "haptics").containsAll(keys)) return false
        val haptics = this["haptics"]
        if (haptics != null && !haptics.validHapticsCapability()) return false
        // The three flags must be bare booleans; quoted values are rejected by the isString
        // filter.
        if (!listOf("backgroundPlayback", "mediaSession", "seek").all { (this[it] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull != null }) return false
        val rules = this["userStopRules"] as? JsonArray ?: return false
        val values = rules.map { (it as? JsonPrimitive)?.contentOrNull ?: return false }
        return values.toSet() == setOf("none", "after", "at") && values.size == 3 && string("protocolVersion") == BRIDGE_PROTOCOL_VERSION
    }

    /**
     * Both haptics flags must be present and must be bare JSON booleans.
     */
    private fun JsonElement.validHapticsCapability(): Boolean =
        this is JsonObject &&
            keys == setOf("supported", "amplitudeControl") &&
            keys.all { (this[it] as? JsonPrimitive)
                ?.takeIf { primitive -> !primitive.isString }
                ?.booleanOrNull != null }

    /**
     * Accepts only a snapshot with all fifteen keys, whose nullable fields are JSON null, and
     * whose numbers and ids stay within the ranges that the decoders also enforce.
     */
    private fun JsonElement?.validSnapshot(): Boolean {
        if (this !is JsonObject) return false
        val required = setOf(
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
            "lastErrorCode",
        )
        if (!keys.containsAll(required) || !required.containsAll(keys)) return false
        // A null contentId is allowed; a present one must match the content id pattern.
        if (this["contentId"] != JsonNull && !this.string("contentId").orEmpty().matches(contentIdRegex)) return false
        val playbackType = this["playbackType"]
        if (
            playbackType != JsonNull &&
            this.string("playbackType") !in setOf("scene", "content")
        ) {
            return false
        }
        // contentId and playbackType must be null together or present together; one without the
        // other fails.
        if ((this["contentId"] == JsonNull) != (playbackType == JsonNull)) return false
        if (!(this.long("sequence")?.let { it >= 0 } ?: false)) return false
        // The key is known to be present after the key check, so the fallback only guards the
        // type.
        val play = this["playSessionId"] ?: JsonNull
        if (play != JsonNull && !this.string("playSessionId").orEmpty().matches(playSessionRegex)) return false
        if ((this.long("actualPlayedMs")?.let { it >= 0 } ?: false).not()) return false
        if (!(this["volume"] ?: JsonNull).validVolume()) return false
        if (!(this["napSession"] ?: JsonNull).validNapSession()) return false
        if ((this["lastErrorCode"] ?: JsonNull) != JsonNull && this.string("lastErrorCode") !in BridgeErrorCode.entries.map { it.name }) return false
        if (this.string("state") !in setOf("idle", "loading", "buffering", "playing", "user_paused", "interrupted", "timer_fading", "timer_stopped", "preview_fading", "preview_ended", "completed", "stopped", "error")) return false
        val position = this.long("positionMs") ?: return false
        if (position < 0) return false
        val buffered = this.long("bufferedPositionMs") ?: return false
        if (buffered < 0) return false
        // durationMs may be null for unknown length; when present it must be a non-negative
        // integer.
        if (this["durationMs"] != JsonNull && (this.long("durationMs")?.takeIf { it >= 0 } == null)) return false
        val duration = this.long("durationMs")
        // With a known duration, position and buffered position may not exceed it: position 5000
        // with duration 4000 fails.
        if (duration != null && (position > duration || buffered > duration)) return false
        if ((this["loop"] as? JsonPrimitive)?.booleanOrNull == null) return false
        if (!(this["userStopRule"] ?: JsonNull).validUserRule()) return false
        val preview = this["mandatoryPreview"] ?: JsonNull
        if (preview != JsonNull && !preview.validMandatoryPreview()) return false
        // A mandatory preview never loops.
        return preview == JsonNull || (this["loop"] as? JsonPrimitive)?.booleanOrNull == false
    }

    /**
     * Mirrors decodeStopRule, so a stop rule accepted on input also passes here on output.
     */
    private fun JsonElement?.validUserRule(): Boolean {
        if (this !is JsonObject) return false
        return when (string("kind")) {
            "none" -> keys == setOf("kind")
            "after" -> keys == setOf("kind", "durationMs", "fadeOutMs") &&
                (long("durationMs")?.let { it > 0 } ?: false) && (long("fadeOutMs")?.let { it >= 0 } ?: false)
            "at" -> keys == setOf("kind", "timestampMs", "fadeOutMs") &&
                (long("timestampMs")?.let { it >= 0 } ?: false) && (long("fadeOutMs")?.let { it >= 0 } ?: false)
            else -> false
        }
    }

    /**
     * Mirrors the preview branch of decodeGrant: same grant id pattern, limits of 60000 or 180000
     * ms and a 5000 ms fade.
     */
    private fun JsonElement?.validMandatoryPreview(): Boolean =
        this is JsonObject && keys == setOf("kind", "grantId", "limitMs", "fadeOutMs") && string("kind") == "preview" &&
            string("grantId").orEmpty().matches(grantIdRegex) && long("limitMs") in setOf(60_000L, 180_000L) &&
            long("fadeOutMs") == 5_000L

    /**
     * The level must lie between 0.0 and 1.0 inclusive, and each attenuation must be a known wire
     * name that appears at most once.
     */
    private fun JsonElement?.validVolume(): Boolean {
        if (this !is JsonObject || keys != setOf("level", "activeAttenuations")) return false
        val level = (this["level"] as? JsonPrimitive)?.doubleOrNull ?: return false
        if (level < 0.0 || level > 1.0) return false
        val array = this["activeAttenuations"] as? JsonArray ?: return false
        val values = array.map { (it as? JsonPrimitive)?.contentOrNull ?: return false }
        return values.all { it in VolumeAttenuation.entries.map(VolumeAttenuation::wire).toSet() } && values.size == values.toSet().size
    }

    /**
     * JSON null stands for no nap session and is valid.
     */
    private fun JsonElement?.validNapSession(): Boolean {
        if (this == JsonNull) return true
        if (this !is JsonObject) return false
        if (keys != setOf("napSessionId", "durationMs", "remainingMs", "alarmSoundId", "state", "playSessionId")
        ) {
            return false
        }
        if (!string("napSessionId").orEmpty().matches(napSessionIdRegex)) return false
        val duration = long("durationMs") ?: return false
        // Uses the same duration bounds and step as decodeNapStart, so a session started through
        // the bridge always passes.
        if (
            duration !in NAP_MIN_DURATION_MS..NAP_MAX_DURATION_MS ||
            duration % NAP_DURATION_STEP_MS != 0L
        ) {
            return false
        }
        val remaining = long("remainingMs") ?: return false
        // remainingMs only needs to be non-negative; it is not compared with durationMs.
        if (remaining < 0) return false
        if (string("alarmSoundId") !in setOf("alarm_1", "alarm_2", "alarm_3")) return false
        if (string("state") !in setOf("idle", "running", "paused", "completed", "cancelled", "error")) {
            return false
        }
        // A null playSessionId is allowed; a present one must match the play session pattern.
        if (this["playSessionId"] != JsonNull && !string("playSessionId").orEmpty().matches(playSessionRegex)) {
            return false
        }
        return true
    }

    /**
     * Every nullable field is written as JSON null rather than left out, so the output always has
     * the full key set that validSnapshot requires.
     */
    private fun ContractPlayerSnapshot.toJson() = JsonObject(
        linkedMapOf(
            "sequence" to JsonPrimitive(sequence),
            "playSessionId" to (playSessionId?.let(::JsonPrimitive) ?: JsonNull),
            "contentId" to (contentId?.let(::JsonPrimitive) ?: JsonNull),
            "playbackType" to (playbackType?.wire?.let(::JsonPrimitive) ?: JsonNull),
            "state" to JsonPrimitive(state),
            "positionMs" to JsonPrimitive(positionMs),
            "durationMs" to (durationMs?.let(::JsonPrimitive) ?: JsonNull),
            "bufferedPositionMs" to JsonPrimitive(bufferedPositionMs),
            "actualPlayedMs" to JsonPrimitive(actualPlayedMs),
            "loop" to JsonPrimitive(loop),
            "userStopRule" to userStopRule.toJson(),
            "mandatoryPreview" to (mandatoryPreview?.toJson() ?: JsonNull),
            "volume" to volume.toJson(),
            "napSession" to napSession.jsonOrNull(),
            "lastErrorCode" to (lastErrorCode?.name?.let(::JsonPrimitive) ?: JsonNull),
        ),
    )

    /**
     * distinct removes repeated attenuations so the output passes the uniqueness check in
     * validVolume.
     */
    private fun VolumeState.toJson() = JsonObject(
        mapOf(
            "level" to JsonPrimitive(level),
            "activeAttenuations" to JsonArray(activeAttenuations.distinct().map { JsonPrimitive(it.wire) }),
        ),
    )

    private fun NapSessionSummary?.jsonOrNull(): JsonElement =
        this?.toJson() ?: JsonNull

    private fun NapSessionSummary.toJson() = JsonObject(
        mapOf(
            "napSessionId" to JsonPrimitive(napSessionId),
            "durationMs" to JsonPrimitive(durationMs),
            "remainingMs" to JsonPrimitive(remainingMs),
            "alarmSoundId" to JsonPrimitive(alarmSoundId),
            "state" to JsonPrimitive(state),
            "playSessionId" to (playSessionId?.let(::JsonPrimitive) ?: JsonNull),
        ),
    )

    /**
     * The when covers the three rule kinds, and each produces exactly the keys that validUserRule
     * expects for that kind.
     */
    private fun UserStopRule.toJson() = when (this) {
        UserStopRule.None -> JsonObject(mapOf("kind" to JsonPrimitive("none")))
        is UserStopRule.After -> JsonObject(mapOf("kind" to JsonPrimitive("after"), "durationMs" to JsonPrimitive(durationMs), "fadeOutMs" to JsonPrimitive(fadeOutMs)))
        is UserStopRule.At -> JsonObject(mapOf("kind" to JsonPrimitive("at"), "timestampMs" to JsonPrimitive(timestampMs), "fadeOutMs" to JsonPrimitive(fadeOutMs)))
    }

    private fun MandatoryPreview.toJson() = JsonObject(mapOf("kind" to JsonPrimitive("preview"), "grantId" to JsonPrimitive(grantId), "limitMs" to JsonPrimitive(limitMs), "fadeOutMs" to JsonPrimitive(fadeOutMs)))
    private fun absoluteUri(value: String): Boolean = runCatching { URI(value) }.getOrNull()?.let { it.isAbsolute && it.scheme.orEmpty().isNotBlank() } == true
    private fun invalid() = DecodeResult.Failure(BridgeErrorCode.INVALID_REQUEST)
    private fun invalidEncode() = EncodeResult.Failure(BridgeErrorCode.INVALID_REQUEST)
    /**
     * Returns the content of any non-null primitive, so a number or boolean yields its text. JSON
     * null and arrays or objects yield null.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    /**
     * Returns null for a fraction, an out-of-range number or a non-primitive.
     */
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    /**
     * Each id pattern is a fixed prefix followed by 8 to 64 letters, digits, underscores or
     * hyphens; req_abc fails with only three characters after the prefix.
     */
    private val requestIdRegex = Regex("^req_[A-Za-z0-9_-]{8,64}$")
    private val contentIdRegex = Regex("^cnt_[A-Za-z0-9_-]{8,64}$")
    private val grantIdRegex = Regex("^grt_[A-Za-z0-9_-]{8,64}$")
    private val playSessionRegex = Regex("^pls_[A-Za-z0-9_-]{8,64}$")
    private val napSessionIdRegex = Regex("^nap_[A-Za-z0-9_-]{8,64}$")
    /**
     * The seventeen method names accepted by decode and by both typed response checks; each one
     * also needs a matching branch in decodeParams and encodeResult.
     */
    private val methods = setOf(
        "bridge.handshake", "app.getCapabilities", "player.load", "player.play", "player.pause", "player.seek",
        "player.stop", "player.getState", "player.setStopRule", "player.setIntensity",
        "nap.start", "nap.pause", "nap.resume", "nap.cancel", "nap.getState",
        "haptics.perform", "haptics.cancel",
    )
}
