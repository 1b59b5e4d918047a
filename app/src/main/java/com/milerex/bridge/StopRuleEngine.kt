/*
 * Decides on each tick whether a mandatory preview limit or a user stop timer controls volume and
 * stopping. load arms the preview for a content and grant, setUserRule arms or cancels an elapsed
 * or wall-clock deadline, and tick compares the remaining times. Once either limit reaches zero,
 * winner latches and later ticks return None until load rebuilds the preview, allowManualResume or
 * clearAll clears it. Cancelling a timer mid-fade starts a two-second ramp back to full volume,
 * which tick reports before anything else.
 */
package com.milerex.bridge

class StopRuleEngine(
    private val monotonicNowMs: () -> Long,
    private val wallNowMs: () -> Long,
) {
    private val previewMeter = PreviewMeter(monotonicNowMs)
    private var preview: MandatoryPreview? = null
    private var rule: UserStopRule = UserStopRule.None
    private var elapsedDeadline: Long? = null
    private var wallDeadline: Long? = null
    private var currentVolume: Float = 1f
    private var restoreFrom: Float = 1f
    private var restoreStartMs: Long? = null
    /**
     * Set to "preview" or "timer" when a limit completes; while it is non-null and no ramp runs,
     * tick returns None.
     */
    private var winner: String? = null
    /**
     * User fade clipped to the time left when the rule was set, so the fade never starts before
     * the rule does.
     */
    private var effectiveUserFadeMs: Long = 0L
    private var contentId: String? = null
    private var grantId: String? = null
    var timerStopped: Boolean = false
        private set

    fun load(
        contentId: String,
        grantId: String,
        previewLimitMs: Long?,
        fadeOutMs: Long?,
    ): Boolean {
        // A stopped timer blocks loading until allowManualResume or clearAll clears timerStopped.
        if (timerStopped) return false
        // The preview is rebuilt when there is no limit, no preview yet, or the content or grant
        // changed; the same ids with a limit keep the running meter.
        if (previewLimitMs == null || this.contentId != contentId || this.grantId != grantId || preview == null) {
            previewMeter.load(contentId, grantId, previewLimitMs)
            // The fade defaults to 5000 ms when none is given.
            preview = previewLimitMs?.let { MandatoryPreview(grantId, it, fadeOutMs ?: 5_000L) }
            winner = null
            currentVolume = 1f; restoreStartMs = null
        }
        this.contentId = contentId; this.grantId = grantId
        return true
    }

    fun setUserRule(value: UserStopRule) {
        val wasActive = rule != UserStopRule.None
        val cancelled = value == UserStopRule.None
        // The ramp starts only when cancelling an active rule that had already lowered the volume
        // and no limit has completed.
        if (cancelled && wasActive && currentVolume < 1f
            && winner == null
        ) {
            restoreStartMs = monotonicNowMs(); restoreFrom = currentVolume
        } else if (value != UserStopRule.None) {
            restoreStartMs = null
        }
        rule = value
        // Example: After with durationMs 60_000 at monotonic time 10_000 gives a deadline of
        // 70_000.
        elapsedDeadline = (value as? UserStopRule.After)?.let { monotonicNowMs() + it.durationMs }
        wallDeadline = (value as? UserStopRule.At)?.timestampMs
        // Example: At 30 s ahead with a 60 s fade gives a 30 s fade; a past timestamp gives 0.
        effectiveUserFadeMs = when (value) {
            is UserStopRule.After -> value.fadeOutMs.coerceAtMost(value.durationMs)
            is UserStopRule.At -> value.fadeOutMs
                .coerceAtMost((value.timestampMs - wallNowMs()).coerceAtLeast(0))
            UserStopRule.None -> 0L
        }
    }

    fun onPlayingChanged(isPlaying: Boolean) = previewMeter.onPlayingChanged(isPlaying)
    fun constrainSeek(positionMs: Long) = previewMeter.constrainSeek(positionMs)
    fun blocked() = previewMeter.blocked
    fun snapshot() = StopRuleSnapshot(rule, preview)
    fun remainingPreviewMs(): Long? = previewMeter.remaining()
    /**
     * Both branches never return a negative value.
     */
    fun remainingUserMs(): Long? = when (rule) {
        is UserStopRule.After -> elapsedDeadline?.let { (it - monotonicNowMs()).coerceAtLeast(0) }
        is UserStopRule.At -> wallDeadline?.let { (it - wallNowMs()).coerceAtLeast(0) }
        UserStopRule.None -> null
    }

    fun allowManualResume(): Boolean {
        // A blocked preview cannot be resumed manually.
        if (blocked()) return false
        timerStopped = false
        winner = null
        return true
    }

    fun tick(isPlaying: Boolean): StopRuleDecision {
        // Ramp the volume back up to full over two seconds after a cancelled timer fade
        restoreStartMs?.let { start ->
            val p = ((monotonicNowMs() - start).coerceAtLeast(0) / 2_000f).coerceIn(0f, 1f)
            currentVolume = restoreFrom + (1f - restoreFrom) * p
            val complete = p >= 1f
            if (complete) restoreStartMs = null
            return StopRuleDecision.Restore(currentVolume, complete)
        }
        if (winner != null) return StopRuleDecision.None
        val previewRemaining = remainingPreviewMs()
        val userRemaining = remainingUserMs()
        // The preview governs when no user rule is set, and it wins ties.
        if (previewRemaining != null && (userRemaining == null || previewRemaining <= userRemaining)) {
            val p = preview ?: return StopRuleDecision.None
            currentVolume = volumeFor(previewRemaining, p.fadeOutMs, isPlaying)
            if (previewRemaining == 0L) {
                winner = "preview"
                // Pausing the meter stops it counting past the limit.
                previewMeter.onPlayingChanged(false)
                val v = currentVolume
                // The final volume is returned, but the stored level resets to full for whatever
                // plays next.
                currentVolume = 1f
                return StopRuleDecision.Preview(v, complete = true, fading = true)
            }
            return StopRuleDecision.Preview(currentVolume, complete = false, fading = currentVolume < 1f)
        }
        if (userRemaining != null) {
            val completedRule = rule
            val f = effectiveUserFadeMs
            // The user fade is computed as if playing, whereas the preview reports full volume
            // while paused.
            currentVolume = volumeFor(userRemaining, f, isPlaying = true)
            val fading = f > 0 && userRemaining <= f
            if (userRemaining == 0L) {
                winner = "timer"
                timerStopped = true
                // Clearing the rule makes remainingUserMs null, so later ticks stop producing
                // Timer decisions.
                rule = UserStopRule.None; elapsedDeadline = null; wallDeadline = null
                val v = currentVolume
                currentVolume = 1f
                return StopRuleDecision.Timer(completedRule, v, complete = true, fading = fading)
            }
            return StopRuleDecision.Timer(completedRule, currentVolume, complete = false, fading = fading)
        }
        return StopRuleDecision.None
    }

    fun clearAll() {
        preview = null; rule = UserStopRule.None; elapsedDeadline = null; wallDeadline = null
        winner = null; contentId = null; grantId = null
        currentVolume = 1f; restoreStartMs = null; timerStopped = false
    }

    /**
     * Example: 1500 ms left of a 5000 ms fade gives 0.3; with no fade, volume drops straight to 0
     * at the deadline.
     */
    private fun volumeFor(remaining: Long, fade: Long, isPlaying: Boolean): Float =
        if (!isPlaying || remaining > fade) 1f else if (fade == 0L) 0f else (remaining.toFloat() / fade).coerceIn(0f, 1f)
}
