/*
 * Holds optional leaderboard user fields parsed from a JSON string, with checks for which fields
 * carry a value.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.parseJsonObject

/**
 * The constructor is internal, so code outside the module gets instances only through parse.
 */
data class Stardust_LbUserUpdateOptions internal constructor(val name: String?,
                                                             val photo: String?,
                                                             val country: String?) {

    /**
     * Each has* check is false both for a missing field and for an empty string, so "" counts as
     * not provided.
     */
    fun hasName(): Boolean {
        return name != null && name.isNotEmpty()
    }

    fun hasPhoto(): Boolean {
        return photo != null && photo.isNotEmpty()
    }

    fun hasCountry(): Boolean {
        return country != null && country.isNotEmpty()
    }

    companion object {

        @JvmStatic
        fun parse(s: String): Stardust_LbUserUpdateOptions? {
            // Returns null only when parseJsonObject yields null. Missing keys become null fields,
            // so {} parses to an instance with all three fields null.
            val jsonObject = parseJsonObject(s)
            return if (jsonObject == null) {
                null
            } else Stardust_LbUserUpdateOptions(jsonObject.getStringOrNull("name"),
                    jsonObject.getStringOrNull("photo"),
                    jsonObject.getStringOrNull("country"))

        }
    }
}
