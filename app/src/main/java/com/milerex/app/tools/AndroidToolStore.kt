/*
 * Persists one ToolRecord as a JSON object in an AtomicFile and reads it back under strict shape
 * checks. save writes version, sequence, alarm and an optional focus object. load accepts only
 * exactly those keys, version 1 and a non-negative sequence, and leaves session and alarm decoding
 * to ToolWire. Any mismatch throws instead of yielding a partial record, and load returns null
 * only when neither the state file nor its backup exists.
 */
package com.milerex.app.tools

import android.util.AtomicFile
import com.milerex.bridge.ToolWire
import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Atomic JSON store. Corrupt or unknown state fails closed. */
class AndroidToolStore(directory: File) : ToolStateStore {
    private val file = AtomicFile(File(directory, "tools-state-v1.json"))

    override fun load(): ToolRecord? {
        val bytes = try {
            file.readFully()
        } catch (error: FileNotFoundException) {
            // If the read fails while the base or .bak file still exists, the state is unreadable
            // rather than absent, so the error propagates.
            if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) throw error
            return null
        }
        // Files over 64 KiB are rejected before parsing.
        require(bytes.size <= 65_536) { "Tool state exceeds its bounded format." }
        val root = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        // The key set must match exactly, so an extra or missing key fails rather than being
        // half-read.
        require(root.keys == setOf("version", "sequence", "focus", "alarm"))
        require(root["version"]?.jsonPrimitive?.intOrNull == 1)
        return ToolRecord(
            sequence = requireNotNull(root["sequence"]?.jsonPrimitive?.longOrNull).also { require(it >= 0) },
            focus = root["focus"].takeUnless { it == JsonNull }?.let {
                val focus = it.jsonObject
                require(focus.keys == setOf("session", "monotonicDeadlineMs", "bootId", "completionCuePending"))
                FocusRecord(
                    requireNotNull(ToolWire.readFocus(focus["session"])),
                    focus["monotonicDeadlineMs"].takeUnless { value -> value == JsonNull }?.jsonPrimitive?.longOrNull,
                    requireNotNull(focus["bootId"]?.jsonPrimitive?.contentOrNull),
                    requireNotNull(focus["completionCuePending"]?.jsonPrimitive?.booleanOrNull),
                )
            },
            alarm = requireNotNull(ToolWire.readAlarm(root["alarm"])),
        )
    }

    override fun save(record: ToolRecord) {
        file.baseFile.parentFile?.mkdirs()
        val json = buildJsonObject {
            put("version", 1)
            put("sequence", record.sequence)
            put("alarm", ToolWire.alarm(record.alarm))
            put("focus", record.focus?.let { focus ->
                buildJsonObject {
                    put("session", ToolWire.focus(focus.session))
                    put("monotonicDeadlineMs", focus.monotonicDeadlineMs?.let(::JsonPrimitive) ?: JsonNull)
                    put("bootId", focus.bootId)
                    put("completionCuePending", focus.completionCuePending)
                }
            } ?: JsonNull)
        }.toString().encodeToByteArray()
        // finishWrite commits the new contents. On failure, failWrite discards the partial write,
        // keeping the previous state, and the error is rethrown.
        val stream = file.startWrite()
        try {
            stream.write(json)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }
}
