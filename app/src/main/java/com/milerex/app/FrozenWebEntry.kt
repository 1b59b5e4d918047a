/*
 * Pairs a web origin with an entry path; the host is parsed once at construction, while the full
 * URL is rebuilt on each read.
 */
package com.milerex.app

import java.net.URI

data class FrozenWebEntry(
    val origin: String,
    val entryPath: String,
) {
    val host: String = URI(origin).host

    val entryUrl: String
        get() = "$origin$entryPath"
}
