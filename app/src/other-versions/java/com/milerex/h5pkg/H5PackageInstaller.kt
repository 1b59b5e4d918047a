package com.milerex.h5pkg

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Glues the offline-update pieces together. Given a [H5PackageSource] it fetches the manifest,
 * checks it with [ManifestVerifier], downloads the candidate package, confirms its size and bytes
 * against the manifest's size and digest, extracts it with [SafeZipExtractor] into a staging
 * directory, and activates it through [H5VersionStore].
 *
 * Every failure path returns a failed outcome without activating anything, and the partial
 * download and staging data are always cleaned up.
 */
class H5PackageInstaller(
    private val store: H5VersionStore,
    private val source: H5PackageSource,
    private val verifier: ManifestVerifier,
    private val extractor: SafeZipExtractor,
) {
    /** Serializes concurrent check-and-install cycles. */
    private val lock = Any()

    fun checkAndInstall(): InstallOutcome = synchronized(lock) {
        // No manifest or an IO failure means nothing to install, not a rejection.
        val manifestJson = try {
            source.fetchManifest() ?: return InstallOutcome.Unavailable
        } catch (e: IOException) {
            return InstallOutcome.Unavailable
        }
        val manifest = ManifestCodec.parse(manifestJson)
            ?: return InstallOutcome.Rejected(RejectReason.MALFORMED, "manifest could not be parsed")

        return when (val verdict = verifier.verify(manifest)) {
            is ManifestVerdict.Rejected ->
                InstallOutcome.Rejected(verdict.reason, verdict.detail)
            is ManifestVerdict.Accepted -> install(verdict.manifest)
        }
    }

    private fun install(manifest: H5ReleaseManifest): InstallOutcome {
        // The store's install lease is held for the whole download / verify / extract / activate cycle.
        store.beginInstall(manifest.version).use { return installUnderLease(manifest) }
    }

    private fun installUnderLease(manifest: H5ReleaseManifest): InstallOutcome {
        val versionRoot = store.stagingDir
        // For version v7 the archive is v7.zip.part.
        val archive = File(store.downloadsDir, "${manifest.version}$DOWNLOAD_SUFFIX")
        val staging = File(versionRoot, manifest.version)

        // Removes any partial download and staging data.
        fun cleanup() {
            archive.delete()
            staging.deleteRecursively()
        }

        store.downloadsDir.mkdirs()
        store.stagingDir.mkdirs()
        // Removes leftovers from an interrupted earlier attempt before writing.
        cleanup()

        return try {
            installFromPackage(manifest, archive, staging)
        } finally {
            // Runs after success too, so nothing from this attempt is left behind.
            cleanup()
        }
    }

    private fun installFromPackage(
        manifest: H5ReleaseManifest,
        archive: File,
        staging: File,
    ): InstallOutcome {
        // Download, bounded by the signed size so a hostile stream can't fill storage.
        val downloaded = try {
            source.openPackage(manifest.packagePath).use { input -> downloadBounded(input, archive, manifest.packageSize) }
        } catch (e: SizeExceededException) {
            return InstallOutcome.Failed(InstallFailure.SIZE_MISMATCH, "package exceeds signed size ${manifest.packageSize}")
        } catch (e: IOException) {
            return InstallOutcome.Failed(InstallFailure.DOWNLOAD_FAILED, e.message.orEmpty())
        }

        // This also catches a short download, since the bounded copy only rejects streams that are
        // too long.
        if (downloaded != manifest.packageSize) {
            return InstallOutcome.Failed(
                InstallFailure.SIZE_MISMATCH,
                "downloaded $downloaded bytes, manifest declares ${manifest.packageSize}",
            )
        }

        val digest = sha256Hex(archive)
        if (digest != manifest.packageSha256) {
            return InstallOutcome.Failed(InstallFailure.DIGEST_MISMATCH, "sha256 $digest does not match signed ${manifest.packageSha256}")
        }

        // Extraction into an isolated staging directory, only after the digest check above.
        when (val extraction = archive.inputStream().use { input -> extractor.extract(input, staging) }) {
            is ExtractResult.Rejected ->
                return InstallOutcome.Failed(InstallFailure.UNSAFE_ARCHIVE, "${extraction.reason}: ${extraction.detail}")
            is ExtractResult.Success -> Unit
        }

        // Activation metadata records the signed app version range and the bridge-protocol version.
        val metadata = buildMap {
            put("minAppVersion", manifest.minAppVersion)
            put("bridgeProtocolVersion", manifest.bridgeProtocolVersion)
            manifest.maxAppVersion?.let { put("maxAppVersion", it) }
        }
        // Activation happens only after the size, digest and extraction checks all passed.
        if (!store.activateWithMetadata(manifest.version, staging, manifest.releaseSequence, metadata)) {
            return InstallOutcome.Failed(InstallFailure.ACTIVATION_FAILED, "could not activate ${manifest.version}")
        }

        return InstallOutcome.Installed(
            version = manifest.version,
            sequence = manifest.releaseSequence,
            minAppVersion = manifest.minAppVersion,
            maxAppVersion = manifest.maxAppVersion,
            bridgeProtocolVersion = manifest.bridgeProtocolVersion,
        )
    }

    /**
     * Subclasses IOException so it can escape use. It must be caught before the generic
     * IOException branch.
     */
    private class SizeExceededException : IOException()

    private fun downloadBounded(input: InputStream, dest: File, maxBytes: Long): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        dest.outputStream().buffered().use { out ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Checked before writing, so at most maxBytes land on disk. With maxBytes 100000,
                // a second full 64 KiB read brings total to 131072 and none of that read is
                // written.
                if (total > maxBytes) throw SizeExceededException()
                out.write(buffer, 0, read)
            }
        }
        return total
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte, 64 characters in all. The comparison with the
        // manifest is exact, so case matters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /** Suffix of package files while they are being downloaded and verified. */
        const val DOWNLOAD_SUFFIX = ".zip.part"
    }
}
