/*
 * Filters media session commands. COMMAND_PLAY_PAUSE is refused with an invalid-state result while
 * the authority disallows manual resume. Otherwise it runs the pause callback, whether the toggle
 * would play or pause, and every other command succeeds.
 */
package com.milerex.app.playback

import androidx.media3.common.Player
import androidx.media3.session.SessionResult

internal class PlaybackPlayerCommandGate(
    private val runtime: PlaybackManualResumeAuthority,
    private val onPauseRequested: () -> Unit = {},
) {
    fun request(playerCommand: Int): Int {
        if (playerCommand == Player.COMMAND_PLAY_PAUSE && !runtime.allowManualResume()) {
            return SessionResult.RESULT_ERROR_INVALID_STATE
        }
        if (playerCommand == Player.COMMAND_PLAY_PAUSE) {
            onPauseRequested()
        }
        return SessionResult.RESULT_SUCCESS
    }
}
