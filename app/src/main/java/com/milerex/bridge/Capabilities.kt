/*
 * Flags the supported playback features and lists user stop rules, the protocol version and
 * optional haptics.
 */
package com.milerex.bridge

data class Capabilities(
    val backgroundPlayback: Boolean,
    val mediaSession: Boolean,
    val seek: Boolean,
    val userStopRules: List<String>,
    val protocolVersion: String,
    val haptics: HapticsCapability? = null,
)
