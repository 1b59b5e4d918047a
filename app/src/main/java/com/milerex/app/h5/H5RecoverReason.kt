package com.milerex.app.h5

/** Closed list of causes [H5RuntimeCoordinator.recoverFrom] accepts. */
enum class H5RecoverReason {
    READY_TIMEOUT,
    RENDERER_GONE,
    ENTRY_LOAD_FAILED,
    SOURCE_MISSING,
    REVOKED,
}
