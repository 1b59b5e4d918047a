/*
 * Request parameters guarded by an expected revision, plus an optional enabled flag.
 */
package com.milerex.bridge

data class AlarmActionParams(
    val expectedRevision: Long,
    val enabled: Boolean? = null,
) : RequestParams
