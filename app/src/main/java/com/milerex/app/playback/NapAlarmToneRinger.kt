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
        // Raw ToneGenerator tone types.
        val tone = when (alarmSoundId) {
            "alarm_1" -> 93
            "alarm_2" -> 53
            "alarm_3" -> 97
            else -> return
        }
        runCatching {
            val generator = ToneGenerator(AudioManager.STREAM_ALARM, 100)
            generator.startTone(tone, ALARM_DURATION_MS)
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
