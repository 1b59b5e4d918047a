@file:JvmName("NativeBridgeSessionKt")

package com.milerex.app

import com.milerex.bridge.Capabilities

val UNAVAILABLE_CAPABILITIES = Capabilities(
    tts = false,
    backgroundAudio = false,
    mediaSession = false,
    supportedStopRules = listOf("none", "after", "at"),
    maxProtocolVersion = "0.1",
)

val READY_CAPABILITIES = Capabilities(
    tts = true,
    backgroundAudio = true,
    mediaSession = true,
    supportedStopRules = listOf("none", "after", "at"),
    maxProtocolVersion = "0.1",
)
