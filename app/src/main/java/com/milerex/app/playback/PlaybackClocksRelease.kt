/*
 * Builds release PlaybackClocks from a Handler-backed scheduler, elapsed-realtime monotonic time
 * and system wall time; the debug binding hooks accept their callbacks and do nothing.
 */
package com.milerex.app.playback

import android.os.Handler
import android.os.SystemClock

internal fun createPlaybackClocks(handler: Handler): PlaybackClocks =
    PlaybackClocks(
        object : PlaybackClockDelegate {
            override val scheduler: HandlerPlaybackRuntimeScheduler =
                HandlerPlaybackRuntimeScheduler(handler)

            // Unlike wall time, this counts through deep sleep and ignores clock changes.
            override fun monotonicNowMs(): Long = SystemClock.elapsedRealtime()

            override fun wallNowMs(): Long = System.currentTimeMillis()
        },
    )

internal fun bindPlaybackDebugReset(reset: () -> Unit) = Unit

internal fun bindPlaybackDebugVolumeReader(reader: () -> Float) = Unit
