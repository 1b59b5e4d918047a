/*
 * Plays a four-second synthesized tone on the alarm stream for a known sound id; any other id
 * plays nothing.
 */
package com.milerex.app.playback

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Synthesized in-app nap alarm with no bundled audio asset.
 */
internal class NapAlarmToneRinger {
    fun ring(alarmSoundId: String) {
        // ToneGenerator tone types.
        val tone = when (alarmSoundId) {
            "alarm_1" -> ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
            "alarm_2" -> ToneGenerator.TONE_CDMA_HIGH_L
            "alarm_3" -> ToneGenerator.TONE_CDMA_ABBR_ALERT
            else -> return
        }
        // Failures while creating or starting the generator are swallowed, so ringing never
        // throws.
        runCatching {
            val generator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            generator.startTone(tone, ALARM_DURATION_MS)
            // Release is posted to the main looper at 4000 + 500 = 4500 ms, after the tone has
            // ended.
            Handler(Looper.getMainLooper()).postDelayed(
                { runCatching { generator.release() } },
                (ALARM_DURATION_MS + 500).toLong(),
            )
        }
    }

    private companion object {
        const val ALARM_DURATION_MS = 4_000
    }
}
