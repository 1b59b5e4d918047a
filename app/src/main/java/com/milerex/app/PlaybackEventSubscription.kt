/*
 * Single-method handle whose unsubscribe ends a playback event subscription.
 */
package com.milerex.app

fun interface PlaybackEventSubscription {
    fun unsubscribe()
}
