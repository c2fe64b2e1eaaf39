/*
 * Holds six string profile fields as a serializable record; toString and toJsonElement both render
 * it through the default kotlinx Json instance.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Stardust_DataLogin(
    val uid: String,
    val sid: String,
    val displayName: String,
    val photoUrl: String,
    val region: String,
    val country: String
) :JsonConvertible {
    override fun toString(): String {
        // Yields JSON text, not the usual data-class form.
        return  Json.encodeToString(this)
    }

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

}
