package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.executor.Scheduler
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.storage.KVStore
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * 平台通用下行事件处理通道。
 *
 * 用于接收通过 down 事件下发的数据。每个通道通过事件名匹配。
 * 支持简单去重：版本号不高于已处理版本的数据不会重复处理。
 *
 * ## 去重机制
 * ```
 * pending  ─┐
 *            ├─ latest 覆盖 → commitPending → handleData(String)
 * latest   ─┤
 *            └─ 如果 latest 版本 ≤ 已处理版本，直接清除
 * ```
 *
 * ## 存储格式
 * - [StorageKeys.downVersionKey]: 已处理的版本号
 * - [StorageKeys.downKey]: 待处理的数据，格式为 `"version,data"`
 */
abstract class DownChannel(val event: String) {

    companion object {
        /**
         * One scheduler is shared by every channel and is created only when the first commit is
         * posted.
         */
        private val executorLazy = lazy { ThreadDispatcher.schedulerFor() }
        private val executor: Scheduler get() = executorLazy.value

        /**
         * Versions compare as numbers when both are integers ("10" is newer than "9"), otherwise
         * as strings.
         */
        private fun compareVersions(a: String, b: String): Int {
            val x = a.toLongOrNull()
            val y = b.toLongOrNull()
            return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
        }
    }

    /**
     * 待处理的数据（版本号 → 数据内容）。一次只保留一个 pending 批次。
     */
    private var pending: Pair<String, String>? = null

    /**
     * 最新到达的数据（版本号 → 数据内容），等待提交到 pending。
     */
    private var latest: Pair<String, String>? = null

    /**
     * 已处理的版本号。使用 lazy 从存储初始化并缓存。
     */
    private val versionRef: AtomicRef<String?> by lazy {
        // The processed version is read from storage once, on first access. After that it changes
        // only together with the stored value.
        atomic(KVStore.instance!!.getString(StorageKeys.downVersionKey(event)))
    }

    /** The processed version, null before any. */
    internal val version: String? get() = versionRef.value

    /**
     * 从持久化存储加载上次未处理的数据。
     */
    open fun loadFromStorage() {
        synchronized(this) {
            // In-memory data always wins over storage. storeData writes storage before it sets
            // latest, so a non-null latest is never older than the stored copy.
            if (latest == null) {
                KVStore.instance!!.getString(StorageKeys.downKey(event))?.let {
                    val components = it.split(",", limit = 2)
                    // The limit of 2 lets the data contain commas, but the version cannot. An
                    // entry with an empty version or empty data is ignored.
                    if (components.size == 2 && components[0].isNotEmpty() && components[1].isNotEmpty()) {
                        latest = Pair(components[0], components[1])
                        if (pending == null) {
                            commitPending()
                        }
                    }
                }
            }
        }
    }

    /**
     * 将 latest 提交到 pending 并判断是否需要处理。
     */
    private fun commitPending() {
        executor.post {
            synchronized(this) {
                // If another commit has already filled pending, nothing happens here. latest then
                // waits until flush. Two commits may be posted before the first runs; the first
                // takes latest, and the second finds it null and stops.
                if (pending == null) {
                    pending = latest ?: return@post
                    latest = null

                    // 如果已处理过同版本或更高版本，直接丢弃
                    versionRef.value?.let { version ->
                        if (compareVersions(version, pending!!.first) >= 0) {
                            pending = null
                            KVStore.instance!!.remove(StorageKeys.downKey(event))
                            return@post
                        }
                    }

                    // handleData runs on the scheduler while this channel's lock is held.
                    if (!handleData(pending!!.second)) {
                        // handleData 返回 false 时立即记录已处理版本并清除待处理数据
                        val version = pending!!.first
                        KVStore.instance!!.put(StorageKeys.downVersionKey(event), version)
                        versionRef.value = version
                        pending = null
                        KVStore.instance!!.remove(StorageKeys.downKey(event))
                    }
                }
            }
        }
    }

    /**
     * 接收下行数据。如果当前没有 pending 项目，立即触发提交。
     */
    fun storeData(version: String, data: String) {
        synchronized(this) {
            // Only the newest unprocessed entry is kept. A new arrival overwrites both the stored
            // copy and latest.
            KVStore.instance!!.put(StorageKeys.downKey(event), "$version,$data")
            latest = Pair(version, data)

            if (pending == null) {
                commitPending()
            }
        }
    }

    /**
     * 刷新处理。
     *
     * @param force 如果为 true 且 latest 为空，将 pending 提升为 latest 以强制重试。
     */
    fun flush(force: Boolean) {
        synchronized(this) {
            if (pending != null) {
                val version = pending!!.first
                // The pending version is recorded as processed even if handling never confirmed
                // it.
                if (!force || latest != null) {
                    KVStore.instance!!.put(StorageKeys.downVersionKey(event), version)
                    versionRef.value = version
                    pending = null
                } else {
                    // force=true 且 latest 为空：将 pending 提升到 latest 重新处理
                    latest = pending
                    pending = null
                    commitPending()
                    return
                }
            }

            // Stored data is cleared only when nothing is left waiting.
            if (latest == null) {
                KVStore.instance!!.remove(StorageKeys.downKey(event))
            } else {
                commitPending()
            }
        }
    }

    /**
     * 处理下行数据。子类必须实现此方法。
     *
     * @param data 下行数据内容
     * @return 返回 false 时立即记录该版本为已处理并清除待处理数据；
     *         返回 true 时数据保留在 pending 中，由 [flush] 完成后续处理。
     */
    abstract fun handleData(data: String): Boolean
}
