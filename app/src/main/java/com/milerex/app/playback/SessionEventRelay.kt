package com.milerex.app.playback

import android.os.Bundle
import android.util.Log
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The shell side of the remote-control channel. Every event the player service sends arrives here
 * as a custom command, is decoded and delivered to registered [PlaybackAuthority.Listener]s. This
 * relay makes no decision about playback.
 */
internal class SessionEventRelay :
    MediaController.Listener {
    /**
     * Fan-out iterates over a snapshot of the set, so attach or detach from inside a listener does
     * not throw ConcurrentModificationException.
     */
    private val sinks = CopyOnWriteArraySet<PlaybackAuthority.Listener>()

    fun attach(listener: PlaybackAuthority.Listener) {
        sinks.add(listener)
    }

    fun detach(listener: PlaybackAuthority.Listener) {
        sinks.remove(listener)
    }

    override fun onCustomCommand(
        controller: MediaController,
        command: SessionCommand,
        args: Bundle,
    ): ListenableFuture<SessionResult> = Futures.immediateFuture(handle(command, args))

    /** Decode + fan out one service event. Returns the [SessionResult] code. */
    fun handle(
        command: SessionCommand,
        args: Bundle,
    ): SessionResult {
        // Any other custom action is answered with NOT_SUPPORTED, and no listener is called.
        if (command.customAction != PlaybackSessionProtocol.EVENT) {
            return SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED)
        }
        val decoded = runCatching { PlaybackSessionProtocol.readEvent(args) }
        decoded.exceptionOrNull()?.let {
            // The raw event name is logged. A decode failure returns BAD_VALUE without reaching
            // any listener.
            Log.e(TAG, "service event decode failed: ${args.getString("event")}", it)
        }
        val (event, payload) =
            decoded.getOrNull() ?: return SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE)
        sinks.forEach { it.onRichEvent(event, payload) }
        return SessionResult(SessionResult.RESULT_SUCCESS)
    }

    private companion object {
        const val TAG = "MeditationPlayback"
    }
}
