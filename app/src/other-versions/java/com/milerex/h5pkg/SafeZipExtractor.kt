package com.milerex.h5pkg

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * Safely extracts a package archive stream into a target directory.
 *
 * Every byte of the archive is first buffered (bounded), its **central
 * directory** is decoded as an independent cross-check, and only then
 * `ZipInputStream` walks the local entries.
 *
 * Defenses (fail-closed):
 *  - entry count / per-entry bytes / total bytes bounds
 *  - compression-ratio bomb detection
 *  - path traversal, absolute paths, NUL, backslash aliases, path-depth bounds
 *  - duplicate entry names
 *  - entries present only locally or only in the central directory
 *  - unsafe central-directory entry types (device nodes / symlinks / fifos)
 *  - canonical-path containment check after each resolve
 *  - a required `index.html` entry point
 *
 * A rejection clears the contents of [targetDir], leaving no partial version
 * directory behind, and returns a reasoned [ExtractResult.Rejected].
 */
class SafeZipExtractor(
    private val limits: ExtractLimits = ExtractLimits(),
) {

    fun extract(source: InputStream, targetDir: File): ExtractResult {
        // ArchiveTooLargeException is an IOException, so its catch must stay ahead of the
        // IOException one or an oversized stream would be reported as malformed.
        val archiveBytes = try {
            // The whole archive is held in memory so the central directory can be read before any
            // local entry. Capping the compressed stream at maxTotalBytes also bounds that buffer.
            source.readBoundedBytes(limits.maxTotalBytes)
        } catch (e: ArchiveTooLargeException) {
            return ExtractResult.Rejected(ExtractRejectReason.TOTAL_TOO_LARGE, "archive stream exceeds maxTotalBytes")
        } catch (e: IOException) {
            return ExtractResult.Rejected(ExtractRejectReason.MALFORMED_ARCHIVE, "unreadable archive: ${e.message}")
        }

        val central = try {
            // Keys are entry names. Values are read as unix modes by requireSafeEntryType. The map
            // is only cross-checked against the local walk, never used to locate data.
            CentralDirectory.read(archiveBytes)
        } catch (e: IOException) {
            return ExtractResult.Rejected(ExtractRejectReason.MALFORMED_ARCHIVE, "unreadable central directory: ${e.message}")
        }

        targetDir.mkdirs()
        val canonicalTarget = targetDir.canonicalFile

        return try {
            extractEntries(archiveBytes, canonicalTarget, central)
        } catch (rejected: RejectedException) {
            // Defense in depth: never leave a partially-extracted version dir.
            targetDir.clearContents()
            ExtractResult.Rejected(rejected.reason, rejected.detail)
        } catch (e: IOException) {
            targetDir.clearContents()
            ExtractResult.Rejected(ExtractRejectReason.MALFORMED_ARCHIVE, "cannot write entry: ${e.message}")
        }
    }

    private fun extractEntries(
        archiveBytes: ByteArray,
        canonicalTarget: File,
        central: Map<String, Int>,
    ): ExtractResult {
        var entryCount = 0
        var fileCount = 0L
        var totalBytes = 0L
        var hasIndexHtml = false
        val seenNames = LinkedHashSet<String>()

        // ZipInputStream reads local headers in stream order, independently of the central
        // directory decoded above.
        ZipInputStream(archiveBytes.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = try {
                    zip.nextEntry
                } catch (e: ZipException) {
                    throw RejectedException(ExtractRejectReason.MALFORMED_ARCHIVE, "malformed entry: ${e.message}")
                } catch (e: IOException) {
                    throw RejectedException(ExtractRejectReason.MALFORMED_ARCHIVE, "truncated archive: ${e.message}")
                } ?: break

                entryCount++
                if (entryCount > limits.maxEntries) {
                    throw RejectedException(ExtractRejectReason.TOO_MANY_ENTRIES, "entry count exceeds ${limits.maxEntries}")
                }

                val name = entry.name
                // Names are validated before being recorded or resolved, so no rejected name ever
                // reaches the filesystem.
                validateEntryName(name)

                // Duplicates are compared as exact strings, after the checks above.
                if (!seenNames.add(name)) {
                    throw RejectedException(
                        ExtractRejectReason.INCONSISTENT_ARCHIVE,
                        "duplicate entry name: $name",
                    )
                }

                // Every local entry must also be listed centrally, so a reader that trusts only
                // the central directory cannot see a different file set.
                if (!central.containsKey(name)) {
                    throw RejectedException(
                        ExtractRejectReason.INCONSISTENT_ARCHIVE,
                        "entry present locally but absent from central directory: $name",
                    )
                }

                // The lookup relies on the containsKey check above having passed.
                requireSafeEntryType(name, central)

                val outFile = resolveInside(canonicalTarget, name)

                if (entry.isDirectory) {
                    // mkdirs returns false for an existing directory, so the isDirectory check
                    // must come first.
                    if (!outFile.isDirectory && !outFile.mkdirs()) {
                        throw RejectedException(ExtractRejectReason.MALFORMED_ARCHIVE, "cannot create directory: $name")
                    }
                } else {
                    // A file may arrive without a directory entry for its parent. If creation
                    // fails, opening the output throws an IOException, which extract turns into a
                    // rejection.
                    outFile.parentFile?.mkdirs()
                    // The running total is passed in so the total cap is enforced mid-entry, not
                    // only between entries.
                    val written = copyEntryBounded(zip, outFile, name, totalBytes)
                    totalBytes += written
                    // The ratio is checked only after the entry is fully written. On rejection the
                    // written file is removed when extract clears the target.
                    enforceCompressionRatio(entry, written, name)
                    fileCount++
                    if (name == ENTRY_POINT) hasIndexHtml = true
                }

                try {
                    zip.closeEntry()
                } catch (e: IOException) {
                    throw RejectedException(ExtractRejectReason.MALFORMED_ARCHIVE, "truncated entry: ${e.message}")
                }
            }
        }

        // Names listed centrally but never seen in the local walk.
        val centralOnly = central.keys - seenNames
        if (centralOnly.isNotEmpty()) {
            throw RejectedException(
                ExtractRejectReason.INCONSISTENT_ARCHIVE,
                "entries in central directory but absent locally: ${centralOnly.sorted().joinToString()}",
            )
        }
        // Only a root-level regular file named exactly index.html counts; "sub/index.html" or a
        // directory entry does not.
        if (!hasIndexHtml) {
            throw RejectedException(ExtractRejectReason.MISSING_ENTRY_POINT, "package has no $ENTRY_POINT")
        }
        return ExtractResult.Extracted(fileCount = fileCount, totalBytes = totalBytes)
    }

    /** Rejects entry names that could escape the version directory or alias another file. */
    private fun validateEntryName(name: String) {
        if (name.isEmpty()) {
            throw RejectedException(ExtractRejectReason.MALFORMED_ARCHIVE, "empty entry name")
        }
        if (name.startsWith("/")) {
            throw RejectedException(ExtractRejectReason.ABSOLUTE_PATH, name)
        }
        // Rejects drive-letter forms like "C:x", and any name whose second character is ':'.
        if (name.length >= 2 && name[1] == ':') {
            throw RejectedException(ExtractRejectReason.ABSOLUTE_PATH, name) // windows absolute path
        }
        if (name.startsWith("\\")) {
            throw RejectedException(ExtractRejectReason.ABSOLUTE_PATH, name)
        }
        if (name.contains('\u0000')) {
            throw RejectedException(ExtractRejectReason.MALFORMED_ARCHIVE, "NUL byte in entry name")
        }
        // '\' is rejected outright: ZIP specifies '/' separators, and a backslash
        // can alias another entry once a client normalizes separators.
        val segments = name.split('/', '\\')
        // Splitting on both separators lets "..\\x" report as traversal before the generic
        // backslash check below.
        if (segments.any { it == ".." }) {
            throw RejectedException(ExtractRejectReason.PATH_TRAVERSAL, name)
        }
        if (name.contains('\\')) {
            throw RejectedException(ExtractRejectReason.PATH_TRAVERSAL, "backslash in entry name: $name")
        }
        // "." and empty segments don't count: "a/./b/" splits to [a, ., b, ""] and has depth 2.
        val depth = segments.count { it.isNotEmpty() && it != "." }
        if (depth > limits.maxPathDepth) {
            throw RejectedException(ExtractRejectReason.PATH_TOO_DEEP, "$name (depth $depth)")
        }
    }

    private fun resolveInside(canonicalTarget: File, name: String): File {
        val candidate = File(canonicalTarget, name)
        val canonical = try {
            candidate.canonicalFile
        } catch (e: IOException) {
            throw RejectedException(ExtractRejectReason.PATH_TRAVERSAL, "unresolvable path: $name")
        }
        // The separator suffix keeps a sibling such as ".../v10/x" from matching target ".../v1".
        // Equality covers entries like "./" that resolve to the target itself.
        val inside = canonical == canonicalTarget ||
            canonical.path.startsWith(canonicalTarget.path + File.separator)
        if (!inside) {
            throw RejectedException(ExtractRejectReason.PATH_TRAVERSAL, name)
        }
        // The canonical path is returned, so writes go to the resolved location that was checked.
        return canonical
    }

    /** Streams one entry to [destination], enforcing byte bounds while reading. */
    private fun copyEntryBounded(
        zip: ZipInputStream,
        destination: File,
        name: String,
        alreadyWrittenTotal: Long,
    ): Long {
        var written = 0L
        val buffer = ByteArray(64 * 1024)
        destination.outputStream().buffered().use { out ->
            while (true) {
                val n = try {
                    zip.read(buffer)
                } catch (e: IOException) {
                    throw RejectedException(ExtractRejectReason.MALFORMED_ARCHIVE, "truncated entry $name: ${e.message}")
                }
                if (n < 0) break
                written += n
                // The check runs before the chunk is written, so a file never holds more than
                // maxEntryBytes.
                if (written > limits.maxEntryBytes) {
                    throw RejectedException(ExtractRejectReason.ENTRY_TOO_LARGE, "$name exceeds ${limits.maxEntryBytes}")
                }
                // alreadyWrittenTotal counts every earlier file in this archive.
                if (alreadyWrittenTotal + written > limits.maxTotalBytes) {
                    throw RejectedException(ExtractRejectReason.TOTAL_TOO_LARGE, "total exceeds ${limits.maxTotalBytes}")
                }
                out.write(buffer, 0, n)
            }
        }
        return written
    }

    private fun enforceCompressionRatio(entry: ZipEntry, written: Long, name: String) {
        val compressed = entry.compressedSize
        // compressedSize is -1 when unknown, which skips the check. Entries under 64 KiB are never
        // ratio-checked.
        if (compressed > 0 && written > 0 && written >= COMPRESSION_RATIO_FLOOR_BYTES) {
            // Integer division: 1,048,576 bytes from 4,096 compressed gives ratio 256.
            if (written / compressed > limits.maxCompressionRatio) {
                throw RejectedException(
                    ExtractRejectReason.COMPRESSION_BOMB,
                    "$name ratio ${written / compressed} exceeds ${limits.maxCompressionRatio}",
                )
            }
        }
    }

    /**
     * Interprets the central-directory unix mode of [name] when present. A mode
     * of 0 means the archive carries no unix metadata at all and is accepted.
     * Anything that is not a regular file or directory — character device,
     * block device, symlink, fifo, socket — is refused.
     */
    private fun requireSafeEntryType(name: String, unixModes: Map<String, Int>) {
        val unixMode = unixModes[name] ?: return
        // S_IFMT keeps only the file-type bits. Mode 0o100644 gives 0x8000 (regular). A symlink
        // mode 0o120777 gives 0xA000 and is refused.
        val fileType = unixMode and S_IFMT
        if (fileType == 0 || fileType == S_IFREG || fileType == S_IFDIR) return
        throw RejectedException(
            ExtractRejectReason.UNSAFE_ENTRY_TYPE,
            "$name has non-regular unix mode 0${unixMode.toString(8)}",
        )
    }

    /** Thrown when the archive stream exceeds the total-bytes limit. */
    private class ArchiveTooLargeException : IOException()

    /**
     * A RuntimeException, so it passes through the IOException handlers inside extractEntries and
     * reaches extract's dedicated catch.
     */
    private class RejectedException(val reason: ExtractRejectReason, val detail: String) : RuntimeException(detail)

    private companion object {
        const val ENTRY_POINT = "index.html"
        const val COMPRESSION_RATIO_FLOOR_BYTES = 64L * 1024
        const val S_IFREG = 0x8000
        const val S_IFDIR = 0x4000
        const val S_IFMT = 0xF000

        /** Bounded archive slurp: throws before buffering past [limit]. */
        fun InputStream.readBoundedBytes(limit: Long): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            var seen = 0L
            while (true) {
                val n = read(buffer)
                if (n < 0) break
                seen += n
                // The throw comes before the offending chunk is stored. A stream of exactly limit
                // bytes is accepted.
                if (seen > limit) throw ArchiveTooLargeException()
                out.write(buffer, 0, n)
            }
            return out.toByteArray()
        }

        fun File.clearContents() {
            // listFiles returns null when the path is not a readable directory, and then nothing
            // is deleted.
            listFiles()?.forEach { it.deleteRecursively() }
        }
    }
}
