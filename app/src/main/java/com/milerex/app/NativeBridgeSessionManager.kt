package com.milerex.app

/** Owns at most one live session; a newer session supersedes the older one. */
internal class NativeBridgeSessionManager {
    private var active: NativeBridgeSession? = null

    fun replace(session: NativeBridgeSession) {
        // The superseded session is closed before the new one is stored.
        active?.close()
        active = session
    }

    fun disconnect() {
        active?.disconnect()
        active = null
    }

    fun lifecycle(state: String) = active?.lifecycle(state)

    /**
     * Compares references, not equals, to pick out the current session.
     */
    fun isActive(session: NativeBridgeSession): Boolean = active === session

    fun close() {
        active?.close()
        active = null
    }
}
