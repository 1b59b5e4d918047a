/*
 * Hosts the app's WebView UI in a single Activity and wires it to a playback service connection
 * and a message bridge. Back presses go to the web layer first, using a back depth cached from a
 * page probe script. Otherwise Back passes to the system once the page reports zero depth or the
 * probe cannot run. A lost renderer recreates the activity and a failed load shows a native error
 * page. The `webViewDestroyed` flag gates every later WebView call.
 */
package com.milerex.app

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.milerex.app.playback.PlaybackServiceConnector

class MainActivity : AppCompatActivity() {
    private var playbackConnector: PlaybackServiceConnector? = null
    private var bridgeHost: WebMessageBridgeHost? = null
    private var backNavigator: WebBackNavigator? = null
    private lateinit var webView: WebView
    /**
     * Last depth parsed from the probe script, refreshed asynchronously, so it can lag behind the
     * page.
     */
    private var cachedBackDepth = 0
    /**
     * Set when the renderer is gone or during teardown; every WebView access below checks it
     * first.
     */
    private var webViewDestroyed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeWindow.apply(window)
        setContentView(R.layout.activity_main)

        // Connected before `configure`, which requires a non-null connector.
        playbackConnector = PlaybackServiceConnector(this).apply { connect() }
        webView = findViewById(R.id.web_host)
        EdgeToEdgeWindow.padSystemBars(findViewById(R.id.web_error_page))
        // Retry = full fresh page load from bundled assets.
        findViewById<View>(R.id.web_error_retry).setOnClickListener {
            showErrorPage(false)
            webView.loadUrl(WebViewHost.ENTRY_URL)
        }

        // Flag and bridge are cleared before `recreate()`, so this instance's
        // `onPause`/`onDestroy` skip the dead WebView.
        bridgeHost = WebViewHost.configure(
            webView = webView,
            playback = playbackConnector!!,
            onRendererGone = {
                webViewDestroyed = true
                bridgeHost = null
                recreate()
            },
            onLoadFailed = { showErrorPage(true) },
        )

        installBackNavigation()
        installDevFeedbackTool(this, webView)
        installDevDebugPanel(this, webView)
    }

    private fun installBackNavigation() {
        // A lambda rather than a value, so the navigator always reads the latest cached depth.
        val navigator = WebBackNavigator(webView) { cachedBackDepth }
        backNavigator = navigator

        // Let the web layer consume Back first; otherwise ask the page whether
        // Back should be handed off to the system.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (navigator.handleBackPressed()) {
                    refreshBackDepth()
                    return
                }
                // Re-probes the page because the cached depth may be stale.
                exitIfWebHasNoLayer { shouldExit ->
                    if (shouldExit) {
                        // Disabled around the re-dispatch so Back reaches the next handler instead
                        // of re-entering this callback.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })

        webView.setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                // Probed on the next frame and again after `ROUTE_SETTLE_MS`, to catch route
                // changes that finish after the tap; returning false leaves the touch unconsumed.
                v.post { refreshBackDepth() }
                v.postDelayed({ refreshBackDepth() }, ROUTE_SETTLE_MS)
            }
            false
        }
        refreshBackDepth()
    }

    private fun exitIfWebHasNoLayer(decide: (Boolean) -> Unit) {
        if (!::webView.isInitialized || webViewDestroyed) {
            decide(true)
            return
        }
        // If the probe returns depth 2, Back is handled in the page and exit is refused; depth 0
        // exits. A synchronous throw also exits.
        val ok = runCatching {
            webView.evaluateJavascript(WebBackNavigator.DEPTH_PROBE_SCRIPT) { raw ->
                cachedBackDepth = WebBackNavigator.parseDepth(raw)
                if (cachedBackDepth > 0) {
                    backNavigator?.handleBackPressed()
                    decide(false)
                } else {
                    decide(true)
                }
            }
        }.isSuccess
        if (!ok) decide(true)
    }

    private fun refreshBackDepth() {
        if (!::webView.isInitialized || webViewDestroyed) return
        runCatching {
            webView.evaluateJavascript(WebBackNavigator.DEPTH_PROBE_SCRIPT) { raw ->
                cachedBackDepth = WebBackNavigator.parseDepth(raw)
            }
        }
    }

    private fun showErrorPage(visible: Boolean) {
        findViewById<View>(R.id.web_error_page).visibility = if (visible) View.VISIBLE else View.GONE
        webView.visibility = if (visible) View.GONE else View.VISIBLE
        // Stops the failed load so it doesn't keep running behind the error page.
        if (visible) webView.stopLoading()
    }

    override fun onPause() {
        // Skip once the WebView is not yet created or already torn down.
        if (::webView.isInitialized && !webViewDestroyed) {
            // The bridge message is sent while the WebView is still running; `onResume` reverses
            // the order.
            bridgeHost?.lifecycle("inactive")
            WebViewHost.pause(webView)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized && !webViewDestroyed) {
            WebViewHost.resume(webView)
            bridgeHost?.lifecycle("foreground")
            refreshBackDepth()
        }
    }

    override fun onDestroy() {
        if (::webView.isInitialized && !webViewDestroyed) {
            // Set before teardown so later lifecycle calls become no-ops.
            webViewDestroyed = true
            WebViewHost.teardown(webView, bridgeHost)
            bridgeHost = null
        }
        playbackConnector?.release()
        super.onDestroy()
    }

    private companion object {
        const val ROUTE_SETTLE_MS = 120L
    }
}
