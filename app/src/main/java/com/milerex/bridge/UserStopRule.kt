package com.milerex.bridge

/**
 * User stop conditions.
 *
 * - [After]          : fade out over [fadeOutMs] after a delay of [durationMs].
 * - [At]             : fade out over [fadeOutMs] at the timestamp [timestampMs].
 * - [None]           : no stop condition.
 */
sealed interface UserStopRule {
    /**
     * Default fade-out is 120_000 ms, two minutes, the same default as [At].
     */
    data class After(val durationMs: Long, val fadeOutMs: Long = 120_000L) : UserStopRule
    data class At(val timestampMs: Long, val fadeOutMs: Long = 120_000L) : UserStopRule
    data object None : UserStopRule

}
