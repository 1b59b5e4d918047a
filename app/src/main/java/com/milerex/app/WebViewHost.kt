/*
 * Sets up a WebView to serve the app's bundled web assets from one fixed https origin, with file
 * and content access off and mixed content blocked, then attaches a message bridge and a haptics
 * port and loads the entry page. configure records the bridge and haptics port per WebView in weak
 * maps, and pause and teardown later look them up there. teardown releases those objects, detaches
 * the WebView and destroys it, so the WebView cannot be used after that call.
 */
package com.milerex.app

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import java.util.WeakHashMap

/** Central WebView security configuration. */
object WebViewHost {
    @JvmField val debuggingEnabled = false
    @JvmField val safeBrowsingPolicyEnabled = true
    const val ENTRY_URL = "https://appassets.androidplatform.net/assets/web/index.html"
    /**
     * Weak keys let an entry go once its WebView is unreachable, but teardown removes both entries
     * itself.
     */
    private val bridgeHosts = WeakHashMap<WebView, WebMessageBridgeHost>()
    private val hapticsPorts = WeakHashMap<WebView, HapticsCommandPort>()

    fun configure(
        webView: WebView,
        playback: PlaybackCommandPort = UnavailablePlaybackCommandPort(),
        haptics: HapticsCommandPort? = null,
        onRendererGone: (WebView) -> Unit = {},
        onLoadFailed: (WebView) -> Unit = {},
    ): WebMessageBridgeHost {
        WebView.setWebContentsDebuggingEnabled(debuggingEnabled)
        if (safeBrowsingPolicyEnabled) WebViewCompat.startSafeBrowsing(webView.context) {}
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = safeBrowsingPolicyEnabled
        }
        val loader = WebViewAssetLoader.Builder().setDomain("appassets.androidplatform.net").setHttpAllowed(false)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(webView.context)).build()
        // A caller-supplied port is used as is; otherwise a vibrator-backed controller is built.
        val haptics = haptics ?: HapticsControllerCommandPort(HapticsController(SystemVibratorPort(webView.context)))
        hapticsPorts[webView] = haptics
        val bridge = WebMessageBridgeHost(webView, playback = playback, haptics = haptics)
        // This runs before loadUrl at the end of configure.
        bridge.installBeforeLoad()
        bridgeHosts[webView] = bridge
        webView.fitsSystemWindows = false
        webView.overScrollMode = WebView.OVER_SCROLL_NEVER
        val insets = SafeAreaInsetsInjector(webView)
        insets.install()
        webView.webViewClient = FixedOriginWebViewClient(loader, OriginPolicy(), bridgeHost = bridge, onRendererGone = onRendererGone, onLoadFailed = onLoadFailed, insetsInjector = insets)
        webView.loadUrl(ENTRY_URL)
        return bridge
    }

    fun pause(webView: WebView) {
        // runCatching keeps a failing cancel from stopping the WebView pause.
        runCatching { hapticsPorts[webView]?.cancel() }
        webView.onPause()
        webView.pauseTimers()
    }

    fun resume(webView: WebView) {
        webView.onResume()
        webView.resumeTimers()
    }

    fun teardown(webView: WebView, bridgeHost: WebMessageBridgeHost? = null) {
        // Only the default port type is released; any other port is simply dropped from the map.
        runCatching { (hapticsPorts.remove(webView) as? HapticsControllerCommandPort)?.release() }
        (bridgeHost ?: bridgeHosts.remove(webView))?.close()
        // Also runs when the caller passed bridgeHost, so the map entry never outlives teardown.
        bridgeHosts.remove(webView)
        webView.stopLoading()
        // Replacing the client detaches the fixed-origin client, with its bridge and callbacks,
        // before destroy.
        webView.webViewClient = WebViewClient()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.removeAllViews()
        webView.destroy()
    }
}
