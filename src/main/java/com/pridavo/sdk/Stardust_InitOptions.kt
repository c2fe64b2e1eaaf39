package com.pridavo.sdk

import com.pridavo.sdk.common.util.getJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class Stardust_InitOptions(
    val appv: String,
    val hideSdkPrivacy: Boolean
) {
    /**
     * Lets callers pass only appv; hideSdkPrivacy then defaults to false.
     */
    constructor(appv: String) : this(appv, false)

    companion object {
        @JvmStatic
        fun parse(s: String): Stardust_InitOptions? {
            // Malformed or mismatched JSON yields null here instead of throwing.
            return kotlin.runCatching {
                getJson().decodeFromString<Stardust_InitOptions?>(s)
            }.getOrNull()
        }
    }

}
