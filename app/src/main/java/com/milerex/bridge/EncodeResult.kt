/*
 * Result of encoding: Success carries nothing, and Failure carries only an error code.
 */
package com.milerex.bridge

sealed interface EncodeResult {
    data object Success : EncodeResult
    data class Failure(val code: BridgeErrorCode) : EncodeResult
}
