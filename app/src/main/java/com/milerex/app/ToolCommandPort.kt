package com.milerex.app

import com.milerex.bridge.BridgeRequest
import java.util.concurrent.CompletableFuture

/**
 * Activity-independent native command seam for tool operations. Subscribing is
 * a no-op unless an implementation provides events.
 */
fun interface ToolCommandPort {
    fun execute(request: BridgeRequest): CompletableFuture<PlaybackCommandResult>

    /**
     * The returned subscription wraps an empty action, so by default listeners never receive
     * events.
     */
    fun subscribe(listener: PlaybackEventListener): PlaybackEventSubscription =
        PlaybackEventSubscription {}
}
