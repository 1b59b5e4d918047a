/*
 * Nap state result, carrying a session summary or null when no session is present.
 */
package com.milerex.bridge

data class NapStateResult(
  val napSession: NapSessionSummary?,
)
