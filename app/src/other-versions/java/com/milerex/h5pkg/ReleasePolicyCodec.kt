package com.milerex.h5pkg

/**
 * Strict JSON codec for [ReleasePolicy]. Unknown / missing / ambiguous fields are
 * rejected, every field is signed, and the canonical signed body is the canonical
 * serialization of the decoded fields (never input bytes).
 */
object ReleasePolicyCodec {

    /** Supported strict schema version; any other value is fail-closed. */
    const val SCHEMA_VERSION: Int = 1

    internal val SIGNED_FIELDS = listOf(
        "schemaVersion", "policySequence", "revokedVersions", "signatureAlgorithm",
    )

    fun parse(json: String): ParsedReleasePolicy? {
        val obj = JsonReader.parseObject(json) ?: return null
        // A missing or non-string signature rejects the whole policy.
        val signature = obj["signature"] as? String ?: return null

        // Strict field set: exactly the signed fields plus the detached signature.
        val allowed = SIGNED_FIELDS.toSet() + "signature"
        if (obj.keys - allowed != emptySet<String>()) return null
        if (!obj.keys.containsAll(SIGNED_FIELDS)) return null

        val schemaVersion = (obj["schemaVersion"] as? Long)?.toInt() ?: return null
        if (schemaVersion != SCHEMA_VERSION) return null

        val policySequence = obj["policySequence"] as? Long ?: return null
        // Zero and negative sequences are rejected.
        if (policySequence <= 0) return null

        val revoked = obj["revokedVersions"] as? String ?: return null
        // Blank entries are dropped, so "a, ,b" gives {a, b} and an empty string gives no revoked
        // versions.
        val revokedVersions = revoked.split(',').map { it.trim() }
            .filter { it.isNotEmpty() }.toSet()

        val algorithm = obj["signatureAlgorithm"] as? String ?: return null

        val policy = ReleasePolicy(policySequence, revokedVersions, algorithm)

        // Canonical signed bytes = canonical JSON of the decoded fields,
        // independent of input whitespace / key order.
        val signedFields = SIGNED_FIELDS.associateWith { obj[it] }
        // The signature covers revokedVersions as the raw decoded string, before split and trim,
        // so "a, b" and "a,b" sign differently yet yield the same set.
        val canonical = canonicalBytes(signedFields)

        return ParsedReleasePolicy(policy, canonical, signature)
    }

    /** Canonical signed bytes for decoded [fields] (deterministic serialization). */
    fun canonicalBytes(fields: Map<String, Any?>): ByteArray =
        CanonicalJson.write(fields).toByteArray(Charsets.UTF_8)
}
