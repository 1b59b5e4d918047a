/*
 * Holds one bridge call: version, request id, method name, and params that default to EmptyParams.
 */
package com.milerex.bridge

data class BridgeRequest(
    val version: String,
    val requestId: String,
    val method: String,
    val params: RequestParams = EmptyParams,
)
