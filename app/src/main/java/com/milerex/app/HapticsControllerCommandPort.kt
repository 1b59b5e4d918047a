/*
 * Adapts a HapticsController to the command port by direct delegation, and adds enable, lifecycle
 * and release calls that the port does not declare.
 */
package com.milerex.app

import com.milerex.bridge.HapticSemantic
import com.milerex.bridge.HapticsCapability

class HapticsControllerCommandPort(
    private val controller: HapticsController,
) : HapticsCommandPort {
    override fun perform(semantic: HapticSemantic): Boolean = controller.perform(semantic)

    override fun cancel() {
        controller.cancel()
    }

    /**
     * Narrows the return type to non-null, so callers holding this class rather than the interface
     * need no null check.
     */
    override fun capability(): HapticsCapability = controller.getCapability()

    fun setEnabled(value: Boolean) {
        controller.setEnabled(value)
    }

    fun onLifecycle(state: String) {
        controller.onLifecycle(state)
    }

    fun release() {
        controller.release()
    }
}
