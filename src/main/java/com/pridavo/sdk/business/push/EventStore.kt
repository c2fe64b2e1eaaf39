/*
 * A store for queued event rows that reports every result through a callback.
 */
package com.pridavo.sdk.business.push

interface EventStore {
    fun insert(path: String, data: String, fn: (Any?) -> Unit)
    fun deleteById(id: Any, fn: (Boolean) -> Unit)
    fun fetchOldest(fn: (Map<String, Any>?) -> Unit)
}
