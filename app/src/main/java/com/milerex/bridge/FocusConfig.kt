/*
 * Holds a focus timer's phase lengths, cycle rules and auto-advance flags, and checks them against
 * the allowed minute sets; the defaults all pass.
 */
package com.milerex.bridge

data class FocusConfig(
    val focusDurationMs: Long = 25 * 60L * 1000L,
    val shortRestDurationMs: Long = 5 * 60L * 1000L,
    val longRestDurationMs: Long = 25 * 60L * 1000L,
    val longRestInterval: Int = 4,
    val cycleCount: Int = 5,
    val autoRest: Boolean = false,
    val autoFocus: Boolean = false,
) {
    fun valid(): Boolean = durationAllowed(focusDurationMs, FOCUS_MINUTES) && durationAllowed(shortRestDurationMs, SHORT_REST_MINUTES) &&
        durationAllowed(longRestDurationMs, LONG_REST_MINUTES) && longRestInterval in 2..6 && cycleCount in 3..8
    /**
     * Only whole minutes pass: 90,000 ms (1.5 minutes) fails the remainder check before any set
     * lookup.
     */
    private fun durationAllowed(ms: Long, minutes: Set<Int>): Boolean = ms % 60_000L == 0L && ms / 60_000L in minutes.map { it.toLong() }
}
