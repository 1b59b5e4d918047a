package com.milerex.bridge

/** Playback target codes. */
enum class PlaybackType(val wire: String) {
  /**
   * The wire string, not the enum name, is the code; renaming constants leaves it unchanged.
   */
  Scene("scene"),
  Content("content"),
}
