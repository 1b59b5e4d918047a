package com.milerex.app

object HostVersionInfo {
    val appVersion = "0.1.0"
    val bridgeProtocolVersion = "0.1"
}
