/*
 * Fallback tool port whose every execute call returns an already completed future holding an
 * unsupported-operation failure, whatever the request.
 */
package com.milerex.app

import com.milerex.bridge.BridgeErrorCode
import com.milerex.bridge.BridgeRequest
import java.util.concurrent.CompletableFuture

/**
 * Only execute is overridden, so subscribe keeps the interface's default no-op subscription.
 */
object UnavailableToolCommandPort : ToolCommandPort {
    override fun execute(request: BridgeRequest): CompletableFuture<PlaybackCommandResult> =
        CompletableFuture.completedFuture(
            PlaybackCommandResult.Failure(
                BridgeErrorCode.UNSUPPORTED_OPERATION,
                "Native tools are unavailable.",
            ),
        )
}
