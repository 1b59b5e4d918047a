package com.milerex.app

import android.webkit.WebView

/**
 * Decides whether Android's Activity-level back press should be handled as an in-app step-back.
 * The web layer is asked first whether it has any in-app steps left.
 */
class WebBackNavigator(
    private val webView: WebView,
    /**
     * Synchronously reads how many in-app steps are currently open. If the reader throws,
     * the depth counts as zero, so the back press is handed over to the system.
     */
    private val depthReader: () -> Int,
) {
    /** Returns true if the event was consumed as an in-app step-back, false if the Activity
     * should fall through to its default back behavior. */
    fun handleBackPressed(): Boolean {
        val depth = runCatching { depthReader() }.getOrDefault(0)
        if (depth <= 0) return false
        runCatching {
            webView.evaluateJavascript(BACK_PRESSED_SCRIPT, null)
        }
        return true
    }

    companion object {
        /** Name of the web-layer global that holds the current in-app back depth. */
        const val DEPTH_GLOBAL = "__MEDITATION_BACK_DEPTH__"

        /** Reads [DEPTH_GLOBAL]. */
        const val DEPTH_PROBE_SCRIPT =
            "window.$DEPTH_GLOBAL"

        /** Notifies the web layer that the system back was pressed. */
        const val BACK_PRESSED_SCRIPT =
            "window.dispatchEvent(new Event('meditation-native-back-pressed'));"

        /** Parses the JSON-encoded string [WebView.evaluateJavascript] hands to its callback
         * back into an Int. Defaults to 0 ("nothing to consume, let Android handle the back
         * press normally") for any value that isn't a plain valid number -- null, "undefined",
         * a string, NaN, Infinity, or a negative number. */
        fun parseDepth(raw: String?): Int {
            val text = raw?.trim()
            if (text.isNullOrEmpty() || text == "null" || text == "undefined") return 0
            if (text.startsWith("\"")) return 0
            val value = text.toDoubleOrNull() ?: return 0
            if (!value.isFinite() || value < 0.0) return 0
            return value.toInt()
        }
    }
}
