/*
 * Declares the check deciding whether a manual resume may proceed.
 */
package com.milerex.app.playback

internal interface PlaybackManualResumeAuthority { fun allowManualResume(): Boolean }
