package com.milerex.bridge

/** A playback authorization; the preview variant is the only one. */
sealed interface PlaybackAuthorization
