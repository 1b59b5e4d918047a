/*
 * Abstracts a millisecond time reading behind one method, letting implementations vary.
 */
package com.milerex.app.playback

interface ElapsedClock {
    fun nowMs(): Long
}
