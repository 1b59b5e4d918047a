/*
 * Maps each haptic kind to the lowercase string used for it on the wire.
 */
package com.milerex.bridge

enum class HapticSemantic(val wireName: String) {
    LIGHT("light"),
    MEDIUM("medium"),
    HEAVY("heavy"),
    SOFT("soft"),
    RIGID("rigid"),
    SELECTION("selection"),
    SUCCESS("success"),
    WARNING("warning"),
    ERROR("error"),
    PEEK("peek"),
    POP("pop"),
    VIBRATION("vibration");

    companion object {
        /**
         * Scans the entries in order and returns null for a null or unmatched value; matching is
         * case-sensitive, so "Light" gives null while "light" gives LIGHT.
         */
        fun fromWireName(value: String?): HapticSemantic? =
            entries.firstOrNull { it.wireName == value }
    }
}
