package com.milerex.app

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheLockedDownWebViewLoadingTheEntryUrl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_host)
        val settings = webView.settings

        assertEquals(WebViewHost.ENTRY_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertFalse(settings.allowFileAccess)
        assertFalse(settings.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        assertTrue(shadowOf(webView).webViewClient is FixedOriginWebViewClient)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.web_error_page).visibility)
    }
}
