package com.milerex.app

import com.milerex.bridge.BridgeErrorCode

/** Outcome of one native command; the bridge session turns it into a response. */
sealed interface PlaybackCommandResult {
    data class Success(val result: Any) : PlaybackCommandResult

    data class Failure(val code: BridgeErrorCode, val message: String) : PlaybackCommandResult

    data class NotReady(val message: String = "Native playback is not ready.") : PlaybackCommandResult
}
