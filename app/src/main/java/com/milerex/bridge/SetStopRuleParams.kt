/*
 * Request params carrying the user stop rule to apply.
 */
package com.milerex.bridge

data class SetStopRuleParams(
  val rule: UserStopRule,
) : RequestParams
