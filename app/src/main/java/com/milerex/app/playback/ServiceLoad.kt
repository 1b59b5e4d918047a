package com.milerex.app.playback

import com.milerex.bridge.PlaybackType

/**
 * What the media service needs to load and play a piece. [grantId] identifies the preview trial;
 * a null [previewLimitMs] means full access.
 */
data class ServiceLoad(
    val contentId: String,
    val url: String,
    val title: String,
    val artworkUrl: String?,
    val loop: Boolean,
    val startPositionMs: Long,
    val grantId: String,
    /** Null = full access (no trial). */
    val previewLimitMs: Long?,
    val fadeOutMs: Long?,
    /** Runtime playback identity. */
    val playbackType: PlaybackType = PlaybackType.Content,
)
