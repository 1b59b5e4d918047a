/*
 * Request parameters carrying the version strings a caller offers when starting a handshake.
 */
package com.milerex.bridge

data class HandshakeParams(val supportedVersions: List<String>) : RequestParams
