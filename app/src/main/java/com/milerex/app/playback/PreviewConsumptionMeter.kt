package com.milerex.app.playback

/**
 * Counts actual audio exposure — never wall-clock playback lifetime — so paused intervals never
 * spend preview trial time. Seeking is constrained to the trial; reaching the limit blocks further
 * playback.
 */
class PreviewConsumptionMeter(
    private val clock: ElapsedClock,
) {
    private var contentId: String? = null
    private var grantId: String? = null
    private var limitMs: Long = 0
    private var consumedMs: Long = 0
    private var playingSinceMs: Long? = null

    /** True once the current trial is exhausted. */
    var blocked: Boolean = false
        private set

    fun load(
        contentId: String,
        grantId: String?,
        limitMs: Long?,
    ) {
        if (grantId != null && grantId == this.grantId && this.contentId != null) {
            // A grant must never be reused across contents.
            check(contentId == this.contentId) { "grant belongs to another content" }
        }
        // Only the same grant on the same content with a trial limit keeps its earlier exposure;
        // any other load starts from zero.
        val sameTrial = grantId != null && grantId == this.grantId && contentId == this.contentId && limitMs != null
        val reset = limitMs == null && contentId == this.contentId && this.grantId != null && grantId != this.grantId
        val retainBlocked =
            limitMs == null && contentId == this.contentId && grantId == this.grantId && blocked
        // Folds any running interval into consumedMs under the old limit and ids, before they
        // change.
        freeze()
        if (reset) {
            consumedMs = 0
        } else if (!sameTrial) {
            consumedMs = 0
        }
        this.contentId = contentId
        this.grantId = grantId
        // A limit of 0 means full access: no cap, no clock and never newly blocked.
        this.limitMs = limitMs ?: 0
        playingSinceMs = null
        // A repeat full-access load of the same blocked grant, or a reload of an already-exhausted
        // trial, stays blocked; a new grant is never born blocked.
        blocked = !reset && (retainBlocked || (sameTrial && consumed() >= this.limitMs))
    }

    /** Advance the clock from the actual `isPlaying` state. */
    fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying && limitMs > 0 && !blocked) {
            // Repeated isPlaying=true callbacks keep the first start time instead of restarting
            // the interval.
            if (playingSinceMs == null) playingSinceMs = clock.nowMs()
        }
        if (!isPlaying) freeze()
        if (limitMs > 0 && consumed() >= limitMs) {
            freeze()
            blocked = true
        }
    }

    /** Elapsed audio exposure, in ms, capped at the trial length. */
    fun consumed(): Long {
        // A start time later than now counts as zero rather than negative exposure.
        val running = playingSinceMs?.let { (clock.nowMs() - it).coerceAtLeast(0) } ?: 0
        // Example: 25000 frozen plus 10000 running against a 30000 limit reports 30000.
        return (consumedMs + running).coerceAtMost(limitMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
    }

    /** Remaining trial exposure in ms -- null for full access (no trial). */
    fun remaining(): Long? = limitMs.takeIf { it > 0 }?.let { (it - consumed()).coerceAtLeast(0) }

    /** Seeking cannot move playback past the trial length. */
    fun constrainSeek(positionMs: Long): Long = limitMs.takeIf { it > 0 }?.let { positionMs.coerceAtMost(it) } ?: positionMs

    private fun freeze() {
        consumedMs = consumed()
        playingSinceMs = null
    }
}
