/*
 * Runs delayed timeout tasks on one shared background thread and returns a handle that can cancel
 * a task before it runs.
 */
package com.milerex.app

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object DefaultBridgeTimeoutScheduler : BridgeTimeoutScheduler {
    /**
     * Daemon thread, so pending timeouts never keep the process alive; tasks run one at a time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "bridge-timeout").apply { isDaemon = true }
    }

    override fun schedule(delayMs: Long, task: () -> Unit): BridgeTimeoutHandle {
        val future = executor.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
        return object : BridgeTimeoutHandle {
            // Passing false lets a task that has already started finish uninterrupted.
            override fun cancel() { future.cancel(false) }
        }
    }
}
