/*
 * Shared protocol version and nap duration limits: five to 120 minutes, in one-minute steps.
 */
package com.milerex.bridge

const val BRIDGE_PROTOCOL_VERSION = "0.1"
const val NAP_MIN_DURATION_MS = 5 * 60 * 1_000L
const val NAP_MAX_DURATION_MS = 120 * 60 * 1_000L
const val NAP_DURATION_STEP_MS = 60 * 1_000L
