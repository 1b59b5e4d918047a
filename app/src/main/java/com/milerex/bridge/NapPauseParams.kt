/*
 * Request parameters carrying one pauseLinkedPlayback flag.
 */
package com.milerex.bridge

data class NapPauseParams(val pauseLinkedPlayback: Boolean) : RequestParams
