package com.milerex.h5pkg

/**
 * Outcome of verifying a manifest: either accepted with its manifest, or
 * rejected with a reason. A rejection carries no parsed manifest.
 */
sealed interface ManifestVerdict {
    /**
     * Only this variant carries a manifest, so callers must match it before using one.
     */
    data class Accepted(val manifest: H5ReleaseManifest) : ManifestVerdict

    /**
     * Fail-closed rejection with its [reason] and a diagnostic [detail].
     */
    data class Rejected(
        val reason: RejectReason,
        val detail: String,
    ) : ManifestVerdict
}
