/*
 * Field-less singleton implementing PlaybackAuthorization; as a data object it compares equal to
 * itself and prints its own name.
 */
package com.milerex.bridge

data object FullAuthorization : PlaybackAuthorization
