package com.milerex.app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import com.milerex.app.h5.VersionedWebAssetHandler
import java.io.ByteArrayInputStream
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() drives the activity to resumed, so the entry URL has already been loaded when each
     * test starts.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.web_host)
    private val errorPage = activity.findViewById<View>(R.id.web_error_page)
    /**
     * The client is taken from the activity's own WebView, so its real wiring is exercised.
     */
    private val client = shadowOf(webView).webViewClient

    private fun request(url: String, isForMainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = isForMainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    private fun httpStatus(code: Int) = WebResourceResponse("text/html", "utf-8", code, "status", emptyMap(), null)

    /** Answers the page's back-depth probe as the page would. */
    @Suppress("UNCHECKED_CAST")
    private fun answerDepth(raw: String?) {
        // Checking the last script first ensures only the depth probe's callback is answered.
        assertEquals(WebBackNavigator.DEPTH_PROBE_SCRIPT, shadowOf(webView).lastEvaluatedJavascript)
        (shadowOf(webView).lastEvaluatedJavascriptCallback as ValueCallback<String?>).onReceiveValue(raw)
    }

    @Test
    fun startsWithTheLockedDownWebViewLoadingTheEntryUrl() {
        val settings = webView.settings
        assertEquals(WebViewHost.ENTRY_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertFalse(settings.allowFileAccess)
        assertFalse(settings.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        assertTrue(client is FixedOriginWebViewClient)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, errorPage.visibility)
    }

    @Test
    fun mainFrameLoadFailuresShowTheErrorPageAndRetryLoadsTheEntryAgain() {
        // A subresource failure and a 200 HTTP response must both leave the error page hidden.
        client.onReceivedError(webView, request("https://appassets.androidplatform.net/assets/web/app.js", false), error)
        client.onReceivedHttpError(webView, request(WebViewHost.ENTRY_URL), httpStatus(200))
        assertEquals(View.GONE, errorPage.visibility)

        client.onReceivedError(webView, request(WebViewHost.ENTRY_URL), error)
        assertEquals(View.VISIBLE, errorPage.visibility)
        assertEquals(View.GONE, webView.visibility)

        // Loading another URL first proves the retry itself reloads the entry URL.
        webView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.web_error_retry).performClick()
        assertEquals(View.GONE, errorPage.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(WebViewHost.ENTRY_URL, shadowOf(webView).lastLoadedUrl)

        // After a retry, a failing main-frame status shows the error page again.
        client.onReceivedHttpError(webView, request(WebViewHost.ENTRY_URL), httpStatus(404))
        assertEquals(View.VISIBLE, errorPage.visibility)
    }

    @Test
    fun bundledAssetsAreServedAndNavigationLeavesOnlyForTrustedOrigins() {
        val response = client.shouldInterceptRequest(webView, request(WebViewHost.ENTRY_URL))!!
        assertTrue(response.data.readBytes().decodeToString().contains("<html"))
        assertNull(client.shouldInterceptRequest(webView, request("https://elsewhere.example/index.html")))
        // The empty stream is enough, since only the MIME type inferred from the extension is
        // checked.
        val versioned = VersionedWebAssetHandler(null) { ByteArrayInputStream(ByteArray(0)) }
        mapOf("a.webp" to "image/webp", "b.ttf" to "font/ttf", "c.otf" to "font/otf").forEach { (path, type) ->
            assertEquals(type, versioned.handle(path)!!.mimeType)
        }

        assertFalse(client.shouldOverrideUrlLoading(webView, request(WebViewHost.ENTRY_URL)))
        // Navigation to this host stays inside the WebView, so the origin policy accepts it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://h5.test.invalid/index.html")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")))
        // The http scheme and a non-default port are different origins from the entry URL, so both
        // leave the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://appassets.androidplatform.net/assets/web/index.html")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://appassets.androidplatform.net:8443/")))
    }

    @Test
    fun aGoneRendererTearsTheWebViewDownAndRecreatesTheActivity() {
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true reports the renderer loss as handled. Otherwise Android terminates the
        // app process.
        assertTrue(client.onRenderProcessGone(webView, detail))
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // The activity recreation is posted, so the main looper must run before the new instance
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(activity, controller.get())
    }

    @Test
    fun backStepsInsideTheWebAppWhileItHasDepthElseFinishes() {
        activity.onBackPressedDispatcher.onBackPressed()
        // With depth 2 the page steps back itself and the activity keeps running.
        answerDepth("2")
        assertEquals(WebBackNavigator.BACK_PRESSED_SCRIPT, shadowOf(webView).lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        // A depth of "0", and a quoted JSON string answer, both count as no depth and let the
        // activity finish.
        answerDepth("0")
        activity.onBackPressedDispatcher.onBackPressed()
        answerDepth("\"1\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun depthOnlyCountsPlainNonNegativeNumbers() {
        assertEquals(3, WebBackNavigator.parseDepth(" 3 "))
        // Fractions are truncated: "2.9" gives 2.
        assertEquals(2, WebBackNavigator.parseDepth("2.9"))
        // Quoted strings, non-finite values, negatives and non-numbers all give 0.
        listOf(null, "", "null", "undefined", "\"2\"", "NaN", "Infinity", "-1", "abc").forEach {
            assertEquals(it, 0, WebBackNavigator.parseDepth(it))
        }
    }

    @Test
    fun pauseAndResumeReachTheWebViewAndAHandshakenPage() {
        // bridgeHost is private, so reflection is the only way to reach it.
        val bridgeHost = MainActivity::class.java.getDeclaredField("bridgeHost")
            .apply { isAccessible = true }.get(activity) as WebMessageBridgeHost
        val port = Page.Port()
        val session = NativeBridgeSession(WebMessagePortTransport(port))
        bridgeHost.sessions.replace(session)
        // The session is handshaken first, because the lifecycle assertion below expects events on
        // this port.
        session.receive(BridgeIncomingMessage(BridgeMessageKind.TEXT, """{"version":"0.1","requestId":"req_00000001","method":"bridge.handshake","params":{"supportedVersions":["0.1"]}}"""))

        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        // A pause emits "inactive" and a resume emits "foreground", in that order.
        assertEquals(listOf("inactive", "foreground"), port.events("app.lifecycle").map { it["state"]!!.jsonPrimitive.content })
    }
}
