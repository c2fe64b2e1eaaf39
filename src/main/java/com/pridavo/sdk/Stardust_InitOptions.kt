package com.pridavo.sdk

import com.pridavo.sdk.common.util.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class Stardust_InitOptions(
    val appv: String,
    // Defaults to false, so callers and JSON may give only appv.
    val hideSdkPrivacy: Boolean = false
) {

    companion object {
        @JvmStatic
        fun parse(s: String): Stardust_InitOptions? {
            // Malformed or mismatched JSON yields null here instead of throwing.
            return kotlin.runCatching {
                json.decodeFromString<Stardust_InitOptions?>(s)
            }.getOrNull()
        }
    }

}
