/*
 * Error codes on the bridge, written to JSON by constant name.
 */
package com.milerex.bridge

enum class BridgeErrorCode {
    VERSION_INCOMPATIBLE,
    INVALID_REQUEST,
    NOT_READY,
    LOAD_FAILED,
    PLAYBACK_FAILED,
    UNSUPPORTED_OPERATION,
}
