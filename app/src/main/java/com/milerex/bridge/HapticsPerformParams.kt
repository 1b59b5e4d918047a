/*
 * Request parameters naming the single haptic kind to perform.
 */
package com.milerex.bridge

data class HapticsPerformParams(val semantic: HapticSemantic) : RequestParams
