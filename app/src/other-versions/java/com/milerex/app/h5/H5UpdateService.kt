/*
 * Runs a background H5 hot-update check in two steps. First it fetches a release policy and hands
 * it to the applier. Then it asks the installer to check and install, and passes the outcome to a
 * callback on a worker thread. The companion builds the installer from a package source, a zip
 * extractor and a verifier whose install policy is rebuilt on every check from the host versions,
 * a rollout bucket and the store's installed sequence. A shared AtomicBoolean keeps at most one
 * check in flight, and failures are turned into Unavailable or dropped.
 */
package com.milerex.app.h5

import android.content.Context

import com.milerex.app.HostVersionInfo
import com.milerex.h5pkg.H5PackageInstaller
import com.milerex.h5pkg.H5PackageSource
import com.milerex.h5pkg.H5VersionStore
import com.milerex.h5pkg.InstallOutcome
import com.milerex.h5pkg.InstallPolicy
import com.milerex.h5pkg.ManifestVerifier
import com.milerex.h5pkg.ReleasePolicyApplier
import com.milerex.h5pkg.SafeZipExtractor

import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 启动后台按需的 H5 热更新调度器（安装阶段）。公钥为空时不启用热更新，只使用内置 H5。
 *
 * 每次检查安装前，先尝试拉取发布策略并交给 [ReleasePolicyApplier] 吸收（撤回列表等），再执行安装检查。
 *
 * 同一时刻只允许一次检查在跑。
 * 安装失败、网络错误等任何异常都被吞掉并回报 [InstallOutcome.Unavailable]——热更新不能影响 App 启动。
 */
class H5UpdateService(
    private val store: H5VersionStore,
    private val installer: H5PackageInstaller?,
    private val policySource: H5PackageSource? = null,
    private val policyApplier: ReleasePolicyApplier? = null,
) {

    /**
     * False when the service was built without an installer, which create does when the public key
     * is empty or the package source cannot be constructed.
     */
    val enabled: Boolean get() = installer != null

    private val running = AtomicBoolean(false)

    /** 安装前先拉取发布策略并 apply。未配置策略源、拉取失败或 apply 出错都直接忽略，不抛出。*/
    private fun applyRevocationPolicy() {
        val source = policySource ?: return
        val applier = policyApplier ?: return
        // A throwing fetch and a null body both end this step. Errors from apply are swallowed by
        // the runCatching below, so the install check still runs.
        val policyBody = runCatching { source.fetchPolicy() }.getOrNull() ?: return
        runCatching { applier.apply(policyBody) }
    }

    /**
     * 后台触发一次「安装热更新包」检查，不阻塞调用方。先吸收发布策略，再把检查结果回调给 [onOutcome]（在工作线程上回调）。
     * 未启用热更新或已有检查在跑时直接返回。
     */
    fun checkInBackground(onOutcome: (InstallOutcome) -> Unit = {}) {
        val installer = installer ?: return
        // Only the caller that flips false to true proceeds. A call made while a check is running
        // returns without queuing anything.
        if (!running.compareAndSet(false, true)) return
        // A new one-shot executor is made per check. Its daemon thread does not keep the process
        // alive.
        val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "h5-update-check").apply { isDaemon = true }
        }
        executor.execute {
            try {
                applyRevocationPolicy()
                val outcome = runCatching { installer.checkAndInstall() }
                    .getOrElse { InstallOutcome.Unavailable }
                // Exceptions from the callback are swallowed so that the finally block still runs.
                runCatching { onOutcome(outcome) }
            } finally {
                // The flag is reset in finally so that a failing run cannot block later checks.
                // Shutting down lets the one-shot executor's thread end after this task.
                running.set(false)
                executor.shutdown()
            }
        }
    }

    companion object {
        /** 创建调度器；公钥为空或包源创建失败则不启用热更新（只用内置 H5）。*/
        @Throws(NoSuchAlgorithmException::class)
        fun create(context: Context, store: H5VersionStore): H5UpdateService {
            val publicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjpf7wQXqZWm9dxFhliMm7fv8EL4ymqIfXU/AzVxbYrR7RvTp7qRjWNOOVQ9pMr+uSj//7gUclc+FSfjCa38PoA=="
            if (publicKey.isEmpty()) {
                return H5UpdateService(store, installer = null)
            }
            val source = runCatching {
                // If building the source throws, the service is returned disabled.
                HttpsPackageSource("https://h5-updates.example", "meditation/h5")
            }.getOrNull() ?: return H5UpdateService(store, installer = null)

            // The bucket is computed once per create call and captured by the policy lambda, so it
            // stays fixed for this service's lifetime.
            val bucket = RolloutBucket.forContext(context)

            // 发布策略（撤回/force）用同一公钥验签。
            val policyApplier = ReleasePolicyApplier(store, publicKey)

            val installer = H5PackageInstaller(
                store = store,
                source = source,
                verifier = ManifestVerifier(trustedPublicKeyBase64 = publicKey) {
                    // 每次检查时读取最新环境：版本与灰度分组固定，已安装 sequence 来自 store。
                    InstallPolicy(
                        appVersion = HostVersionInfo.appVersion,
                        bridgeProtocolVersion = HostVersionInfo.bridgeProtocolVersion,
                        rolloutBucket = bucket,
                        installedSequence = store.readState().installedSequence,
                    )
                },
                extractor = SafeZipExtractor(),
            )
            // Passing the source and applier turns on the policy step in applyRevocationPolicy.
            return H5UpdateService(store, installer, source, policyApplier)
        }

        /** 测试用：注入任意包源与公钥拼出调度器，灰度分组固定为 0。*/
        internal fun forTest(
            store: H5VersionStore,
            source: H5PackageSource,
            publicKey: String,
        ): H5UpdateService {
            val applier = ReleasePolicyApplier(store, publicKey)
            val installer = H5PackageInstaller(
                store = store,
                source = source,
                verifier = ManifestVerifier(trustedPublicKeyBase64 = publicKey) {
                    // Same policy as in create, except that the rollout bucket is always 0.
                    InstallPolicy(
                        appVersion = HostVersionInfo.appVersion,
                        bridgeProtocolVersion = HostVersionInfo.bridgeProtocolVersion,
                        rolloutBucket = 0,
                        installedSequence = store.readState().installedSequence,
                    )
                },
                extractor = SafeZipExtractor(),
            )
            return H5UpdateService(store, installer, source, applier)
        }
    }
}
