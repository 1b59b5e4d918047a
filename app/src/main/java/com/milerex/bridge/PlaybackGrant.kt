package com.milerex.bridge

/** A playback grant: its id and the authorization it carries. */
data class PlaybackGrant(
  val id: String,
  val authorization: PlaybackAuthorization,
)
