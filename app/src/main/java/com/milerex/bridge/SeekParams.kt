/*
 * Request params carrying the target seek position in milliseconds.
 */
package com.milerex.bridge

data class SeekParams(
  val positionMs: Long,
) : RequestParams
