/*
 * Result of encoding an event: the JSON string on success, otherwise an error code.
 */
package com.milerex.bridge

sealed interface EventEncodeResult {
    data class Success(val json: String) : EventEncodeResult
    data class Failure(val code: BridgeErrorCode) : EventEncodeResult
}
