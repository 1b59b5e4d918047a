/*
 * Sends text over one WebMessagePortCompat; a failed post closes the transport, after which every
 * postText returns false without touching the port.
 */
package com.milerex.app

import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat

class WebMessagePortTransport(
    private val port: WebMessagePortCompat
) : BridgeMessageTransport {
    private var closed = false

    override fun postText(message: String): Boolean {
        if (closed) {
            return false
        }
        return runCatching {
            port.postMessage(WebMessageCompat(message))
            true
        }.getOrElse {
            close()
            false
        }
    }

    override fun close() {
        // Closing twice does nothing, and errors from closing the port are ignored.
        if (!closed) {
            closed = true
            runCatching(port::close)
        }
    }
}
