package com.milerex.app

import com.milerex.bridge.BRIDGE_PROTOCOL_VERSION

object HostVersionInfo {
    val appVersion = "0.1.0"
    val bridgeProtocolVersion = BRIDGE_PROTOCOL_VERSION
}
