/*
 * Callback that receives each playback event by name with its bridge payload.
 */
package com.milerex.app

import com.milerex.bridge.BridgeEventPayload

fun interface PlaybackEventListener {
    fun onPlaybackEvent(event: String, payload: BridgeEventPayload)
}
