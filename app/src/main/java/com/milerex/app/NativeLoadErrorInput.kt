/*
 * Raw fields of one load error, which buildEvent clips and bounds into a JSON event.
 */
package com.milerex.app

data class NativeLoadErrorInput(
    val sessionId: String,
    val appVersion: String,
    val webVersion: String,
    val message: String,
    val occurredAt: String,
    val dp: Int,
    val dpr: Double,
    val userAgent: String,
    val extra: Map<String, String> = emptyMap(),
)
