/*
 * Bridges a connected MediaController to authority listeners. One player listener, added at
 * construction, turns every batch of player changes into a projection change for each listener.
 * Each added listener is also attached to the relay for service events. Custom commands are
 * forwarded, and their results are handed back as CompletableFutures completed on the executor.
 * release detaches every listener from the relay before the controller is released.
 */
package com.milerex.app.playback

import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.milerex.bridge.ContractPlayerSnapshot
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

/**
 * The [PlaybackAuthority] over a connected media3 [MediaController]: player changes reach the
 * listeners as projection changes, the service's events (through [relay]) as rich events.
 */
internal class MediaControllerPlaybackAuthority(
    private val controller: MediaController,
    private val executor: Executor,
    private val relay: SessionEventRelay,
) : PlaybackAuthority {
    /**
     * Copy-on-write, so player callbacks can iterate while listeners are added or removed.
     */
    private val listeners = CopyOnWriteArraySet<PlaybackAuthority.Listener>()
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Only the fact that something changed is passed on; the event set itself is dropped.
            listeners.forEach { it.onProjectionChanged() }
        }
    }

    init {
        controller.addListener(playerListener)
    }

    override fun isConnected(): Boolean = controller.isConnected

    override fun addListener(listener: PlaybackAuthority.Listener) {
        listeners += listener
        relay.attach(listener)
    }

    override fun removeListener(listener: PlaybackAuthority.Listener) {
        listeners -= listener
        relay.detach(listener)
    }

    override fun snapshot(): ContractPlayerSnapshot = controllerSnapshot(controller)

    override fun sendCustomCommand(action: String, args: Bundle): CompletableFuture<SessionResult> {
        val future = CompletableFuture<SessionResult>()
        // The command carries empty extras, and args travel as the call's separate arguments.
        val pending = controller.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
        pending.addListener({
            // The pending result is already done here, so get does not block; a failure completes
            // the returned future exceptionally.
            runCatching { pending.get() }.onSuccess(future::complete).onFailure(future::completeExceptionally)
        }, executor)
        return future
    }

    override fun release() {
        // Detaching from the relay has to come before clear, which empties the set being iterated.
        listeners.forEach(relay::detach)
        listeners.clear()
        // The player listener is removed before release, so no projection change fires during
        // teardown.
        controller.removeListener(playerListener)
        controller.release()
    }
}
