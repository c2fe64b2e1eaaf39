package com.pridavo.sdk.common.util

import kotlinx.serialization.json.JsonElement

/**
 * A value that knows its own JSON form; toJson uses it for nested values.
 */
interface JsonConvertible {
    fun toJsonElement(): JsonElement
}
