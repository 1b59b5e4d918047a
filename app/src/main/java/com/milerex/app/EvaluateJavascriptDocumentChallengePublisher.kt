/*
 * Publishes a document nonce and frozen host version info into the page with one script. The
 * script sets two window globals and then dispatches the challenge event. Nothing runs unless the
 * URL passes isPhysicalWebEntryUrl and the nonce matches DOCUMENT_NONCE.
 */
package com.milerex.app

import android.webkit.WebView
import org.json.JSONObject

internal class EvaluateJavascriptDocumentChallengePublisher : DocumentChallengePublisher {
    override fun publish(webView: WebView, committedUrl: String, nonce: String) {
        if (!isPhysicalWebEntryUrl(committedUrl) ||
            !DOCUMENT_NONCE.matches(nonce)
        ) return
        val quotedNonce = JSONObject.quote(nonce)
        val hostVersion = JSONObject()
            .put("appVersion", HostVersionInfo.appVersion)
            .put("bridgeProtocolVersion", HostVersionInfo.bridgeProtocolVersion)
        // The globals are assigned before the event fires, so listeners can already read them.
        webView.evaluateJavascript(
            "window.$NATIVE_HOST_VERSION_NAME=Object.freeze(" +
                hostVersion +
                ");window.$NATIVE_DOCUMENT_NONCE_NAME=" +
                quotedNonce +
                ";window.dispatchEvent(new Event(" +
                "'$NATIVE_DOCUMENT_CHALLENGE_EVENT'));",
            null
        )
    }
}
