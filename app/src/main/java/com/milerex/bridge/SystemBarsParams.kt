/*
 * Request parameters naming which surface tone the system bars should use.
 */
package com.milerex.bridge

data class SystemBarsParams(val surface: SystemBarSurface) : RequestParams
