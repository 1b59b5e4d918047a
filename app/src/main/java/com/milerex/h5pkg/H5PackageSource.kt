package com.milerex.h5pkg

import java.io.IOException
import java.io.InputStream

/**
 * Abstraction over where a signed H5 release manifest and its package come from. The installer
 * depends only on this seam so the transport is swappable and tests can substitute a fake.
 *
 * [fetchPolicy] (optional) retrieves the raw update-policy JSON. The default is `null` so a
 * fake/test source can omit policy.
 */
interface H5PackageSource {
    /** Raw signed release-manifest JSON, or null when the source has nothing to offer. */
    @Throws(IOException::class)
    fun fetchManifest(): String?

    /** Stream the release package identified by [packagePath] (from the signed manifest). */
    @Throws(IOException::class)
    fun openPackage(packagePath: String): InputStream

    /** Raw update-policy JSON, or null when none is published. Default: none. */
    @Throws(IOException::class)
    fun fetchPolicy(): String? = null
}
