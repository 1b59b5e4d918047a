package com.milerex.app

import com.milerex.bridge.SystemBarSurface

/**
 * Application seam that may alter Android system bars.
 * Returns false when the change was not applied.
 */
fun interface SystemBarsCommandPort {
    fun apply(surface: SystemBarSurface): Boolean
}
