/*
 * Request parameters for starting a focus session with one configuration.
 */
package com.milerex.bridge

data class FocusStartParams(val config: FocusConfig) : RequestParams
