@file:JvmName("NativeBridgeSessionKt")

package com.milerex.app

import com.milerex.bridge.BRIDGE_PROTOCOL_VERSION
import com.milerex.bridge.Capabilities

val UNAVAILABLE_CAPABILITIES = Capabilities(
    seek = false,
    backgroundPlayback = false,
    mediaSession = false,
    userStopRules = listOf("none", "after", "at"),
    protocolVersion = BRIDGE_PROTOCOL_VERSION,
)

val READY_CAPABILITIES = Capabilities(
    seek = true,
    backgroundPlayback = true,
    mediaSession = true,
    userStopRules = listOf("none", "after", "at"),
    protocolVersion = BRIDGE_PROTOCOL_VERSION,
)
