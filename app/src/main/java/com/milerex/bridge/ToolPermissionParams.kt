/*
 * Request parameters naming the kind of permission to request.
 */
package com.milerex.bridge

data class ToolPermissionParams(val kind: String) : RequestParams
