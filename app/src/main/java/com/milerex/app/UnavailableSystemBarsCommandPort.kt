/*
 * Fallback port that rejects every system bar change by returning false.
 */
package com.milerex.app

import com.milerex.bridge.SystemBarSurface

object UnavailableSystemBarsCommandPort : SystemBarsCommandPort {
    override fun apply(surface: SystemBarSurface): Boolean = false
}
