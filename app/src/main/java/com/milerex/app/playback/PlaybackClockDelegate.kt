/*
 * Exposes a scheduler together with separate monotonic and wall-clock millisecond readings.
 */
package com.milerex.app.playback

internal interface PlaybackClockDelegate {
    val scheduler: PlaybackRuntimeScheduler

    fun monotonicNowMs(): Long

    fun wallNowMs(): Long
}
