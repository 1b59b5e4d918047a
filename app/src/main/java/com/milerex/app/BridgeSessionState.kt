/*
 * Bridge session lifecycle: before handshake, ready, then closed.
 */
package com.milerex.app

internal enum class BridgeSessionState { UNHANDSHAKEN, READY, CLOSED }
