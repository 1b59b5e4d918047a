/*
 * Haptics command port that does nothing: perform always returns false, cancel is empty.
 */
package com.milerex.app

import com.milerex.bridge.HapticSemantic

object UnavailableHapticsCommandPort : HapticsCommandPort {
    override fun perform(semantic: HapticSemantic): Boolean = false
    override fun cancel() {}
}
