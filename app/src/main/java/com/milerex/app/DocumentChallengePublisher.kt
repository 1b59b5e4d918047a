/*
 * Contract for publishing a document nonce for a committed URL into a WebView.
 */
package com.milerex.app

import android.webkit.WebView

internal interface DocumentChallengePublisher {
    fun publish(webView: WebView, committedUrl: String, nonce: String)
}
