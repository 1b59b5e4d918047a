package com.milerex.bridge

/**
 * Reasons the effective output volume is being scaled. The active ones are
 * listed on [VolumeState.activeAttenuations].
 *
 * [wire] is the serialized name of each value.
 */
enum class VolumeAttenuation(val wire: String) {
    /**
     * Renaming a constant keeps its serialized name; editing a wire string changes it.
     */
    BaseMix("base_mix"),
    IntensityLevel("intensity_level"),
    SystemDuck("system_duck"),
    TimerFade("timer_fade"),
    PreviewFade("preview_fade"),
    NapAlarm("nap_alarm"),
}
