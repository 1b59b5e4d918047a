/*
 * Sealed set of four terminal installer results, so a when over them can be exhaustive.
 */
package com.milerex.h5pkg

/** Terminal installer result. */
sealed interface InstallOutcome {
    data class Installed(
        val version: String,
        val sequence: Long,
        val minAppVersion: String,
        val maxAppVersion: String?,
        val bridgeProtocolVersion: String
    ) : InstallOutcome

    data object Unavailable : InstallOutcome

    data class Rejected(val reason: RejectReason, val detail: String) : InstallOutcome

    /**
     * Differs from Rejected by carrying an InstallFailure category instead of a RejectReason.
     */
    data class Failed(val failure: InstallFailure, val detail: String) : InstallOutcome
}
