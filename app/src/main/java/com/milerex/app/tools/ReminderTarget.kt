/*
 * Identifies a reminder by its mode, session id and revision.
 */
package com.milerex.app.tools

internal data class ReminderTarget(val mode: String, val sessionId: String, val revision: Long)
