package com.milerex.h5pkg

/**
 * The release manifest fields relevant to offline update safety. A remote manifest is checked by
 * [ManifestVerifier] before it is installed.
 *
 * Fields: version, releaseSequence, packagePath, packageSha256, packageSize, minAppVersion,
 * maxAppVersion, bridgeProtocolVersion, rolloutPercent, disabled, signatureAlgorithm.
 */
data class H5ReleaseManifest(
    val version: String,
    val releaseSequence: Long,
    val packagePath: String,
    val packageSha256: String,
    val packageSize: Long,
    val minAppVersion: String,
    val maxAppVersion: String?,
    val bridgeProtocolVersion: String,
    val rolloutPercent: Int,
    val disabled: Boolean,
    val signatureAlgorithm: String,
)
