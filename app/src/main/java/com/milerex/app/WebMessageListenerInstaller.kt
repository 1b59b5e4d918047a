/*
 * Contract for attaching a named listener with allowed origins to a WebView, passing each message,
 * source origin and main-frame flag to a callback, and detaching by name.
 */
package com.milerex.app

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebMessageCompat

interface WebMessageListenerInstaller {
    fun install(
        webView: WebView,
        objectName: String,
        allowedOrigins: Set<String>,
        callback: (
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean
        ) -> Unit
    )

    fun isSupported(): Boolean

    fun remove(
        webView: WebView,
        objectName: String
    )
}
