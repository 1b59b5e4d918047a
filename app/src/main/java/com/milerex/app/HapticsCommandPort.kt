/*
 * Abstracts haptic output: perform reports success, cancel stops output, and capability defaults
 * to null for implementations that don't report it.
 */
package com.milerex.app

import com.milerex.bridge.HapticSemantic
import com.milerex.bridge.HapticsCapability

interface HapticsCommandPort {
    fun perform(semantic: HapticSemantic): Boolean

    fun cancel()

    fun capability(): HapticsCapability? = null
}
