/*
 * Bundles one playback load request: content, URLs, looping, start offset and grant.
 */
package com.milerex.app

internal data class LoadCommand(
    val contentId: String,
    val url: String,
    val title: String,
    val artworkUrl: String?,
    val loop: Boolean,
    val startPositionMs: Long,
    val grant: AppPlaybackGrant,
)
