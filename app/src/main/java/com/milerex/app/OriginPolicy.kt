package com.milerex.app

import android.net.Uri

/**
 * Navigation policy of the WebView: a frame may only navigate to one of the frozen trusted
 * origins (https, default port, no user info).
 */
internal class OriginPolicy(
    private val trustedEntries: List<FrozenWebEntry> = FrozenWebHostConfig.trustedEntries,
) {
    fun allows(url: String, isMainFrame: Boolean): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return uri.scheme == "https" &&
            uri.userInfo == null &&
            uri.port == -1 &&
            trustedEntries.any { entry -> entry.host == uri.host }
    }
}
