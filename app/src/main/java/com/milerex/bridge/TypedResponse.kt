/*
 * Wraps a typed result with the request id, method and version.
 */
package com.milerex.bridge

data class TypedResponse<T>(
    val version: String,
    val requestId: String,
    val method: String,
    val result: T,
)
