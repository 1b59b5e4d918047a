/*
 * Persists and reloads one ToolRecord; load may return null instead.
 */
package com.milerex.app.tools

interface ToolStateStore {
    fun load(): ToolRecord?
    fun save(record: ToolRecord)
}
