/*
 * Preview grant with a time limit and a fade-out, both in milliseconds; the fade-out defaults to
 * 5000 ms.
 */
package com.milerex.bridge

data class MandatoryPreview(val grantId: String, val limitMs: Long, val fadeOutMs: Long = 5_000L)
