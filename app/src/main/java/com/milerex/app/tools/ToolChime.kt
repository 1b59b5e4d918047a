/*
 * Synthesizes a two-note chime as 16-bit PCM samples at 16 kHz, with samples() mixing two
 * overlapping calls to note() into one buffer.
 */
package com.milerex.app.tools

import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceIn

internal object ToolChime {
    const val SAMPLE_RATE = 16_000

    fun samples(): ShortArray {
        // 3.6 seconds of audio at SAMPLE_RATE
        val data = ShortArray(57_600)
        for (index in data.indices) {
            val t = index.toDouble() / SAMPLE_RATE
            // The second note starts at 0.72 s and overlaps the first until 1.65 s; after 2.37 s
            // the rest of the buffer is silence.
            val value = note(t, 0.0, 523.25) + note(t, 0.72, 659.25)
            data[index] = (value * 7_000).roundToInt().coerceIn(-32_767, 32_767).toShort()
        }
        return data
    }

    private fun note(t: Double, start: Double, frequency: Double): Double {
        val local = t - start
        // Each note fades in over 25 ms, decays exponentially, and fades out over its last 0.15 s.
        if (local < 0 || local > 1.65) return 0.0
        val envelope = minOf(1.0, local / 0.025) *
            exp(-2.8 * local) * minOf(1.0, (1.65 - local) / 0.15)
        val tau = 2 * Math.PI
        return envelope * (sin(tau * frequency * local) + 0.16 * sin(tau * frequency * 2 * local))
    }
}
