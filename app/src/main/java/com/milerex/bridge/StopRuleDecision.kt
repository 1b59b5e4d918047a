/*
 * Models what one engine tick asks the player to do: nothing, a preview or user-timer volume step,
 * or a ramp back to full volume after a cancelled fade.
 */
package com.milerex.bridge

sealed interface StopRuleDecision {
    data object None : StopRuleDecision
    data class Preview(
        val volume: Float,
        val complete: Boolean,
        val fading: Boolean = false,
    ) : StopRuleDecision
    data class Timer(
        val completedRule: UserStopRule,
        val volume: Float,
        val complete: Boolean,
        val fading: Boolean = false,
    ) : StopRuleDecision
    data class Restore(val volume: Float, val complete: Boolean) : StopRuleDecision
}
