/*
 * Parses social share options from JSON, returning null when the input is null or cannot be
 * parsed.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.parseJsonObject

data class Stardust_SocialShareOptions(
        val type: String,
        val url: String?,
        val imgPath: String?
) {
    companion object {
        @JvmStatic
        fun parse(optionsJson: String?): Stardust_SocialShareOptions? {
            if (optionsJson != null) {
                val jsonObject = parseJsonObject(optionsJson)
                if (jsonObject != null) {
                    // type falls back to an empty string when the key is missing, while url and
                    // imgPath stay null.
                    return Stardust_SocialShareOptions(jsonObject.getStringOrNull("type") ?: "",
                            jsonObject.getStringOrNull("url"),
                            jsonObject.getStringOrNull("imgPath"))
                }
            }
            return null
        }
    }
}
