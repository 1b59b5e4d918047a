/*
 * Exposes the build's version name and the bridge protocol version from one place.
 */
package com.milerex.app

import com.milerex.bridge.BRIDGE_PROTOCOL_VERSION

object HostVersionInfo {
    val appVersion = BuildConfig.VERSION_NAME
    val bridgeProtocolVersion = BRIDGE_PROTOCOL_VERSION
}
