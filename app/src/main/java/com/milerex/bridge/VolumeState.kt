package com.milerex.bridge

/**
 * Current volume [level] together with the attenuations that are active.
 */
data class VolumeState(
    val level: Float,
    val activeAttenuations: List<VolumeAttenuation> = emptyList(),
)
