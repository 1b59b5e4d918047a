/*
 * Request parameters naming a session, its expected revision and an optional action.
 */
package com.milerex.bridge

data class FocusActionParams(
    val sessionId: String,
    val expectedRevision: Long,
    val action: String? = null,
) : RequestParams
