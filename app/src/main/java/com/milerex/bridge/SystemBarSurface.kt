/*
 * Two surface tones a system bars request can choose between.
 */
package com.milerex.bridge

enum class SystemBarSurface {
    LIGHT,
    DARK,
}
