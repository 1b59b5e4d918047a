/*
 * Plays a short predefined vibration pattern for each semantic haptic event through a
 * VibratorPort, gated by three flags: enabled, foreground and a one-way released. perform looks up
 * the semantic's waveform and sends either its amplitude steps or its timings-only fallback,
 * depending on what the port reports. Disabling, moving to the background or releasing each cancel
 * any vibration already running.
 */
package com.milerex.app

import com.milerex.bridge.HapticSemantic
import com.milerex.bridge.HapticsCapability

class HapticsController(
    private val vibrator: VibratorPort,
    private var enabled: Boolean = true,
) {
    private var released = false
    private var foreground = true

    /**
     * supported turns false once released, while amplitudeControl ignores released and reflects
     * only the hardware.
     */
    fun getCapability(): HapticsCapability = HapticsCapability(
        supported = !released && vibrator.hasVibrator,
        amplitudeControl = vibrator.hasVibrator && vibrator.hasAmplitudeControl,
    )

    fun perform(semantic: HapticSemantic): Boolean {
        // Every gate is checked before the hardware query, so a released, disabled or backgrounded
        // controller returns false without touching the port.
        if (released || !enabled || !foreground) return false
        if (!vibrator.hasVibrator) return false
        // getValue throws NoSuchElementException for a semantic with no entry in WAVEFORMS.
        val waveform = WAVEFORMS.getValue(semantic)
        if (vibrator.hasAmplitudeControl) {
            // The arrays are copied so the port can never alter the shared patterns in the
            // companion map.
            vibrator.vibrateWaveform(
                timings = waveform.timings.copyOf(),
                amplitudes = waveform.amplitudes.copyOf(),
                repeat = NO_REPEAT,
            )
        } else {
            // With amplitudes null, only the fallback timings shape the pattern.
            vibrator.vibrateWaveform(
                timings = waveform.fallback.copyOf(),
                amplitudes = null,
                repeat = NO_REPEAT,
            )
        }
        return true
    }

    fun cancel() {
        vibrator.cancel()
    }

    fun setEnabled(value: Boolean) {
        // Repeated calls with the same value do nothing, so cancel fires only on a true-to-false
        // change.
        if (enabled == value) return
        enabled = value
        if (!value) cancel()
    }

    fun onLifecycle(state: String) {
        // Any state string other than "foreground" counts as background.
        val nextForeground = state == "foreground"
        if (foreground == nextForeground) return
        foreground = nextForeground
        if (!nextForeground) cancel()
    }

    fun release() {
        // Release is permanent because nothing clears released, and a second call does not cancel
        // again.
        if (released) return
        released = true
        cancel()
    }

    companion object {
        const val MAX_TOTAL_DURATION_MS = 500L
        private const val NO_REPEAT = -1
        /**
         * Amplitude timings and fallback timings can differ in length and total; for example,
         * SUCCESS sums 0+50+100+50 = 200 ms with amplitudes but 0+50+200+50 = 300 ms as fallback.
         */
        private val WAVEFORMS: Map<HapticSemantic, Waveform> = mapOf(
            HapticSemantic.LIGHT to Waveform(longArrayOf(0, 15), intArrayOf(0, 120), longArrayOf(0, 15)),
            HapticSemantic.MEDIUM to Waveform(longArrayOf(0, 20, 10, 5), intArrayOf(0, 180, 100, 60), longArrayOf(0, 25)),
            HapticSemantic.HEAVY to Waveform(longArrayOf(0, 30), intArrayOf(0, 255), longArrayOf(0, 40)),
            HapticSemantic.SOFT to Waveform(longArrayOf(0, 25), intArrayOf(0, 150), longArrayOf(0, 25)),
            HapticSemantic.RIGID to Waveform(longArrayOf(0, 10, 5, 10), intArrayOf(0, 200, 80, 200), longArrayOf(0, 10, 5, 10)),
            HapticSemantic.SELECTION to Waveform(longArrayOf(0, 15, 10), intArrayOf(0, 180, 80), longArrayOf(0, 10)),
            HapticSemantic.SUCCESS to Waveform(longArrayOf(0, 50, 100, 50), intArrayOf(0, 150, 0, 100), longArrayOf(0, 50, 200, 50)),
            HapticSemantic.WARNING to Waveform(longArrayOf(0, 30, 30, 30), intArrayOf(0, 200, 0, 200), longArrayOf(0, 30, 100, 30)),
            HapticSemantic.ERROR to Waveform(longArrayOf(0, 100, 200, 100), intArrayOf(0, 255, 0, 180), longArrayOf(0, 100)),
            HapticSemantic.PEEK to Waveform(longArrayOf(0, 15, 10), intArrayOf(0, 180, 60), longArrayOf(0, 20)),
            HapticSemantic.POP to Waveform(longArrayOf(0, 20, 5, 10), intArrayOf(0, 220, 80, 150), longArrayOf(0, 20)),
            HapticSemantic.VIBRATION to Waveform(longArrayOf(0, 100, 50, 100), intArrayOf(0, 200, 0, 180), longArrayOf(0, 100, 200, 100)),
        )
    }
}
