/*
 * Preview playback authorization, giving a play-time limit and a fade-out length, both in
 * milliseconds.
 */
package com.milerex.bridge

data class PreviewAuthorization(
  val limitMs: Long,
  val fadeOutMs: Long,
) : PlaybackAuthorization
