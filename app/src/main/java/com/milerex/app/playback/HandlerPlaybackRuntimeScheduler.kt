/*
 * Adapts an Android Handler to PlaybackRuntimeScheduler, routing posts, delayed posts and
 * cancellations of tasks through that one handler.
 */
package com.milerex.app.playback

import android.os.Handler
import android.os.Looper

class HandlerPlaybackRuntimeScheduler(private val handler: Handler) : PlaybackRuntimeScheduler {
    override fun post(task: Runnable) { handler.post(task) }
    override fun postDelayed(task: Runnable, delayMs: Long) { handler.postDelayed(task, delayMs) }
    override fun remove(task: Runnable) { handler.removeCallbacks(task) }
    /**
     * Throws IllegalStateException off the handler's looper thread, including threads with no
     * looper.
     */
    override fun assertThread() = check(Looper.myLooper() == handler.looper) { "Playback authority must run on its looper" }
}
