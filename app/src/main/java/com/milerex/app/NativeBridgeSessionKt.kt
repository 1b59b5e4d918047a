@file:JvmName("NativeBridgeSessionKt")

package com.milerex.app

import com.milerex.bridge.Capabilities

val UNAVAILABLE_CAPABILITIES = Capabilities(
    seek = false,
    backgroundPlayback = false,
    mediaSession = false,
    userStopRules = listOf("none", "after", "at"),
    protocolVersion = "0.1",
)

val READY_CAPABILITIES = Capabilities(
    seek = true,
    backgroundPlayback = true,
    mediaSession = true,
    userStopRules = listOf("none", "after", "at"),
    protocolVersion = "0.1",
)
