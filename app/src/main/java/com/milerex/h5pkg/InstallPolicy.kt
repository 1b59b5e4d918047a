package com.milerex.h5pkg

/** Runtime policy for an install. */
data class InstallPolicy(
    val appVersion: String,
    val bridgeProtocolVersion: String,
    val rolloutBucket: Int,
    val installedSequence: Long
)
