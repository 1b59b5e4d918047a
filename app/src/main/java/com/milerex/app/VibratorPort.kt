package com.milerex.app

/**
 * Device haptics seam. Abstracts the platform [android.os.Vibrator] so callers do not depend
 * on the real device vibrator directly.
 */
interface VibratorPort {
    /** True when this device exposes any vibrator at all. */
    val hasVibrator: Boolean

    /** True when the vibrator supports amplitude modulation. */
    val hasAmplitudeControl: Boolean

    /**
     * Plays a one-shot waveform once. This port deliberately has no looping capability.
     * @param timings on/off segment durations in milliseconds.
     * @param amplitudes per-segment intensity (0..255), or null to let the engine use its
     *   default strength.
     * @param repeat must be -1; any other value throws [IllegalArgumentException].
     */
    fun vibrateWaveform(timings: LongArray, amplitudes: IntArray?, repeat: Int)

    /** Stops any in-flight vibration immediately. Safe with no vibrator. */
    fun cancel()
}
