/*
 * Error reply holding the request's version, id and method, an error code, a message, and details
 * that default to an empty map.
 */
package com.milerex.bridge

data class ErrorResponse(
    val version: String,
    val requestId: String,
    val method: String,
    val code: BridgeErrorCode,
    val message: String,
    val details: Map<String, Any?> = emptyMap(),
)
