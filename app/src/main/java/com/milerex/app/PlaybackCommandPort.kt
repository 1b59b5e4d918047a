package com.milerex.app

import com.milerex.bridge.BridgeRequest
import com.milerex.bridge.Capabilities
import com.milerex.bridge.ContractPlayerSnapshot
import java.util.concurrent.CompletableFuture

/**
 * Activity-independent native command seam for playback. Without a media session the
 * capabilities are the unavailable ones and subscribing delivers no events.
 */
interface PlaybackCommandPort {
    fun capabilities(): Capabilities = UNAVAILABLE_CAPABILITIES

    fun execute(request: BridgeRequest): CompletableFuture<PlaybackCommandResult>

    fun snapshot(): ContractPlayerSnapshot

    fun subscribe(listener: PlaybackEventListener): PlaybackEventSubscription =
        PlaybackEventSubscription {}
}
