package com.milerex.app

/**
 * Timings and amplitudes of a haptic waveform, plus fallback timings.
 */
internal class Waveform(
    val timings: LongArray,
    val amplitudes: IntArray,
    val fallback: LongArray,
)
