/*
 * Keeps product-type and localized-price lookups in memory, backed by KVStore. Types load lazily
 * from a stored JSON object on first access. Only saveTypes writes them back, as a whole snapshot
 * on a pool thread and only when something changed; setType alters memory alone. Prices are stored
 * per product as "amount^currency" and cached in memory after the first successful read or save.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.storage.KVStore
import com.pridavo.sdk.common.util.JsonUtils
import com.pridavo.sdk.common.util.JsonUtils.asLong
import com.pridavo.sdk.common.util.parseJsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class ProductTypeCache {

    /**
     * A missing or empty stored string gives an empty map. Entries whose value is not a JSON
     * primitive readable as a long are skipped, and accepted values are narrowed with toInt.
     */
    private val types by lazy {
        val rawTypes = KVStore.instance!!.getString(StorageKeys.productTypesKey)
        val map = mutableMapOf<String, Int>()
        if (!rawTypes.isNullOrEmpty()) {
            rawTypes.parseJsonObject()?.forEach { entry ->
                val num = (entry.value as? JsonPrimitive)?.asLong
                if (num != null) {
                    map[entry.key] = num.toInt()
                }
            }
        }
        map
    }

    private val priceCache = mutableMapOf<String, Pair<String, String>>()

    fun getType(id: String): Int? {
        return types[id]
    }

    /**
     * Type 0 matches every stored id; other values match exactly, in the map's iteration order.
     */
    fun listProductIds(type: Int): List<String> {
        val result = mutableListOf<String>()
        for ((k, v) in types) {
            if (type == 0 || v == type) {
                result += k
            }
        }
        return result
    }

    fun setType(id: String, type: Int) {
        types[id] = type
    }

    fun getPriceInfo(pid: String): Pair<String, String>? {
        val cached = priceCache[pid]
        if (cached != null) return cached
        val rawPrice = KVStore.instance!!.getString(StorageKeys.productLocaleKey(pid)) ?: return null
        // limit = 2 keeps any further carets inside the currency part. For example, "4.99^USD"
        // gives ("4.99", "USD"), while "4.99" or "^USD" returns null without caching, so the next
        // call reads storage again.
        val pair = rawPrice.split('^', limit = 2)
        if (pair.size != 2 || pair[0].isEmpty() || pair[1].isEmpty()) {
            return null
        }
        priceCache[pid] = Pair(pair[0], pair[1])
        return Pair(pair[0], pair[1])
    }

    fun savePrice(productId: String, num: String, currency: String) {
        // An empty amount or currency is ignored entirely, leaving both cache and storage
        // unchanged.
        if (num.isEmpty() || currency.isEmpty()) return
        priceCache[productId] = Pair(num, currency)
        KVStore.instance!!.put(StorageKeys.productLocaleKey(productId), "${num}^${currency}")
    }

    fun saveTypes(map: Map<String, Int>) {
        var modified = false
        for ((k, v) in map) {
            if (types[k] != v) {
                modified = true
                types[k] = v
            }
        }
        if (modified) {
            // The copy is taken on the calling thread so the background write sees this state even
            // if the map changes afterwards.
            val snapshot = types.toMap()
            ThreadDispatcher.executeOnPool {
                KVStore.instance!!.put(StorageKeys.productTypesKey, JsonUtils.toJsonObject(snapshot).toString())
            }
        }
    }

    companion object {
        const val TYPE_CONSUMABLE = 1
        const val TYPE_NON_CONSUMABLE = 2
        const val TYPE_SUBSCRIPTION = 3
    }
}
