package com.milerex.app.playback

import com.milerex.bridge.VolumeAttenuation
import com.milerex.bridge.VolumeState

/**
 * The single owner of player loudness. Every level — listener intensity, the timer fade tail, the
 * preview tail, a system duck, a nap-alarm mute — is a separate reversible attenuation layer. The
 * effective level is the MINIMUM: an attenuation can lower it, a later one can never raise it past
 * another, and clearing one re-applies the remaining minimum rather than snapping to the
 * unattenuated baseline.
 */
class VolumeArbitrator(
    private val applyVolume: (Float) -> Unit,
) {
    private var intensity = 1f
    private var timerFade: Float? = null
    private var previewFade: Float? = null
    private var systemDuck: Float? = null
    private var napAlarm: Float? = null

    fun setIntensity(level: Float) {
        intensity = level.coerceIn(0f, 1f)
        apply()
    }

    fun setTimerFade(level: Float?) {
        timerFade = level?.coerceIn(0f, 1f)
        apply()
    }

    fun setPreviewFade(level: Float?) {
        previewFade = level?.coerceIn(0f, 1f)
        apply()
    }

    fun setSystemDuck(level: Float?) {
        systemDuck = level?.coerceIn(0f, 1f)
        apply()
    }

    fun setNapAlarmMute(active: Boolean) {
        napAlarm = if (active) 0f else null
        apply()
    }

    /**
     * A new playback item was committed: the timer fade belongs to the old item and is cleared. The
     * preview fade is kept when [retainPreviewFade] is set, so a truncated preview cannot come back
     * at full volume through the next item.
     */
    fun onLoad(retainPreviewFade: Boolean) {
        timerFade = null
        if (!retainPreviewFade) previewFade = null
        apply()
    }

    /** Clear all attenuations and return to unattenuated intensity. */
    fun reset() {
        intensity = 1f
        timerFade = null
        previewFade = null
        systemDuck = null
        napAlarm = null
        apply()
    }

    /** The effective level: the minimum across all active layers. */
    fun level(): Float = listOfNotNull(intensity, timerFade, previewFade, systemDuck, napAlarm).min()

    /** The operational attenuation snapshot for the bridge. */
    fun state(): VolumeState {
        val level = level()
        val layers = buildList {
            if (intensity < 1f) add(VolumeAttenuation.IntensityLevel)
            if (timerFade != null) add(VolumeAttenuation.TimerFade)
            if (previewFade != null) add(VolumeAttenuation.PreviewFade)
            if (systemDuck != null) add(VolumeAttenuation.SystemDuck)
            if (napAlarm != null) add(VolumeAttenuation.NapAlarm)
        }
        return VolumeState(level = level, activeAttenuations = layers)
    }

    private fun apply() = applyVolume(level())
}
