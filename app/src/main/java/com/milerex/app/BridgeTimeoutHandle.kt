/*
 * Handle returned for a scheduled timeout, letting the caller cancel it.
 */
package com.milerex.app

internal interface BridgeTimeoutHandle { fun cancel() }
