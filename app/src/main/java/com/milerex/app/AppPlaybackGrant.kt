/*
 * Playback grant by id: full, or a preview capped at limitMs that fades out over fadeOutMs
 * (default 5000).
 */
package com.milerex.app

internal sealed interface AppPlaybackGrant {
    val id: String
    data class Full(override val id: String) : AppPlaybackGrant
    data class Preview(
        override val id: String,
        val limitMs: Long,
        val fadeOutMs: Long = 5_000
    ) : AppPlaybackGrant
}
