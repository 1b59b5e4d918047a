/*
 * Exposes the part of a Media3 player that PlaybackRuntime reads and drives, so the runtime can
 * work against any implementation; positions and durations are in milliseconds.
 */
package com.milerex.app.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

interface PlaybackRuntimePlayer {
    val currentPosition: Long
    val bufferedPosition: Long
    val duration: Long
    val isPlaying: Boolean
    var repeatMode: Int
    var volume: Float
    fun addListener(listener: Player.Listener)
    fun removeListener(listener: Player.Listener)
    fun setMediaItem(item: MediaItem, startPositionMs: Long)
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun clearMediaItems()
    fun seekTo(positionMs: Long)
}
