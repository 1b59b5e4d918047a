/*
 * Holds a PlaybackCommands instance, exposed through the public commands property.
 */
package com.milerex.app

internal class ActivityPlaybackBoundary(val commands: PlaybackCommands)
