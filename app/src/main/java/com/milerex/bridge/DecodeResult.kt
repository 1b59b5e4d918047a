/*
 * Result of decoding a request: either the decoded BridgeRequest or an error code with a message.
 */
package com.milerex.bridge

sealed interface DecodeResult {
    data class Success(val request: BridgeRequest) : DecodeResult
    /**
     * When no message is given, it falls back to the code's name.
     */
    data class Failure(val code: BridgeErrorCode, val message: String = code.name) : DecodeResult
}
