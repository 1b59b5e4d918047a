/*
 * Declares a playback source contract: connection state, player snapshots, custom session commands
 * answered by futures, and listener callbacks for projection changes and rich events.
 */
package com.milerex.app.playback

import android.os.Bundle
import androidx.media3.session.SessionResult
import com.milerex.bridge.BridgeEventPayload
import com.milerex.bridge.ContractPlayerSnapshot
import java.util.concurrent.CompletableFuture

internal interface PlaybackAuthority {
    fun isConnected(): Boolean

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    fun snapshot(): ContractPlayerSnapshot

    fun sendCustomCommand(action: String, args: Bundle): CompletableFuture<SessionResult>

    fun release()

    interface Listener {
        fun onProjectionChanged()

        // Defaults to doing nothing, so a listener only has to implement onProjectionChanged.
        fun onRichEvent(event: String, payload: BridgeEventPayload) = Unit
    }
}
