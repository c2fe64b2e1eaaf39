/*
 * Keeps the current user wrapper in memory and persists the user JSON in KVStore under a key
 * derived from the push provider, loading it lazily on the first read. update, clear and
 * refreshIfSameUser are synchronized on the instance, the same lock that getCurrent takes while
 * loading. A guest login for the uid already stored merges the new tokens into the existing
 * record; any other login replaces the record outright. KVStore.instance must be set before any of
 * these calls.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.SessionCounters
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.storage.KVStore
import kotlinx.atomicfu.atomic

class UserSessionHolder(
    val convert: (PlatformUserSelfData) -> UserDataWrapper?
) {
    /**
     * Computed once at construction, so a later change to the push provider does not move the key.
     */
    private val storageKey = "user_" + SdkConfig.pushProvider

    private val cache = atomic<UserDataWrapper?>(null)

    private fun loadFromStorage() {
        val values = KVStore.instance!![storageKey] ?: return
        if (values.isEmpty()) {
            return
        }

        // If convert returns null or parsing fails, the cache stays as it was, so getCurrent tries
        // storage again on its next call.
        PlatformUserSelfData.parseUser(values)?.let { cache.value = convert(it) }
    }

    fun getCurrent(): UserDataWrapper? {
        // Double-checked locking: the unlocked check avoids taking the lock once a user is cached.
        if (cache.value == null) {
            synchronized(this) {
                if (cache.value == null) {
                    loadFromStorage()
                }
            }
        }
        return cache.value
    }

    @Synchronized
    fun clear() {
        cache.value = null
        KVStore.instance!!.remove(storageKey)
    }

    @Synchronized
    fun update(data: PlatformUserSelfData, type: LoginType): UserDataWrapper? {
        if (type == LoginType.guest) {
            // Reloads from storage so that the uid check compares against the persisted record,
            // replacing the cached wrapper when parsing succeeds.
            loadFromStorage()
            var wrapper = cache.value

            if (wrapper != null && wrapper.getUserId() == data.uid) {
                val old = wrapper.data
                // The stored record is changed in place, so anyone holding this wrapper sees the
                // new tokens.
                old.token = data.token
                old.tokenExpireTime = data.tokenExpireTime
                old.idToken = data.idToken
                old.idTokenExpireTime = data.idTokenExpireTime
                // getSession throws unless data came from parseUser; profile fields are kept
                // unless the region check asks for an update.
                if (SessionCounters.getCommonClient().shouldUpdateRegion(data.getSession().region)) {
                    wrapper.data.name = data.name
                    wrapper.data.photo = data.photo
                    wrapper.data.email = data.email
                    wrapper.data.links = data.links
                }
                KVStore.instance!!.put(storageKey, wrapper.data.toString())
            } else {
                wrapper = convert(data)
                cache.value = wrapper
                KVStore.instance!!.put(storageKey, data.toString())
            }
            return wrapper
        } else {
            val wrapper = convert(data)
            cache.value = wrapper
            KVStore.instance!!.put(storageKey, data.toString())
            return wrapper
        }
    }

    @Synchronized
    fun refreshIfSameUser(data: PlatformUserSelfData): Boolean {
        // Only storage is rewritten; the cached wrapper keeps its old data. The holder does not
        // load from storage here, so it returns false if nothing is cached yet.
        return if (cache.value?.getUserId() == data.uid) {
            KVStore.instance!!.put(storageKey, data.toString())
            true
        } else {
            false
        }
    }
}
