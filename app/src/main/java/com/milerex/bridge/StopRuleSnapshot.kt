/*
 * Pairs the current user stop rule with any mandatory preview for snapshot.
 */
package com.milerex.bridge

data class StopRuleSnapshot(
    val userRule: UserStopRule,
    val mandatoryPreview: MandatoryPreview?,
)
