package com.milerex.h5pkg

/** Observable health of one version. */
data class VersionHealth(
    val ready: Boolean,
    val failed: Boolean,
    val launchAttempts: Int,
)
