package com.pridavo.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// ---- readers on JsonObject: a missing key or JSON null gives null (or the default) ----

// Numbers and booleans are given as their text.
fun JsonObject.getString(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

fun JsonObject.getString(k: String, def: String): String = getString(k) ?: def

fun JsonObject.getStringOrNull(k: String): String? = getString(k)

fun JsonObject.stringOrNull(k: String): String? = getString(k)

fun JsonObject.optString(k: String, def: String = ""): String = getString(k) ?: def

// Numbers written as strings are read too.
fun JsonObject.getLongOrNull(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull

fun JsonObject.getLong(k: String, def: Long): Long = getLongOrNull(k) ?: def

fun JsonObject.optLong(k: String, def: Long): Long = getLong(k, def)

fun JsonObject.getBoolean(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

fun JsonObject.optBoolean(k: String, def: Boolean): Boolean = getBoolean(k) ?: def

fun JsonObject.getObject(k: String): JsonObject? = this[k] as? JsonObject

fun JsonObject.optJsonObject(k: String): JsonObject? = getObject(k)

fun JsonObject.jsonObjectOrNull(k: String): JsonObject? = getObject(k)

fun JsonObject.jsonArrayOrNull(k: String): JsonArray? = this[k] as? JsonArray

fun JsonObject.getMap(k: String): Map<String, JsonElement>? = getObject(k)

// ---- JsonElement to Kotlin ----

// Only JSON strings; numbers, booleans and null give null.
val JsonElement.asStringOrNull: String?
    get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * null, String, Boolean, Long (or Double), Map<String, Any?> and List<Any?>.
 */
fun JsonElement.toNative(): Any? {
    return when (this) {
        is JsonNull -> null
        is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
        is JsonObject -> mapValues { it.value.toNative() }
        is JsonArray -> map { it.toNative() }
    }
}

// ---- Kotlin to JsonElement ----

/**
 * null, JsonElement, JsonConvertible, String, Number, Boolean, Char, Map (keys as text),
 * Iterable and arrays; anything else becomes its toString().
 */
fun Any?.toJson(): JsonElement {
    return when (this) {
        null -> JsonNull
        is JsonElement -> this
        is JsonConvertible -> toJsonElement()
        is String -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Char -> JsonPrimitive(toString())
        is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJson() })
        is Iterable<*> -> JsonArray(map { it.toJson() })
        is Array<*> -> JsonArray(map { it.toJson() })
        else -> JsonPrimitive(toString())
    }
}

fun Any?.toJsonElement(): JsonElement = toJson()

fun jsonElementOf(v: Any?): JsonElement = v.toJson()

fun Map<String, *>.toJsonObject(): JsonObject = toJson() as JsonObject
