/*
 * Runs a task after delayMs and returns a handle that can cancel it.
 */
package com.milerex.app

internal interface BridgeTimeoutScheduler {
    fun schedule(delayMs: Long, task: () -> Unit): BridgeTimeoutHandle
}
