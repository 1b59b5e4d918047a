/*
 * Connects asynchronously to PlaybackService through a media session controller and hands the
 * result back as a PlaybackAuthority future. The controller's listener relay is created first and
 * shared with the authority. The returned future is completed on the main executor, either with
 * the wrapped controller or with the connection error.
 */
package com.milerex.app.playback

import android.content.ComponentName
import android.content.Context
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.util.concurrent.CompletableFuture

internal class MediaControllerAuthorityFactory(private val context: Context) : PlaybackAuthorityFactory {
    override fun connect(): CompletableFuture<PlaybackAuthority> {
        val future = CompletableFuture<PlaybackAuthority>()
        // Registered before buildAsync so it is the controller's listener from the start of the
        // connection.
        val relay = SessionEventRelay()
        val controllerFuture = MediaController.Builder(
            context,
            SessionToken(context, ComponentName(context, PlaybackService::class.java)),
        ).setListener(relay).buildAsync()
        controllerFuture.addListener({
            // The listener runs only after controllerFuture is done, so get does not block; a
            // failure from it or from the wrapper completes the future exceptionally.
            runCatching { controllerFuture.get() }
                .map { MediaControllerPlaybackAuthority(it, context.mainExecutor, relay) }
                .onSuccess(future::complete)
                .onFailure(future::completeExceptionally)
        }, context.mainExecutor)
        return future
    }
}
