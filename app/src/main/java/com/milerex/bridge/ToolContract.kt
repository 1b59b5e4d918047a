/*
 * Defines allowed minute values for focus phases and alarm snooze, and the accepted tool method
 * names.
 */
package com.milerex.bridge

/**
 * Holds 3, 5, 8, 10, then every fifth minute from 15 to 180.
 */
val FOCUS_MINUTES = setOf(3, 5, 8, 10) + (15..180 step 5)
val SHORT_REST_MINUTES = setOf(3, 5, 10, 15, 20, 25)
val LONG_REST_MINUTES = (10..40 step 5).toSet()
val ALARM_SNOOZE_MINUTES = setOf(3, 5, 9, 15, 20, 25)

val TOOL_METHODS = setOf(
    "tools.getCapabilities",
    "tools.requestPermission",
    "focus.start",
    "focus.pause",
    "focus.resume",
    "focus.cancel",
    "focus.advance",
    "focus.getState",
    "alarm.configure",
    "alarm.setEnabled",
    "alarm.dismiss",
    "alarm.snooze",
    "alarm.getState",
)
