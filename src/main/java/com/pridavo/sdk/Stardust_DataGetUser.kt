/*
 * User profile data encoded by the generated kotlinx.serialization serializer. Both toJsonElement
 * and toString use the property names as keys, and region or country appear as JSON null when
 * absent.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Stardust_DataGetUser(
    val uid: String,
    val displayName: String,
    val photoUrl: String,
    val region: String?,
    val country: String?,
) : JsonConvertible {
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    override fun toString(): String = Json.encodeToString(this)
}
