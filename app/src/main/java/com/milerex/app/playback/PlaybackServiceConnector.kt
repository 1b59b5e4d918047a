package com.milerex.app.playback

import androidx.media3.common.Player
import com.milerex.bridge.ContractPlayerSnapshot
import com.milerex.bridge.PlaybackType
import com.milerex.bridge.UserStopRule

internal val AUTHORITATIVE_TERMINAL_STATES = setOf("preview_ended", "timer_stopped")

internal fun controllerSnapshot(player: Player): ContractPlayerSnapshot {
    val rawDuration = player.duration
    val contentId = player.currentMediaItem?.mediaId?.takeIf { it.isNotEmpty() }
    return ContractPlayerSnapshot(
        playback = when {
            player.playerError != null -> "error"
            player.playbackState == Player.STATE_BUFFERING -> "buffering"
            player.playbackState == Player.STATE_ENDED -> "completed"
            player.isPlaying -> "playing"
            // Media3 暂停后状态仍为 READY，此时视为用户暂停。
            player.playbackState == Player.STATE_READY -> "user_paused"
            else -> "idle"
        },
        positionMs = player.currentPosition.coerceAtLeast(0),
        durationMs = rawDuration.takeIf { it != androidx.media3.common.C.TIME_UNSET && it >= 0 },
        bufferedMs = player.bufferedPosition.coerceAtLeast(0),
        looping = player.repeatMode == Player.REPEAT_MODE_ONE,
        userStopRule = UserStopRule.None,
        null,
        contentId = contentId,
        currentPlaybackType = contentId?.let {
            when (player.currentMediaItem?.mediaMetadata?.extras?.getString("meditation.playbackType")) {
                "scene" -> PlaybackType.Scene
                else -> PlaybackType.Content
            }
        },
    )
}
