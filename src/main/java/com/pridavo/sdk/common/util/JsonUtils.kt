/*
 * Lets callers pass a JsonObject that may be null: a null object gives null, and any other object
 * is handed to the same-package extensions.
 */
package com.pridavo.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Readers of nullable JsonObjects; a missing key, JSON null or a value of another kind gives null.
 */
object JsonUtils {

    fun getString(o: JsonObject?, k: String): String? = o?.getString(k)

    fun getJsonObject(o: JsonObject?, k: String): JsonObject? = o?.getObject(k)

    fun getObject(o: JsonObject?, k: String): JsonObject? = o?.getObject(k)

    fun getArray(o: JsonObject?, k: String): JsonArray? = o?.jsonArrayOrNull(k)

    fun getLong(o: JsonObject?, k: String): Long? = o?.getLongOrNull(k)

    /**
     * The default also covers values that are not whole numbers. For example, "1.5" or true gives
     * default.
     */
    fun getLong(o: JsonObject?, k: String, default: Long): Long = getLong(o, k) ?: default

    fun getLongOrNull(o: JsonObject?, k: String): Long? = getLong(o, k)

    fun toJson(v: Any?): JsonElement = v.toJson()

    fun toJsonObject(m: Map<String, *>): JsonObject = m.toJsonObject()

    /**
     * Each element supplies its own JSON, so the array keeps the list's order.
     */
    fun listToJson(l: List<JsonConvertible>): JsonArray = JsonArray(l.map { it.toJsonElement() })

    /**
     * Declared inside JsonUtils, so this property can only be used within JsonUtils' scope.
     */
    val JsonPrimitive.asLong: Long?
        get() = longOrNull
}
