/*
 * Carries one named bridge event with version, timestamp and typed payload.
 */
package com.milerex.bridge

data class TypedBridgeEvent(
    val version: String,
    val event: String,
    val timestampMs: Long,
    val payload: BridgeEventPayload,
)
