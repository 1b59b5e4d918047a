/*
 * Decides whether a stored H5 package version can run on this host. The checker lambda reads that
 * version's metadata from the store and requires an exact bridge protocol match. It also requires
 * the app version to fall within the minimum and maximum, both inclusive, with the maximum
 * optional. Versions are parsed into integer lists and compared segment by segment, with missing
 * segments padded with 0. metadataOf writes the same keys that readRequirements reads.
 */
package com.milerex.app.h5

import com.milerex.h5pkg.H5VersionStore

/**
 * 从落盘的版本元数据读取每个 H5 包的
 * minAppVersion / maxAppVersion / bridgeProtocolVersion，与「原生 App 版本」与「当前 Bridge 协议版本」对比，
 * 决定某版本在当前安卓端是否可用。
 *
 * 设计要点：
 * - 这条检查只做「对元数据做版本比较」，不做验签；
 * - 任一必需字段缺失或无法解析 → 判不兼容（fail-closed）。
 */
class H5VersionCompatibility(
    private val store: H5VersionStore,
) {

    /** 构造一个 (version) -> Boolean。传入当前原生 App 版本与 Bridge 协议版本。*/
    fun checker(appVersion: String, bridgeProtocolVersion: String): (String) -> Boolean {
        return { version ->
            val req = readRequirements(version)
            // Null requirements mean the metadata is missing or a required field is absent or
            // empty, so the version is rejected.
            req != null &&
                req.bridgeProtocolVersion == bridgeProtocolVersion &&
                appVersionInWindow(appVersion, req)
        }
    }

    private fun appVersionInWindow(appVersion: String, req: Requirements): Boolean {
        // An app version that cannot be parsed rejects every package.
        val app = parseVersion(appVersion) ?: return false
        val min = parseVersion(req.minAppVersion) ?: return false
        if (compareVersions(app, min) < 0) return false
        // No maximum means no upper bound. For example, app "2.0" with min "1.5" passes.
        val max = req.maxAppVersion ?: return true
        // A maximum that is present but cannot be parsed rejects the version, unlike an absent
        // one.
        val maxParsed = parseVersion(max) ?: return false
        return compareVersions(app, maxParsed) <= 0
    }

    private fun readRequirements(version: String): Requirements? {
        val meta = store.readMetadata(version) ?: return null
        val min = meta[KEY_MIN_APP]?.takeIf { it.isNotEmpty() } ?: return null
        val bridge = meta[KEY_BRIDGE]?.takeIf { it.isNotEmpty() } ?: return null
        // An empty maximum is treated the same as an absent one.
        val max = meta[KEY_MAX_APP]?.takeIf { it.isNotEmpty() }
        return Requirements(min, max, bridge)
    }

    private data class Requirements(
        val minAppVersion: String,
        val maxAppVersion: String?,
        val bridgeProtocolVersion: String,
    )

    companion object {
        // 版本元数据中的兼容字段键。
        const val KEY_MIN_APP = "minAppVersion"
        const val KEY_MAX_APP = "maxAppVersion"
        const val KEY_BRIDGE = "bridgeProtocolVersion"

        /** 生成兼容键值（与 [checker] 读取对齐）。*/
        fun metadataOf(
            minAppVersion: String,
            maxAppVersion: String?,
            bridgeProtocolVersion: String,
        ): Map<String, String> {
            return buildMap {
                put(KEY_MIN_APP, minAppVersion)
                put(KEY_BRIDGE, bridgeProtocolVersion)
                if (maxAppVersion != null) put(KEY_MAX_APP, maxAppVersion)
            }
        }

        /**
         * 把形如「1」「1.2」「1.2.3」解析为整数列表；任一段非数字或为空 → null（fail-closed）。
         * 不接受负号/后缀/范围符，避免「1.0-beta」这类含糊输入被当成可用版本。
         */
        fun parseVersion(raw: String): List<Int>? {
            if (raw.isEmpty()) return null
            val parts = raw.split('.')
            // At most four segments are accepted, so "1.2.3.4.5" is rejected.
            if (parts.isEmpty() || parts.size > 4) return null
            val out = ArrayList<Int>(parts.size)
            for (part in parts) {
                // Empty segments such as in "1..2" or "1." are rejected. The nine-digit cap keeps
                // toInt within Int range, since 999999999 is below 2147483647.
                if (part.isEmpty() || part.length > 9) return null
                for (ch in part) if (!ch.isDigit()) return null
                out.add(part.toInt())
            }
            return out
        }

        /** 比较两个已解析版本：left<right 负、相等零、left>right 正；缺失段按 0 补齐。*/
        fun compareVersions(left: List<Int>, right: List<Int>): Int {
            // Padding makes [1,2] equal to [1,2,0]. For [1,10] against [1,9], the second segment
            // decides, and 10 > 9 gives a positive result.
            val n = maxOf(left.size, right.size)
            for (i in 0 until n) {
                val x = if (i < left.size) left[i] else 0
                val y = if (i < right.size) right[i] else 0
                if (x != y) return x.compareTo(y)
            }
            return 0
        }
    }
}
