/*
 * Immutable bundle of player state, with positions and durations in milliseconds and several
 * optional session fields.
 */
package com.milerex.bridge

/**
 * Fields after mandatoryPreview can be omitted: volume defaults to 1.0f, sequence and
 * actualPlayedMs default to zero, and the others default to null.
 */
data class ContractPlayerSnapshot(
    val state: String,
    val positionMs: Long,
    val durationMs: Long?,
    val bufferedPositionMs: Long,
    val loop: Boolean,
    val userStopRule: UserStopRule,
    val mandatoryPreview: MandatoryPreview?,
    val contentId: String? = null,
    val playbackType: PlaybackType? = null,
    val sequence: Long = 0,
    val playSessionId: String? = null,
    val actualPlayedMs: Long = 0,
    val volume: VolumeState = VolumeState(1.0f),
    val napSession: NapSessionSummary? = null,
    val lastErrorCode: BridgeErrorCode? = null,
)
