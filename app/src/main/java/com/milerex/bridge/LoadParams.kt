/*
 * Request parameters for loading one media item; only artworkUrl may be null, and startPositionMs
 * is in milliseconds.
 */
package com.milerex.bridge

data class LoadParams(
    val contentId: String,
    val url: String,
    val title: String,
    val artworkUrl: String?,
    val loop: Boolean,
    val startPositionMs: Long,
    val playbackGrant: PlaybackGrant,
    val playbackType: PlaybackType,
) : RequestParams
