/*
 * WebViewClient that serves requests through a WebViewAssetLoader and cancels navigations the
 * OriginPolicy rejects. It forwards navigation milestones to an optional bridge host and insets
 * injector. Main-frame load errors, and HTTP statuses of 400 or above, trigger onLoadFailed. When
 * the renderer dies, it closes the bridge, detaches and destroys the WebView, and then passes it
 * to onRendererGone.
 */
package com.milerex.app

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

internal class FixedOriginWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val originPolicy: OriginPolicy,
    private val bridgeHost: WebMessageBridgeHost? = null,
    private val onRendererGone: (WebView) -> Unit = {},
    private val onLoadFailed: (WebView) -> Unit = {},
    private val insetsInjector: SafeAreaInsetsInjector? = null
) : WebViewClient() {
    // Becomes true at the first onPageStarted and is never reset.
    private var initialPageStarted = false

    // When the loader returns null, the WebView fetches the request itself.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    // Returning true cancels the load, so a URL the policy does not allow is blocked.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !originPolicy.allows(request.url.toString(), request.isForMainFrame)

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        if (request.isForMainFrame) onLoadFailed(view)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // For example, a 404 on the main document fails the load, while a 500 on an image is
        // ignored.
        if (request.isForMainFrame && errorResponse.statusCode >= 400) onLoadFailed(view)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // The first page start is the initial load; only later navigations
        // notify the bridge host.
        if (initialPageStarted) {
            bridgeHost?.onNavigationStarted()
        } else {
            initialPageStarted = true
        }
        // Unlike the bridge host, the injector is told about every start, including the first.
        insetsInjector?.onNavigationStarted()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
        bridgeHost?.onPageCommitVisible(url)
        insetsInjector?.onPageCommitVisible(url)
        super.onPageCommitVisible(view, url)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Tear down the dead WebView and let the owner recover.
        bridgeHost?.close()
        (view.parent as? ViewGroup)?.removeView(view)
        view.removeAllViews()
        view.destroy()
        // Called last, so the owner receives a WebView that is already destroyed.
        onRendererGone(view)
        // Returning true reports the crash as handled, so the app process is not killed.
        return true
    }
}
