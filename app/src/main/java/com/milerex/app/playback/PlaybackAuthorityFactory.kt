/*
 * Single-method factory whose connect returns a future yielding a PlaybackAuthority.
 */
package com.milerex.app.playback

import java.util.concurrent.CompletableFuture

internal fun interface PlaybackAuthorityFactory {
    fun connect(): CompletableFuture<PlaybackAuthority>
}
