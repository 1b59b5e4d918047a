/*
 * Posts, delays and cancels runnables on one thread and checks callers run there.
 */
package com.milerex.app.playback

interface PlaybackRuntimeScheduler {
    fun post(task: Runnable)
    fun postDelayed(task: Runnable, delayMs: Long)
    fun remove(task: Runnable)
    fun assertThread()
}
