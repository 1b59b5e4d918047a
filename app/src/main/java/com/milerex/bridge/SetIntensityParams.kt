/*
 * Request params carrying the intensity tier to set.
 */
package com.milerex.bridge

data class SetIntensityParams(
  val level: IntensityTier,
) : RequestParams
