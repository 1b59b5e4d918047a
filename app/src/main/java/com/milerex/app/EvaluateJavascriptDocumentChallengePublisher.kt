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
        webView.evaluateJavascript(
            "window.__MEDITATION_NATIVE_HOST_VERSION__=Object.freeze(" +
                hostVersion +
                ");window.__MEDITATION_NATIVE_DOCUMENT_NONCE__=" +
                quotedNonce +
                ";window.dispatchEvent(new Event(" +
                "'meditation-native-document-challenge'));",
            null
        )
    }
}
