/*
 * Base for a pending charge transaction whose progress is held in two atomics: an integer state
 * and a (uid, version) pair set by updateVersion. finish(quick) writes that version to the
 * key-value store under a per-user, per-pid key. filterPreVerify later reads the same key and
 * skips a transaction when the stored value sorts above its own product code. Subclasses supply
 * the identifiers, the product code, the finish action and the request parameters.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.storage.KVStore
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

abstract class PlatformTransaction(
    val forClosure: Boolean
) {
    abstract val pid: String
    abstract val platform: String
    abstract val payload: String?
    val state: AtomicInt = atomic(0)
    val versionPair: AtomicRef<Pair<String, String>?> = atomic(null)
    /**
     * Empty string until updateVersion has stored a pair; version below behaves the same way.
     */
    val uid: String
        get() = versionPair.value?.first ?: ""
    val version: String
        get() = versionPair.value?.second ?: ""
    fun isStateOne(): Boolean = state.value == 1
    fun isStateTwo(): Boolean = state.value == 2
    fun isStateThree(): Boolean = state.value == 3

    /**
     * True once `updateVersion` has run.
     */
    fun isVersioned(): Boolean = versionPair.value != null

    open fun updateStatus(status: Int): Boolean {
        state.value = status
        return isStateTwo()
    }

    /**
     * Overwrites state with the pid argument. An unverified non-empty version gets "^2" appended,
     * so version "7" with verified false is stored as "7^2"; an empty version stays empty.
     */
    fun updateVersion(uid: String, pid: Int, verified: Boolean, version: String) {
        state.value = pid
        var vStr = version
        if (vStr.isNotEmpty() && !verified) {
            vStr += "^2"
        }
        versionPair.value = Pair(uid, vStr)
    }

    abstract fun onFinish()

    override fun toString(): String {
        return "${pid},${platform},${forClosure}"
    }

    open fun filterPreVerify(uid: String): Boolean {
        Napier.i { "PlatformTransaction - filterPreVerify start, pid:${pid}" }
        if (this.isStateOne()) {
            return false
        }
        val productCode = productCode
        if (productCode.isNullOrEmpty()) {
            return false
        }
        val version = productCode + (if (forClosure) "^2" else "")
        val key = StorageKeys.taskFilterKey(uid, pid)
        // Requires KVStore.instance to be set before any transaction is checked, or the !! throws.
        val value: String? = KVStore.instance!!.read(key)
        // The comparison is on strings. With productCode "5" and forClosure true, version is "5^2",
        // and a stored "6" sorts higher, so the transaction is filtered.
        return if (value != null && value > version) {
            Napier.i { "PlatformTransaction - filterPreVerify pid:${pid}, version:${version}" }
            true
        } else false
    }

    abstract val productCode: String?

    fun finish(quick: Boolean) {
        val versionPair = this.versionPair.value
        // Only a quick finish of a versioned transaction persists its version, and only when state
        // is not 1 and the version is non-empty; onFinish runs in every case.
        if (quick && versionPair != null) {
            val uid = versionPair.first
            val version = versionPair.second
            if (!isStateOne() && version.isNotEmpty()) {
                val key = StorageKeys.taskFilterKey(uid, pid)
                KVStore.instance!!.save(key, version)
            }
        }
        onFinish()
    }

    abstract val typeName: String

    internal abstract fun buildParams(cache: ProductTypeCache): Map<String, Any>
}
