/*
 * Installs one WebMessageListener per WebView and routes its messages to a per-view callback that
 * can be replaced. isSupported is true only when all four listed WebView features are available.
 * The first install registers the listener. Later installs for the same view only swap the
 * callback. remove clears the callback, so later messages for that view are dropped.
 */
package com.milerex.app

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.WeakHashMap

internal class AndroidXWebMessageListenerInstaller : WebMessageListenerInstaller {
    /**
     * Weak keys let entries disappear once a WebView is garbage collected.
     */
    private val callbacks = WeakHashMap<WebView, (WebMessageCompat, Uri, Boolean) -> Unit>()
    private val physicallyInstalled = WeakHashMap<WebView, Boolean>()

    override fun isSupported(): Boolean = listOf(
        WebViewFeature.WEB_MESSAGE_LISTENER,
        WebViewFeature.WEB_MESSAGE_PORT_POST_MESSAGE,
        WebViewFeature.WEB_MESSAGE_PORT_CLOSE,
        WebViewFeature.WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK
    ).all(WebViewFeature::isFeatureSupported)

    override fun install(
        webView: WebView,
        objectName: String,
        allowedOrigins: Set<String>,
        callback: (WebMessageCompat, Uri, Boolean) -> Unit
    ) {
        callbacks[webView] = callback
        if (physicallyInstalled[webView] == true) return
        physicallyInstalled[webView] = true
        // The callback is looked up when each message arrives, so a replaced callback takes effect
        // and a removed one yields nothing.
        WebViewCompat.addWebMessageListener(webView, objectName, allowedOrigins) { view, message, sourceOrigin, isMainFrame, _ ->
            callbacks[view]?.invoke(message, sourceOrigin, isMainFrame)
        }
    }

    override fun remove(webView: WebView, objectName: String) {
        callbacks.remove(webView)
    }
}
