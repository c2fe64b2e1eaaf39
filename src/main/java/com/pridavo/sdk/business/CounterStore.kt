/*
 * Keeps two persisted counters, heartbeats and rewarded events, each as an AtomicInt read from the
 * key-value store on first access. Each increment updates the atomic value, then writes the new
 * total under its StorageKeys key, so counts carry over between runs. The companion builds one
 * shared instance lazily.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.StorageProvider.getStorage
import com.pridavo.sdk.common.storage.KVStore
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

private class HeartbeatCounterInit : () -> AtomicInt {
    override fun invoke(): AtomicInt {
        return atomic(getStorage(KVStore.StorageCompanion).getInt(StorageKeys.heartbeatKey))
    }
}
class CounterStore {

    /**
     * The stored count is read only on first access, so KVStore must have an instance by then.
     */
    private val heartbeatCounterLazy = lazy(HeartbeatCounterInit())

    private val rewardedCounterLazy = lazy(RewardedCounterInit())

    private class RewardedCounterInit : () -> AtomicInt {
        override fun invoke(): AtomicInt {
            return atomic(getStorage(KVStore.StorageCompanion).getInt(StorageKeys.rewardedKey))
        }
    }

    val heartbeatCounter: AtomicInt get() {
        return heartbeatCounterLazy.value
    }

    fun getHeartbeatCount(): Int {
        return heartbeatCounter.value
    }

    fun incrementHeartbeat() {
        // Writes the incremented value: a stored 4 becomes 5 in memory and in storage.
        getStorage(KVStore.StorageCompanion).put(StorageKeys.heartbeatKey, heartbeatCounter.incrementAndGet())
    }

    val rewardedCounter get() = rewardedCounterLazy.value

    fun getRewardedCount() = rewardedCounter.value

    fun incrementRewarded() {
        getStorage(KVStore.StorageCompanion).put(StorageKeys.rewardedKey, rewardedCounter.incrementAndGet())
    }

    companion object CounterStoreFactory : () -> CounterStore {
        override fun invoke(): CounterStore {
            return CounterStore()
        }

        /**
         * The companion is its own initializer, and lazy's default mode creates the instance once
         * across threads.
         */
        val instance by lazy(CounterStoreFactory)
    }
}
