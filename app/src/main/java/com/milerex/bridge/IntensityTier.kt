/*
 * Three strength tiers, each with a wire string and a gain rising from 0.4 to 1.0.
 */
package com.milerex.bridge

enum class IntensityTier(val wire: String, val gain: Float) {
    Weak("weak", 0.4f),
    Medium("medium", 0.7f),
    Strong("strong", 1.0f),
}
