/*
 * Four flags reporting which focus, alarm, exact-alarm and notification capabilities are
 * available.
 */
package com.milerex.bridge

data class ToolCapabilities(val focus: Boolean, val alarm: Boolean, val exactAlarms: Boolean, val notifications: Boolean)
