/*
 * Outbound bridge channel that posts text, reporting success as a Boolean, and closes.
 */
package com.milerex.app

internal interface BridgeMessageTransport {
    fun postText(message: String): Boolean
    fun close()
}
