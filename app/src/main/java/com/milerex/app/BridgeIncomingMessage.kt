/*
 * Incoming bridge message: its kind, optional text, and number of transferred ports.
 */
package com.milerex.app

internal data class BridgeIncomingMessage(
    val kind: BridgeMessageKind,
    val text: String? = null,
    val transferredPortCount: Int = 0
)
