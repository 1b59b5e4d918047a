/*
 * Immutable value describing installed H5 versions, with EMPTY as the blank starting state.
 */
package com.milerex.h5pkg

/** Immutable snapshot of the installed H5 version state. */
data class H5VersionState(
    val activeVersion: String?,
    val installedSequence: Long,
    val health: Map<String, VersionHealth>,
    val history: List<String> = emptyList(),
    val revokedVersions: Set<String> = emptySet(),
    val policySequence: Long = 0L
) {
    companion object {
        /**
         * Null active version, zero sequences and empty collections.
         */
        val EMPTY = H5VersionState(null, 0L, emptyMap(), emptyList(), emptySet(), 0L)
    }
}
