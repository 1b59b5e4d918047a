/*
 * Handshake outcome holding one chosen version string plus the reported capabilities.
 */
package com.milerex.bridge

data class HandshakeResult(val selectedVersion: String, val capabilities: Capabilities)
