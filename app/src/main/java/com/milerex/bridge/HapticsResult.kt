/*
 * Haptic request result holding one performed flag.
 */
package com.milerex.bridge

data class HapticsResult(val performed: Boolean)
