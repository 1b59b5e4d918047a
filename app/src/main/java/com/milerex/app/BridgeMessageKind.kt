/*
 * The two kinds of incoming bridge message: text or array buffer.
 */
package com.milerex.app

internal enum class BridgeMessageKind { TEXT, ARRAY_BUFFER }
