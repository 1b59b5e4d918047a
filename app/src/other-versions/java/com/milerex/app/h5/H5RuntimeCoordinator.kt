package com.milerex.app.h5

import com.milerex.h5pkg.H5VersionStore
import com.milerex.h5pkg.VersionHealth
import java.io.File

/**
 * The Activity-independent authority for which H5 version the application runs.
 * It resolves a candidate version on cold start, records the `ready` signal, and
 * - with [recoverFrom] - moves an in-process recovery onto another runnable
 * version. When no installed version remains, [runningVersion] is null and the
 * built-in assets run.
 */
class H5RuntimeCoordinator(
    private val store: H5VersionStore,
    private val compatibility: (String) -> Boolean = { true },
    private val session: H5ProcessSession = H5ProcessSession.current(),
    private val installedPackagesEnabled: Boolean = true,
) {
    /** The version this renderer is running, or null when it runs the built-in assets. */
    var runningVersion: String? = null
        private set

    /** The directory to load, or null when the built-in assets run. */
    val runningVersionDirectory: File?
        get() = runningVersion?.let { File(store.versionsDir, it) }

    // Reset whenever a version is chosen, so markReady runs at most once per load.
    private var readyRecorded = false
    var recoveredThisSession = false // set once an in-process recovery has happened
        private set
    private var recoveryAttempts = 0 // recoverFrom calls so far

    /** True when the version we expect on disk is present. Built-in always passes. */
    fun isRunningSourceAvailable(): Boolean =
        runningVersionDirectory?.let { File(it, "index.html").isFile } ?: true

    /** True when the version we expect is revoked. Built-in is never revoked. */
    fun isRunningVersionRevoked(): Boolean = runningVersion
        ?.let { it in store.readState().revokedVersions } ?: false

    /**
     * Chooses the next runnable version after [reason]. Returns the version to load,
     * or null when nothing runnable remains.
     */
    fun recoverFrom(reason: H5RecoverReason): String? {
        // With the built-in assets running, there is no version to blame or recover from.
        val failed = runningVersion ?: return null
        val ready = store.readState().health[failed]?.ready == true
        val retry = when (reason) {
            // A renderer that already signalled ready being torn down is the exception:
            // retry on the same version before treating it as bad.
            H5RecoverReason.RENDERER_GONE ->
                ready && recoveryAttempts < MAX_RECOVERY_ATTEMPTS
            else -> false
        }
        // Counted before the retry decision and never reset. With MAX_RECOVERY_ATTEMPTS = 2, a
        // ready version gets same-version retries on the first two calls only. The third call
        // falls back.
        recoveryAttempts += 1
        if (retry) return failed
        // A revoked version is never marked failed. After the first recovery in a process, later
        // recoveries also stop marking versions failed.
        if (reason != H5RecoverReason.REVOKED && !recoveredThisSession) {
            // Blame the version currently running.
            store.markFailed(failed)
        }
        recoveredThisSession = true
        val fallback = store.resolveRunnableVersion(compatibility)
        runningVersion = fallback
        // Keeps the process session in step with runningVersion.
        session.switchTo(fallback)
        return fallback
    }

    /**
     * If the running version was revoked, recover onto the next survivor, or null
     * when none remains, without marking the revoked version failed.
     */
    fun switchAwayFromRevokedVersion(): String? {
        val current = runningVersion ?: return null
        // Not revoked: keep running it and return it unchanged.
        if (current !in store.readState().revokedVersions) return current
        return recoverFrom(H5RecoverReason.REVOKED)
    }

    /**
     * Activity creation: a recreated Activity in the same process reuses the
     * frozen version rather than resolving again.
     */
    fun onActivityCreated() {
        if (!installedPackagesEnabled) {
            useBundledBaseline()
            return
        }
        // Same process after Activity recreation: reuse the session's choice without counting
        // another launch attempt.
        if (session.resolved) {
            runningVersion = session.frozenVersion
            readyRecorded = false
            return
        }
        onColdStart()
    }

    /** Process cold start: count the launch attempt and freeze the version that follows. */
    fun onColdStart() {
        if (!installedPackagesEnabled) {
            useBundledBaseline()
            return
        }
        val candidate = store.resolveRunnableVersion(compatibility)
        // Only an installed candidate is counted. Null means built-in, which has no launch record.
        candidate?.let { store.noteLaunchAttempt(it) }
        // Resolved again instead of reusing candidate, because the two may differ if noting the
        // launch changes what is runnable.
        runningVersion = store.resolveRunnableVersion(compatibility)
        readyRecorded = false
        // Freezing fixes the choice for the process, and onActivityCreated reads it back.
        session.freeze(runningVersion)
    }

    /**
     * Installed packages are disabled: run the built-in assets and freeze that
     * choice so a recreated Activity reuses it.
     */
    private fun useBundledBaseline() {
        runningVersion = null
        readyRecorded = false
        session.freeze(null)
    }

    /** The web runtime reported it is ready. */
    fun onWebRuntimeReady() {
        val version = runningVersion ?: return
        // A repeated ready signal for the same load is ignored.
        if (readyRecorded) return
        readyRecorded = true
        store.markReady(version)
    }

    /** The web runtime reported a startup failure. */
    fun onWebRuntimeFailed() {
        val version = runningVersion ?: return
        // Once this load signalled ready, a later failure report does not mark the version failed.
        if (readyRecorded) return
        // A version that already signalled ready is left untouched.
        if (store.readState().health[version]?.ready == true) return
        store.markFailed(version)
    }

    /**
     * The ready watchdog fired. Mark the running version failed and step to the next
     * runnable version exactly once per process.
     *
     * @return the new version to load, or null when nothing remains or the single
     *   per-process recovery has already been spent.
     */
    fun onWebRuntimeReadyTimeout(): String? {
        val version = runningVersion ?: return null
        // At most one watchdog recovery per process. The flag is shared with recoverFrom, so
        // either one spends it.
        if (readyRecorded || recoveredThisSession) return null
        // A late timeout after the page already signalled ready must not condemn a
        // healthy version.
        if (store.readState().health[version]?.ready == true) return null
        recoveredThisSession = true
        store.markFailed(version)
        val fallback = store.resolveRunnableVersion(compatibility)
        runningVersion = fallback
        session.switchTo(fallback)
        // Unlike recoverFrom, this path counts the fallback's launch attempt.
        fallback?.let { store.noteLaunchAttempt(it) }
        return fallback
    }

    /** Removes versions no longer referenced, keeping the running one. */
    fun cleanupObsoleteVersions() {
        if (!installedPackagesEnabled) return
        store.cleanup(runningVersion)
    }

    companion object {
        /** Retries on one version before a renderer failure condemns it. */
        const val MAX_RECOVERY_ATTEMPTS = 2
    }
}
