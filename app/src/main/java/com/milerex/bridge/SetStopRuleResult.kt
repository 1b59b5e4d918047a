/*
 * Result carrying the user stop rule returned for a set-stop-rule request.
 */
package com.milerex.bridge

data class SetStopRuleResult(
  val userStopRule: UserStopRule,
)
