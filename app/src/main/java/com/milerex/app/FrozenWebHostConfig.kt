package com.milerex.app

object FrozenWebHostConfig {
    val appassetsEntry = FrozenWebEntry(
        origin = "https://appassets.androidplatform.net",
        entryPath = "/assets/web/index.html",
    )
    val remoteEntry = FrozenWebEntry(
        origin = "https://h5.test.invalid",
        entryPath = "/index.html",
    )
    val apiOrigin = "https://meditation-api.example"
    val trustedEntries = listOf(appassetsEntry, remoteEntry)
    val allowedBridgeOrigins = trustedEntries.map { it.origin }.toSet()
}
