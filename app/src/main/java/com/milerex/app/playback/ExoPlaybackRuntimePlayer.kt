/*
 * Forwards every property and call straight to the wrapped ExoPlayer, except that setting a media
 * item pauses first. Callers load media with setMediaItem, then prepare, then play.
 */
package com.milerex.app.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** The [PlaybackRuntimePlayer] over the service's [ExoPlayer]. */
internal class ExoPlaybackRuntimePlayer(private val player: ExoPlayer) : PlaybackRuntimePlayer {
    override val currentPosition: Long get() = player.currentPosition
    override val bufferedPosition: Long get() = player.bufferedPosition
    /**
     * ExoPlayer reports C.TIME_UNSET here while the duration is still unknown.
     */
    override val duration: Long get() = player.duration
    override val isPlaying: Boolean get() = player.isPlaying
    override var repeatMode: Int
        get() = player.repeatMode
        set(value) { player.repeatMode = value }
    /**
     * ExoPlayer volume runs from 0 (silent) to 1 (full).
     */
    override var volume: Float
        get() = player.volume
        set(value) { player.volume = value }

    override fun addListener(listener: Player.Listener) = player.addListener(listener)
    override fun removeListener(listener: Player.Listener) = player.removeListener(listener)
    override fun setMediaItem(item: MediaItem, startPositionMs: Long) {
        // ExoPlayer keeps playWhenReady across items; a new item waits for the page's play.
        player.pause()
        // Replaces the whole playlist, and playback starts only after prepare and an explicit
        // play.
        player.setMediaItem(item, startPositionMs)
    }
    override fun prepare() = player.prepare()
    override fun play() = player.play()
    override fun pause() = player.pause()
    /**
     * Stops playback and loading but keeps the items; clearMediaItems is what removes them.
     */
    override fun stop() = player.stop()
    override fun clearMediaItems() = player.clearMediaItems()
    override fun seekTo(positionMs: Long) = player.seekTo(positionMs)
}
