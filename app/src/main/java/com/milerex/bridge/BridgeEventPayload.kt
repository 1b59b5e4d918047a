/*
 * Sealed set of event payload types, one data class per event kind, so a when over
 * BridgeEventPayload can be exhaustive.
 */
package com.milerex.bridge

sealed interface BridgeEventPayload {
    data class Ready(val capabilities: Capabilities) : BridgeEventPayload
    data class State(val snapshot: ContractPlayerSnapshot) : BridgeEventPayload
    /**
     * A nullable durationMs lets a position be reported without a duration.
     */
    data class Position(
        val positionMs: Long,
        val bufferedPositionMs: Long,
        val durationMs: Long?,
    ) : BridgeEventPayload

    data class Ended(val reason: String) : BridgeEventPayload
    /**
     * Because details defaults to an empty map, callers may omit it.
     */
    data class Error(
        val code: BridgeErrorCode,
        val message: String,
        val details: Map<String, Any?> = emptyMap(),
    ) : BridgeEventPayload

    data class Lifecycle(val state: String) : BridgeEventPayload
    data class TimerUpdated(
        val userStopRule: UserStopRule,
        val remainingMs: Long?,
    ) : BridgeEventPayload
    data class TimerCompleted(val userStopRule: UserStopRule) : BridgeEventPayload
    /**
     * napSession is nullable, so a state event can carry a sequence with no session.
     */
    data class NapState(
        val sequence: Long,
        val napSession: NapSessionSummary?,
    ) : BridgeEventPayload

    /**
     * playSessionId may be null, while contentId and grantId are always required.
     */
    data class PreviewEnded(
        val sequence: Long,
        val playSessionId: String?,
        val contentId: String,
        val grantId: String,
        val previewLimitMs: Long,
    ) : BridgeEventPayload
}
