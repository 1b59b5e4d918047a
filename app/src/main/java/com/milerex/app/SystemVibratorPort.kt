package com.milerex.app

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Production [VibratorPort] backed by the platform haptic engine. Every call is guarded so
 * that a device without haptics (or a transiently unavailable vibrator service) degrades to a
 * silent no-op instead of crashing the app.
 */
class SystemVibratorPort(context: Context) : VibratorPort {
    /**
     * If looking up the service throws, vibrator stays null and every member becomes a no-op.
     */
    private val vibrator: Vibrator? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }.getOrNull()

    override val hasVibrator: Boolean get() = vibrator?.hasVibrator() == true

    override val hasAmplitudeControl: Boolean
        get() = vibrator?.hasAmplitudeControl() == true

    override fun vibrateWaveform(timings: LongArray, amplitudes: IntArray?, repeat: Int) {
        // The repeat check runs before the null-vibrator return, so any repeat other than -1
        // throws even on devices without haptics.
        require(repeat == -1) { "haptics must never repeat" }
        val vib = vibrator ?: return
        // Null amplitudes selects the overload that uses the default strength.
        val effect = if (amplitudes != null) {
            VibrationEffect.createWaveform(timings, amplitudes, repeat)
        } else {
            VibrationEffect.createWaveform(timings, repeat)
        }
        runCatching { vib.vibrate(effect) }
    }

    override fun cancel() {
        runCatching { vibrator?.cancel() }
    }
}
