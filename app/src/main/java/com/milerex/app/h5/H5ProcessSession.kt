package com.milerex.app.h5

/**
 * Remembers, inside the current Android process, which runnable H5 version this
 * session launched with, so a recreated Activity reuses it instead of resolving
 * a different version.
 */
class H5ProcessSession private constructor() {
    var frozenVersion: String? = null
        private set
    var resolved = false
        private set
    var coldStartCount = 0
        private set

    /** Establish the version that later Activity recreation must reuse. */
    fun freeze(version: String?) {
        frozenVersion = version
        // Only the first freeze counts as a cold start; later calls replace the version without
        // changing resolved or coldStartCount.
        if (!resolved) {
            resolved = true
            coldStartCount += 1
        }
    }

    /** Switch the version that a newly recreated Activity will adopt. */
    fun switchTo(version: String?) {
        // Leaves resolved and coldStartCount untouched, so a switch before the first freeze does
        // not count as a cold start.
        frozenVersion = version
    }

    companion object {
        @Volatile
        private var instance: H5ProcessSession? = null

        /**
         * The volatile read skips the lock once created; the second check stops two racing threads
         * from each creating an instance.
         */
        fun current(): H5ProcessSession = instance ?: synchronized(this) {
            instance ?: H5ProcessSession().also { instance = it }
        }

        internal fun forTest(): H5ProcessSession = H5ProcessSession()

        internal fun resetForTest() = synchronized(this) { instance = null }
    }
}
