/*
 * Keeps the latest window insets and the URL of the committed page, and writes the insets into
 * that page whenever either changes. install registers the insets listener and asks for a fresh
 * pass. A navigation start clears the URL, so nothing is written until the next commit. A commit
 * keeps the URL only when isPhysicalWebEntryUrl accepts it.
 */
package com.milerex.app

import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Hands the window's safe-area insets (system bars and display cutout, in CSS pixels) to the
 * committed trusted page as the CSS variables --safe-area-inset-top/right/bottom/left.
 */
internal class SafeAreaInsetsInjector(private val webView: WebView) {
    private var insets = Insets.NONE
    private var committedUrl: String? = null

    fun install() {
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, windowInsets ->
            insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            inject()
            windowInsets
        }
        // Asks for an insets pass at once, so the listener gets the current insets even if they
        // were dispatched before install.
        ViewCompat.requestApplyInsets(webView)
    }

    fun onNavigationStarted() {
        committedUrl = null
    }

    fun onPageCommitVisible(url: String?) {
        committedUrl = url?.takeIf(::isPhysicalWebEntryUrl)
        inject()
    }

    private fun inject() {
        if (committedUrl == null) return
        val density = webView.resources.displayMetrics.density
        val style = listOf("top" to insets.top, "right" to insets.right, "bottom" to insets.bottom, "left" to insets.left)
            .joinToString("") { (side, px) -> "s.setProperty('--safe-area-inset-$side','${px / density}px');" }
        webView.evaluateJavascript("(function(){var s=document.documentElement.style;$style})();", null)
    }
}
