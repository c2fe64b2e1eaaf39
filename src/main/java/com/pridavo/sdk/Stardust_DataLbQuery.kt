/*
 * A serializable row of display name, photo URL, score, country and current flag that renders
 * itself as JSON, either as a tree or as text.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Stardust_DataLbQuery(
    val displayName: String,
    val photoUrl: String,
    val score: Int,
    val country: String,
    val current: Boolean
) : JsonConvertible {
    /**
     * Gives the JsonElement tree instead of a string.
     */
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    override fun toString(): String = Json.encodeToString(this)
}
