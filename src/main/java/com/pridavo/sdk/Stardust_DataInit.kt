/*
 * Holds the SDK init state as a serializable record that renders itself as JSON, either as a tree
 * or as text.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Stardust_DataInit(
    val platform: String,
    val did: String,
    val appv: String,
    val ver: String,
    val sdkVersion: String,
    val groups: String,
    val debugMode: Boolean,
    val started: Boolean,
    val loadAccount: Boolean
) : JsonConvertible {
    /**
     * Encodes with the generated serializer, so each property name becomes a JSON key.
     */
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    /**
     * Returns JSON text, not the data-class form.
     */
    override fun toString(): String = Json.encodeToString(this)
}
