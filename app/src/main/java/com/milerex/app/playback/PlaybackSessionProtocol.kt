/*
 * Converts Media3 session command arguments, stop rules, player snapshots, nap sessions and bridge
 * events to and from Android Bundles. Each writer produces a fixed key layout that the matching
 * reader checks. Snapshot and event bundles nest rule, nap-session and snapshot bundles, so the
 * readers call one another recursively. Loads, rules, nap sessions and events are checked
 * strictly, while snapshot fields outside the nested rule and nap bundles fall back to defaults.
 * Invalid input mostly fails with IllegalArgumentException.
 */
package com.milerex.app.playback

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.media3.session.SessionCommand
import com.milerex.bridge.BridgeErrorCode
import com.milerex.bridge.BridgeEventPayload
import com.milerex.bridge.ContractPlayerSnapshot
import com.milerex.bridge.MandatoryPreview
import com.milerex.bridge.NapSessionSummary
import com.milerex.bridge.PlaybackType
import com.milerex.bridge.UserStopRule
import com.milerex.bridge.VolumeAttenuation
import com.milerex.bridge.VolumeState

object PlaybackSessionProtocol {
    const val EXTRA_PLAYBACK_TYPE = "meditation.playbackType"
    const val LOAD = "meditation.player.load"
    const val PLAY = "meditation.player.play"
    const val PAUSE = "meditation.player.pause"
    const val SEEK = "meditation.player.seek"
    const val SET_RULE = "meditation.player.setStopRule"
    const val SET_INTENSITY = "meditation.player.setIntensity"
    const val STOP = "meditation.player.stop"
    const val GET_STATE = "meditation.player.getState"
    const val NAP_START = "meditation.nap.start"
    const val NAP_PAUSE = "meditation.nap.pause"
    const val NAP_RESUME = "meditation.nap.resume"
    const val NAP_CANCEL = "meditation.nap.cancel"
    const val NAP_GET_STATE = "meditation.nap.getState"
    const val EVENT = "meditation.player.event"
    /**
     * Holds all thirteen command strings, which excludes EVENT and EXTRA_PLAYBACK_TYPE.
     */
    val customActions = listOf(
        PLAY, PAUSE, SEEK, LOAD, GET_STATE, SET_RULE, SET_INTENSITY, STOP,
        NAP_START, NAP_PAUSE, NAP_RESUME, NAP_CANCEL, NAP_GET_STATE
    )

    /**
     * The command itself carries no extras; its arguments are the separate bundles built below.
     */
    fun command(action: String) = SessionCommand(action, Bundle.EMPTY)

    /**
     * Optional fields are written only when non-null, so a missing key stands for null; readLoad
     * relies on this through its containsKey-based optional readers.
     */
    fun loadBundle(load: ServiceLoad) = Bundle().apply {
        putString("contentId", load.contentId)
        putString("url", load.url)
        putString("title", load.title)
        load.artworkUrl?.let { putString("artworkUrl", it) }
        putBoolean("loop", load.loop)
        putLong("startPositionMs", load.startPositionMs)
        putString("grantId", load.grantId)
        putString("playbackType", load.playbackType.wire)
        load.previewLimitMs?.let { putLong("previewLimitMs", it) }
        load.fadeOutMs?.let { putLong("fadeOutMs", it) }
    }
    /**
     * Required strings must be present and non-blank. Any playbackType other than "scene" or
     * "content" fails through error(), which throws IllegalStateException rather than
     * IllegalArgumentException. artworkUrl is read without any check.
     */
    fun readLoad(bundle: Bundle): ServiceLoad {
        val contentId = bundle.requireString("contentId")
        val url = bundle.requireString("url")
        val title = bundle.requireString("title")
        val grantId = bundle.requireString("grantId")
        val playbackType = when (bundle.requireString("playbackType")) {
            "scene" -> PlaybackType.Scene
            "content" -> PlaybackType.Content
            else -> error("playbackType")
        }
        val loop = bundle.requireBoolean("loop")
        // Rejects a missing key as well as negative values; for example, -1 fails and 0 passes.
        val startPositionMs = bundle.requireLong("startPositionMs") {
            it >= 0
        }
        val previewLimitMs = bundle.optionalPositiveLong("previewLimitMs")
        val fadeOutMs = bundle.optionalNonnegativeLong("fadeOutMs")
        // The two preview values must come as a pair. A previewLimitMs of 30000 with no fadeOutMs
        // throws, and so does a fadeOutMs with no limit.
        require((previewLimitMs == null) == (fadeOutMs == null)) { "previewLimitMs and fadeOutMs must appear together" }
        return ServiceLoad(
            contentId, url, title,
            bundle.getString("artworkUrl"), loop, startPositionMs,
            grantId,
            previewLimitMs,
            fadeOutMs,
            playbackType
        )
    }

    /**
     * Writes the kind discriminator plus only that kind's fields, which is exactly the key set
     * readRule demands back.
     */
    fun ruleBundle(rule: UserStopRule) = when (rule) {
        UserStopRule.None -> bundleOf("kind" to "none")
        is UserStopRule.After -> bundleOf("kind" to "after", "durationMs" to rule.durationMs, "fadeOutMs" to rule.fadeOutMs)
        is UserStopRule.At -> bundleOf("kind" to "at", "timestampMs" to rule.timestampMs, "fadeOutMs" to rule.fadeOutMs)
    }
    /**
     * Each kind requires its exact key set, so an extra or missing key throws. After needs
     * durationMs > 0, while At accepts a timestampMs of 0. Fade values only need to be
     * non-negative.
     */
    fun readRule(bundle: Bundle): UserStopRule = when (bundle.requireString("kind")) {
        "none" -> exact(bundle, "kind", message = "none rule fields") { UserStopRule.None }
        "after" -> exact(bundle, "kind", "durationMs", "fadeOutMs", message = "after rule fields") {
            UserStopRule.After(bundle.requirePositiveLong("durationMs"), bundle.requireNonnegativeLong("fadeOutMs"))
        }
        "at" -> exact(bundle, "kind", "timestampMs", "fadeOutMs", message = "at rule fields") {
            UserStopRule.At(bundle.requireNonnegativeLong("timestampMs"), bundle.requireNonnegativeLong("fadeOutMs"))
        }
        else -> throw IllegalArgumentException("unknown rule kind")
    }

    /**
     * Null durations and previews are flattened into a presence marker plus 0L placeholders:
     * hasDuration for duration, and a null previewGrantId for the preview. Attenuations travel as
     * an ArrayList of wire strings, and the error code travels as its enum name.
     */
    fun snapshotBundle(s: ContractPlayerSnapshot): Bundle = bundleOf(
        "contentId" to s.contentId, "playbackType" to s.playbackType?.wire, "state" to s.state,
        "positionMs" to s.positionMs, "hasDuration" to (s.durationMs != null),
        "durationMs" to (s.durationMs ?: 0L), "bufferedPositionMs" to s.bufferedPositionMs,
        "loop" to s.loop, "rule" to ruleBundle(s.userStopRule),
        "previewGrantId" to s.mandatoryPreview?.grantId,
        "previewLimitMs" to (s.mandatoryPreview?.limitMs ?: 0L),
        "previewFadeMs" to (s.mandatoryPreview?.fadeOutMs ?: 0L),
        "sequence" to s.sequence, "playSessionId" to s.playSessionId,
        "actualPlayedMs" to s.actualPlayedMs,
        "volumeLevel" to s.volume.level,
        "volumeAttenuations" to ArrayList(s.volume.activeAttenuations.map { it.wire }),
        "napSession" to napSessionBundle(s.napSession),
        "lastErrorCode" to s.lastErrorCode?.name
    )
    /**
     * Arguments are positional and must follow ContractPlayerSnapshot's constructor order. Reading
     * is lenient: a missing state becomes "idle", missing longs become 0, and unknown attenuation
     * or error names are dropped. An absent rule bundle is replaced by Bundle.EMPTY, which
     * readRule rejects because it has no kind. A preview exists only when previewGrantId is
     * present.
     */
    fun readSnapshot(b: Bundle) = ContractPlayerSnapshot(
        b.getString("state") ?: "idle", b.getLong("positionMs"),
        if (b.getBoolean("hasDuration")) b.getLong("durationMs") else null,
        b.getLong("bufferedPositionMs"), b.getBoolean("loop"), readRule(b.getBundle("rule") ?: Bundle.EMPTY),
        b.getString("previewGrantId")?.let { MandatoryPreview(it, b.getLong("previewLimitMs"), b.getLong("previewFadeMs")) },
        b.getString("contentId")?.ifEmpty { null },
        b.getString("contentId")?.ifEmpty { null }?.let {
            // A type is produced only when contentId is non-empty. Any value other than "scene",
            // including a missing one, becomes Content; for example, contentId "a" with no
            // playbackType yields Content.
            if (b.getString("playbackType") == "scene") PlaybackType.Scene else PlaybackType.Content
        },
        b.getLong("sequence"), b.getString("playSessionId")?.ifEmpty { null }, b.getLong("actualPlayedMs"),
        VolumeState(
            if (b.containsKey("volumeLevel")) b.getFloat("volumeLevel") else 1f,
            b.getStringArrayList("volumeAttenuations")?.mapNotNull { wire ->
                VolumeAttenuation.entries.find { it.wire == wire }
            } ?: emptyList()
        ),
        readNapSession(b.getBundle("napSession") ?: Bundle.EMPTY),
        b.getString("lastErrorCode")?.let { name ->
            BridgeErrorCode.entries.find { it.name == name }
        }
    )

    /**
     * hasSession is always written and encodes null. playSessionId is omitted when it is null.
     */
    fun napSessionBundle(s: NapSessionSummary?) = Bundle().apply {
        putBoolean("hasSession", s != null)
        if (s != null) {
            putString("napSessionId", s.napSessionId)
            putLong("durationMs", s.durationMs)
            putLong("remainingMs", s.remainingMs)
            putString("alarmSoundId", s.alarmSoundId)
            putString("state", s.state)
            s.playSessionId?.let { putString("playSessionId", it) }
        }
    }
    /**
     * getBoolean returns false for a missing key, so Bundle.EMPTY reads as no session. A present
     * session needs durationMs > 0 and remainingMs >= 0. playSessionId is not validated.
     */
    fun readNapSession(b: Bundle): NapSessionSummary? {
        if (!b.getBoolean("hasSession")) return null
        return NapSessionSummary(
            b.requireString("napSessionId"), b.requirePositiveLong("durationMs"),
            b.requireNonnegativeLong("remainingMs"), b.requireString("alarmSoundId"),
            b.requireString("state"), b.getString("playSessionId")
        )
    }

    /**
     * The event name comes from the caller, not from the payload type. readEvent dispatches on
     * that name, so the name and the payload must agree or the key-set check will fail on read.
     * Payload types not listed here throw.
     */
    fun eventBundle(event: String, payload: BridgeEventPayload): Bundle {
        val bundle = Bundle()
        bundle.putString("event", event)
        when (payload) {
            is BridgeEventPayload.State -> bundle.putBundle("state", snapshotBundle(payload.snapshot))
            is BridgeEventPayload.Position -> {
                bundle.putLong("positionMs", payload.positionMs)
                bundle.putLong("bufferedPositionMs", payload.bufferedPositionMs)
                // durationMs is written even when absent, as 0, so the key set always matches the
                // exact set readEvent expects for "player.position".
                bundle.putBoolean("hasDuration", payload.durationMs != null)
                bundle.putLong("durationMs", payload.durationMs ?: 0L)
            }
            is BridgeEventPayload.Ended -> {
                bundle.putString("reason", payload.reason)
            }
            is BridgeEventPayload.PreviewEnded -> {
                bundle.putLong("sequence", payload.sequence)
                bundle.putString("playSessionId", payload.playSessionId)
                bundle.putString("contentId", payload.contentId)
                bundle.putString("grantId", payload.grantId)
                bundle.putLong("previewLimitMs", payload.previewLimitMs)
            }
            is BridgeEventPayload.Error -> {
                bundle.putString("code", payload.code.name)
                bundle.putString("message", payload.message)
            }
            is BridgeEventPayload.TimerUpdated -> {
                bundle.putBundle("rule", ruleBundle(payload.userStopRule))
                // Uses the same flag-plus-placeholder scheme as hasDuration, so remainingMs is
                // always present for the exact-key check.
                bundle.putBoolean("hasRemaining", payload.remainingMs != null)
                bundle.putLong("remainingMs", payload.remainingMs ?: 0L)
            }
            is BridgeEventPayload.TimerCompleted -> {
                bundle.putBundle("rule", ruleBundle(payload.userStopRule))
            }
            is BridgeEventPayload.NapState -> {
                bundle.putLong("sequence", payload.sequence)
                bundle.putBundle("napSession", napSessionBundle(payload.napSession))
            }
            else -> throw IllegalArgumentException("unsupported service event")
        }
        return bundle
    }
    /**
     * Dispatches on the event name and then requires that event's exact key set before reading.
     * Unknown names throw. Each branch returns the name paired with its decoded payload.
     */
    fun readEvent(bundle: Bundle): Pair<String, BridgeEventPayload> = (when (val event = bundle.requireString("event")) {
        "player.state" -> exact(bundle, "event", "state") {
            event to BridgeEventPayload.State(readSnapshot(bundle.requireBundle("state")))
        }
        "player.position" -> exact(bundle, "event", "positionMs", "bufferedPositionMs", "hasDuration", "durationMs") {
            val hasDuration = bundle.requireBoolean("hasDuration")
            event to BridgeEventPayload.Position(
                bundle.requireNonnegativeLong("positionMs"),
                bundle.requireNonnegativeLong("bufferedPositionMs"),
                if (hasDuration) bundle.requireLong("durationMs") else null
            )
        }
        "player.ended" -> exact(bundle, "event", "reason") {
            // The only reason accepted is "natural"; any other reason fails the require.
            event to BridgeEventPayload.Ended(bundle.requireString("reason").also { require(it == "natural") })
        }
        "player.previewEnded" -> exact(
            bundle, "event", "sequence", "playSessionId", "contentId", "grantId", "previewLimitMs"
        ) {
            event to BridgeEventPayload.PreviewEnded(
                bundle.requireNonnegativeLong("sequence"),
                bundle.requireString("playSessionId"),
                bundle.requireString("contentId"),
                bundle.requireString("grantId"),
                bundle.requirePositiveLong("previewLimitMs")
            )
        }
        "player.error" -> exact(bundle, "event", "code", "message") {
            event to BridgeEventPayload.Error(
                BridgeErrorCode.valueOf(bundle.requireString("code")),
                bundle.requireString("message")
            )
        }
        "timer.updated" -> exact(bundle, "event", "rule", "hasRemaining", "remainingMs") {
            event to BridgeEventPayload.TimerUpdated(
                readRule(bundle.requireBundle("rule")),
                if (bundle.requireBoolean("hasRemaining")) bundle.requireLong("remainingMs") else null
            )
        }
        "timer.completed" -> exact(bundle, "event", "rule") {
            event to BridgeEventPayload.TimerCompleted(readRule(bundle.requireBundle("rule")))
        }
        "nap.state" -> exact(bundle, "event", "sequence", "napSession") {
            event to BridgeEventPayload.NapState(
                bundle.requireNonnegativeLong("sequence"), readNapSession(bundle.requireBundle("napSession"))
            )
        }
        else -> throw IllegalArgumentException("event")
    })

    /**
     * Rejects null, empty and whitespace-only strings alike.
     */
    private fun Bundle.requireString(key: String) = getString(key)?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException(key)
    private fun Bundle.requireBoolean(key: String) = if (containsKey(key)) getBoolean(key) else throw IllegalArgumentException(key)
    /**
     * Only a present key with a value above zero passes; for example, 0 throws.
     */
    private fun Bundle.requirePositiveLong(key: String): Long {
        if (!containsKey(key)) throw IllegalArgumentException(key)
        val value = getLong(key)
        require(value > 0) { key }
        return value
    }
    private fun Bundle.requireNonnegativeLong(key: String): Long {
        if (!containsKey(key)) throw IllegalArgumentException(key)
        val value = getLong(key)
        require(value >= 0) { key }
        return value
    }
    /**
     * Returns null only when the key is absent; a present value of 0 or below throws instead.
     */
    private fun Bundle.optionalPositiveLong(key: String): Long? = if (!containsKey(key)) null else {
        getLong(key).also { require(it > 0) { key } }
    }
    private fun Bundle.optionalNonnegativeLong(key: String): Long? = if (!containsKey(key)) null else {
        getLong(key).also { require(it >= 0) { key } }
    }
    /**
     * getLong yields 0 for a missing key, so presence is checked inside require after reading. The
     * predicate may therefore run on that placeholder 0, but the containsKey check still fails the
     * call.
     */
    private fun Bundle.requireLong(key: String, predicate: (Long) -> Boolean = { true }) = getLong(key).also {
        require(containsKey(key) && predicate(it)) { key }
    }
    private fun Bundle.requireBundle(key: String) = getBundle(key) ?: throw IllegalArgumentException(key)

    // Requires the bundle to hold exactly the expected keys before reading it.
    private inline fun <T> exact(
        bundle: Bundle,
        vararg expected: String,
        message: String = "Failed requirement.",
        block: () -> T
    ): T {
        // The comparison ignores order and repeated names. For example, a position bundle that
        // also carries "sequence" fails, and so does one that lacks "durationMs".
        require(bundle.keySet() == expected.toSet()) { message }
        return block()
    }
}
