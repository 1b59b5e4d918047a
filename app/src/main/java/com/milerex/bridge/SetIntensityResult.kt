/*
 * Result carrying the intensity tier returned for a set-intensity request.
 */
package com.milerex.bridge

data class SetIntensityResult(
  val intensity: IntensityTier,
)
