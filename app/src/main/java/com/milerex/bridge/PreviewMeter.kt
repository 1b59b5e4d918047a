package com.milerex.bridge

/**
 * Counts real elapsed play time against one preview grant's limit and flags when it should stop.
 */
internal class PreviewMeter(private val nowMs: () -> Long) {
  private var contentId: String? = null
  private var grantId: String? = null
  private var limitMs = 0L

  private var consumedMs = 0L // elapsed play time accumulated in *completed* intervals
  private var playingSinceMs: Long? = null // start of the current play interval, or null
  var blocked = false
    private set

  /**
   * Adopt playback `contentId` under `grantId`. When re-adopting the same grant on the same content
   * (a reload), carry lifetime over only if `limitMs` is non-null; a reload without a limit starts
   * lifetime fresh. Adopting a different grant always resets.
   */
  fun load(contentId: String, grantId: String?, limitMs: Long?) {
    // A grant id is bound to one content; reusing it for other content is rejected. Validated
    // *before* any mutation so a reject leaves the meter intact.
    if (grantId != null && grantId == this.grantId) {
      check(this.contentId == null || contentId == this.contentId) { "grant belongs to another content" }
    }
    val reloadingThisGrant = grantId != null && grantId == this.grantId && contentId == this.contentId && limitMs != null
    // A different grant without a limit for the same content is a fresh attempt: the old grant's
    // lifetime does not carry over and it starts unblocked.
    val newGrantNoLimit = limitMs == null && contentId == this.contentId && this.grantId != null &&
      grantId != this.grantId
    // A reload of the same grant on the same content without a limit keeps an existing block.
    val keepBlocked = limitMs == null && contentId == this.contentId && grantId == this.grantId && blocked
    // Bank the running interval before its start is cleared; on a same-grant reload that time
    // counts toward the carried-over lifetime.
    bankPlayback()
    if (!reloadingThisGrant) consumedMs = 0L
    this.contentId = contentId
    this.grantId = grantId
    this.limitMs = limitMs ?: 0L
    playingSinceMs = null
    blocked = when {
      newGrantNoLimit -> false
      keepBlocked -> true
      // Checked against the new limit: 30000 banked with a new limit of 20000 clamps to 20000 and
      // blocks at once.
      reloadingThisGrant -> consumed() >= this.limitMs
      else -> false
    }
  }

  /** Start or stop the play interval, and flag the meter blocked once the limit is consumed. */
  fun onPlayingChanged(isPlaying: Boolean) {
    // Only a metered, unblocked meter opens an interval; a repeated true keeps the first start
    // time.
    if (isPlaying && limitMs > 0 && !blocked && playingSinceMs == null) playingSinceMs = nowMs()
    if (!isPlaying) bankPlayback()
    if (limitMs > 0 && consumed() >= limitMs) {
      // Closing the interval freezes consumption at the limit while blocked.
      bankPlayback()
      blocked = true
    }
  }

  /** Play-time left within the limit, or null when the preview is unmetered. Never negative. */
  fun remaining(): Long? = limitMs.takeIf { it > 0 }?.let { (it - consumed()).coerceAtLeast(0) }

  /** Clamps a seek position to the limit when the preview is metered. */
  fun constrainSeek(positionMs: Long): Long = limitMs.takeIf { it > 0 }?.let { positionMs.coerceAtMost(it) } ?: positionMs

  /**
   * A clock that steps backward adds zero; the total caps at the limit, e.g. 4000 banked plus 3000
   * open with limit 5000 gives 5000.
   */
  private fun consumed(): Long =
    (consumedMs + (playingSinceMs?.let { (nowMs() - it).coerceAtLeast(0) } ?: 0L))
      .coerceAtMost(limitMs.takeIf { it > 0 } ?: Long.MAX_VALUE)

  /** Move the open play interval into `consumedMs` and close it. */
  private fun bankPlayback() {
    consumedMs = consumed()
    playingSinceMs = null
  }
}
