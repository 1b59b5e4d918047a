/*
 * Reports whether haptics are supported at all and whether amplitude control is available.
 */
package com.milerex.bridge

data class HapticsCapability(val supported: Boolean, val amplitudeControl: Boolean)
