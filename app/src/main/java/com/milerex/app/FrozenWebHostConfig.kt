/*
 * Defines the bundled asset entry and the remote entry set by the build, and collects their
 * origins into the set allowed to use the bridge.
 */
package com.milerex.app

object FrozenWebHostConfig {
    val appassetsEntry = FrozenWebEntry(
        origin = APPASSETS_ORIGIN,
        entryPath = "/assets/web/index.html",
    )
    val remoteEntry = FrozenWebEntry(
        origin = BuildConfig.WEB_REMOTE_ORIGIN,
        entryPath = BuildConfig.WEB_REMOTE_ENTRY_PATH,
    )
    val apiOrigin = "https://meditation-api.example"
    val trustedEntries = listOf(appassetsEntry, remoteEntry)
    val allowedBridgeOrigins = trustedEntries.map { it.origin }.toSet()
}
