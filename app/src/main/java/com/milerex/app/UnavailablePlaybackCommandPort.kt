/*
 * Implements PlaybackCommandPort with no player behind it: snapshot always reports one fixed idle
 * state, and every request finishes at once as NotReady.
 */
package com.milerex.app

import com.milerex.bridge.BridgeRequest
import com.milerex.bridge.ContractPlayerSnapshot
import com.milerex.bridge.UserStopRule
import java.util.concurrent.CompletableFuture

class UnavailablePlaybackCommandPort : PlaybackCommandPort {
    /**
     * Built once per instance and returned unchanged by snapshot, so position is zero and duration
     * unknown.
     */
    private val idle = ContractPlayerSnapshot(
        state = "idle",
        positionMs = 0L,
        durationMs = null,
        bufferedPositionMs = 0L,
        loop = false,
        userStopRule = UserStopRule.None,
        mandatoryPreview = null
    )

    override fun snapshot(): ContractPlayerSnapshot = idle

    /**
     * The future is already complete, so callers never wait on it.
     */
    override fun execute(request: BridgeRequest): CompletableFuture<PlaybackCommandResult> =
        CompletableFuture.completedFuture(PlaybackCommandResult.NotReady())
}
