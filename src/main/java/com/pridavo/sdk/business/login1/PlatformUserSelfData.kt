/*
 * Holds a signed-in user's profile and tokens as a JSON record with short keys, and rebuilds it
 * from a stored JSON string. parseUser decodes the string, derives region session info from the
 * uid through LoginState.parseRegionInfo, and rejects records without a region. That session info
 * is transient, so only instances returned by parseUser carry it. toString writes the record back
 * out with the same short keys.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.common.util.JsonConvertible
import com.pridavo.sdk.common.util.json
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * 用于描述平台上相关用户信息
 */
@Serializable
data class PlatformUserSelfData(
    @SerialName("u")
    val uid: String,
    @SerialName("rt")
    val registerTime: Long,
    @SerialName("rn")
    val verified: Boolean,     // 真实姓名认证

    @SerialName("n")
    var name: String,
    @SerialName("p")
    var photo: String,
    @SerialName("e")
    var email: String,
    @SerialName("lk")
    var links: String,
    @SerialName("tk")
    var token: String,
    @SerialName("te")
    var tokenExpireTime: Long,
    @SerialName("it")
    var idToken: String,
    @SerialName("ite")
    var idTokenExpireTime: Long
) : JsonConvertible {


    /**
     * Not serialized, so it is null after plain decoding or construction and is set only in
     * parseUser; getSession throws on a null value.
     */
    @Transient
    private var sessionInfo: RegionInfo? = null

    fun getSession(): RegionInfo {
        return sessionInfo!!
    }

    // Returns null once the id token has been expired for more than 20 seconds
    fun getValidIdToken(): String? {
        val ttl = idTokenExpireTime * 1000
        // The expiry is in seconds and is scaled to milliseconds; with an expiry of 1000 s
        // (1,000,000 ms), a clock of 1,020,000 ms still returns the token and 1,020,001 ms returns
        // null.
        if (ttl < System.currentTimeMillis() - 20000) {
            return null
        }
        return idToken
    }

    /**
     * The second argument is always false here.
     */
    fun toUserInfo(): RegInfo {
        // registerTime is in seconds; RegInfo gets milliseconds. Whether the user is new is left to the
        // per-uid marker (loadRegInfo): rn is the real-name flag, not a new-user flag.
        return RegInfo(registerTime * 1000, false, null)
    }

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String {
        val format: StringFormat = Json
        return format.encodeToString(this)
    }

    companion object {

        @JvmStatic
        fun parseUser(customToken: String): PlatformUserSelfData? {
            return try {
                // A decode failure, or any other throwable in this block, ends in the catch and
                // yields null.
                val user: PlatformUserSelfData = json.decodeFromString(customToken)
                val parsed = LoginState.parseRegionInfo(user.uid)
                // A uid that does not parse, or that parses without a region, makes the whole
                // record unusable.
                if (parsed == null || !parsed.hasRegion()) {
                    return null
                }

                user.sessionInfo = parsed
                user
            } catch (e: Throwable) {
                null
            }
        }
    }

}
