/*
 * Reply to a system bars request, reporting whether it was applied.
 */
package com.milerex.bridge

data class SystemBarsResult(val applied: Boolean)
