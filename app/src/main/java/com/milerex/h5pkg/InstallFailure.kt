/*
 * Categories of install failure, carried by the Failed installer outcome.
 */
package com.milerex.h5pkg

enum class InstallFailure {
    DIGEST_MISMATCH,
    SIZE_MISMATCH,
    UNSAFE_ARCHIVE,
    DOWNLOAD_FAILED,
    ACTIVATION_FAILED
}
