/*
 * Returns the KVStore singleton, throwing if its instance is still null.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.storage.KVStore

object StorageProvider {
    fun getStorage(KVStore: KVStore.StorageCompanion): KVStore {
        return KVStore.instance!!
    }
}
