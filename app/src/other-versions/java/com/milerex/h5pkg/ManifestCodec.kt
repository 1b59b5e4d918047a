package com.milerex.h5pkg

/**
 * Parse and canonically serialize [H5ReleaseManifest] for signing.
 */
data class ParsedManifest(
    val manifest: H5ReleaseManifest,
    /** The exact bytes that were/are signed. */
    val canonicalBytes: ByteArray,
    /** The manifest's signature field. */
    val signatureHex: String,
)

object ManifestCodec {

    /** The only schema version accepted by [parse]. */
    const val SCHEMA_VERSION: Int = 1

    const val SIGNATURE_ALGORITHM: String = "ECDSA-P256-SHA256"

    /** Fields covered by the signature. */
    internal val SIGNED_FIELDS = listOf(
        "schemaVersion", "version", "releaseSequence", "packagePath", "packageSha256",
        "packageSize", "minAppVersion", "maxAppVersion", "bridgeProtocolVersion",
        "rolloutPercent", "disabled", "signatureAlgorithm",
    )

    /**
     * Parses [json] into a [ParsedManifest], or null if the document is not a
     * well-formed manifest (missing/mistyped fields, unknown fields, no
     * signature, duplicate keys, or a schemaVersion other than
     * [SCHEMA_VERSION]).
     *
     * The decoder is strict (see JsonReader): float/NaN/decimal numbers and
     * duplicate object keys are rejected rather than coerced.
     */
    fun parse(json: String): ParsedManifest? {
        val fields = JsonReader.parseObject(json) ?: return null
        // A missing or non-string signature rejects before any other field is checked.
        val signature = fields["signature"] as? String ?: return null

        // Reject any field the client does not understand (incl. missing signed
        // fields below): the known field set is exactly SIGNED_FIELDS + signature.
        val unknown = fields.keys - SIGNED_FIELDS.toSet() - "signature"
        // Together with the next check, the key set must equal SIGNED_FIELDS plus signature
        // exactly.
        if (unknown.isNotEmpty()) return null
        // maxAppVersion must appear as a key even though its value may be JSON null.
        if (!fields.keys.containsAll(SIGNED_FIELDS)) return null

        // Strictly typed: the reader yields Long for integers, Boolean for
        // booleans, String for strings; a mistyped field fails the cast and
        // rejects.
        val schemaVersion = fields["schemaVersion"] as? Long ?: return null
        if (schemaVersion.toInt() != SCHEMA_VERSION) return null
        val disabled = fields["disabled"] as? Boolean ?: return null

        // maxAppVersion alone may be null; a present non-string value still rejects.
        val manifest = H5ReleaseManifest(
            version = fields["version"] as? String ?: return null,
            releaseSequence = fields["releaseSequence"] as? Long ?: return null,
            packagePath = fields["packagePath"] as? String ?: return null,
            packageSha256 = fields["packageSha256"] as? String ?: return null,
            packageSize = fields["packageSize"] as? Long ?: return null,
            minAppVersion = fields["minAppVersion"] as? String ?: return null,
            maxAppVersion = fields["maxAppVersion"]?.let { it as? String ?: return null },
            bridgeProtocolVersion = fields["bridgeProtocolVersion"] as? String ?: return null,
            rolloutPercent = (fields["rolloutPercent"] as? Long ?: return null).toInt(),
            disabled = disabled,
            signatureAlgorithm = fields["signatureAlgorithm"] as? String ?: return null,
        )

        // Signed bytes come from the parsed values of SIGNED_FIELDS only, excluding signature, not
        // from the received text.
        val canonicalBytes = canonicalBytes(SIGNED_FIELDS.associateWith { fields[it] })

        return ParsedManifest(manifest, canonicalBytes, signature)
    }

    /** Canonical UTF-8 JSON bytes of [fields] for signing. */
    fun canonicalBytes(fields: Map<String, Any?>): ByteArray =
        CanonicalJson.write(fields).toByteArray(Charsets.UTF_8)
}
