/*
 * Routes clock reads and task scheduling through a swappable delegate, so callers keep stable
 * function and scheduler references while replace changes the source underneath. Reads, posts and
 * thread checks use whichever delegate is current at call time; removals go to every delegate
 * installed so far.
 */
package com.milerex.app.playback

internal class PlaybackClocks(
    initial: PlaybackClockDelegate,
) {
    @Volatile
    private var delegate: PlaybackClockDelegate = initial
    private val delegates: MutableSet<PlaybackClockDelegate> = mutableSetOf(initial)
    val monotonicNowMs: () -> Long = { delegate.monotonicNowMs() }
    val wallNowMs: () -> Long = { delegate.wallNowMs() }
    val scheduler: PlaybackRuntimeScheduler = object : PlaybackRuntimeScheduler {
        override fun post(task: Runnable) = delegate.scheduler.post(task)
        override fun postDelayed(task: Runnable, delayMs: Long) = delegate.scheduler.postDelayed(task, delayMs)
        override fun remove(task: Runnable) {
            // The task may have been posted through any delegate used so far.
            synchronized(this@PlaybackClocks) {
                delegates.forEach { it.scheduler.remove(task) }
            }
        }
        override fun assertThread() = delegate.scheduler.assertThread()
    }

    /**
     * Returns the previous delegate, and adding an already-known delegate leaves the set
     * unchanged.
     */
    fun replace(next: PlaybackClockDelegate): PlaybackClockDelegate = synchronized(this) {
        delegates += next
        val old = delegate
        delegate = next
        old
    }
}
