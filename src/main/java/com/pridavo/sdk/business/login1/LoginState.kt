/*
 * Holds the signed-in session in separate atomic fields: uid, token, name, extra, region, country
 * and registration info. updateSession, updateFromUser and updateFromPlatform fill these fields,
 * and clear wipes them. Region and country come either from a uid of the form
 * u:region:country:rest or from the user object. Updates that take a region from these sources
 * also post a SetRegion event. Each field is atomic on its own, so methods that write several
 * fields do so one at a time, not as a single step.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.util.DigestUtils
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

class LoginState {

    private val uid = atomic<String?>(null)
    private val token = atomic<String?>(null)
    private val userName = atomic<String?>(null)
    private val userExtra = atomic<String?>(null)
    private val region = atomic<String?>(null)
    private val country = atomic<String?>(null)
    private val regInfo = atomic<RegInfo?>(null)

    companion object {

        // Reads uid[0] and uid[1] before anything else. u:eu:de:123 splits into four parts and
        // gives RegionInfo("eu", "DE"). u:eu:de has only three parts, and an empty region or
        // country part also fails, so both give null.
        fun parseRegionInfo(uid: String): RegionInfo? {
            if (uid[0] == 'u' && uid[1] == ':') {
                val parts = uid.split(':', limit = 4)
                if (parts.size != 4) return null
                if (parts[1].isNotEmpty() && parts[2].isNotEmpty()) {
                    return RegionInfo(parts[1], parts[2].uppercase())
                }
            }
            return null
        }

        // The digest input joins uid and the configured appId with &, so the token depends on
        // both. The result carries the x: prefix.
        fun createToken(uid: String): String {
            val appConfig = ServerConfig.appConfig
            val encryptWithPkg = uid + "&" + appConfig.appId
            val token = DigestUtils.encryptWithActivity(encryptWithPkg)
            return "x:$token"
        }

        // Uids that already begin with d: or u: pass through unchanged. Any other uid gets the f:
        // prefix only when SdkConfig.verbose is on; otherwise it is returned as is.
        fun normalizeUid(platformUid: String): String {
            return if (platformUid.length >= 2 && (platformUid[0] == 'd' || platformUid[0] == 'u') && platformUid[1] == ':') {
                platformUid
            } else if (SdkConfig.verbose) "f:$platformUid" else platformUid // 10000#101 => f:10000#101
        }
    }

    fun getUid(): String? = uid.value

    fun getToken(): String? = token.value

    fun getUserName(): String? = userName.value

    fun getUserExtra(): String? = userExtra.value

    fun getRegion(): String? = region.value

    fun getCountry(): String? = country.value

    fun getRegInfo() = regInfo.value

    fun clear() {
        uid.value = null
        token.value = null
        userName.value = null
        userExtra.value = null
        region.value = null
        country.value = null
        regInfo.value = null
    }

    fun hasUid() = uid.value != null

    fun hasRegion() = !region.value.isNullOrEmpty()

    fun hasCountry() = !country.value.isNullOrEmpty()

    fun getRegionInfo() = RegionInfo(region.value, country.value)

    fun setToken(token: String?) {
        this.token.value = token
    }

    fun isUidChanged(uid: String): Boolean {
        return uid != this.uid.value
    }

    /**
     * Returns false when no registration info has been loaded yet.
     */
    fun hasRegInfoWithinDays(days: Int): Boolean {
        return regInfo.value?.isWithinDays(days) ?: false
    }

    /**
     * When the caller gives no token, one is built by createToken. Region and country change only
     * when the uid itself carries them; otherwise the earlier values stay.
     */
    fun updateSession(uid: String, regInfo: RegInfo, token: String? = null) {
        this.uid.value = uid
        this.token.value = token ?: createToken(uid)
        // loadRegInfo may read and write KVStore entries keyed by this uid.
        this.regInfo.value = regInfo.loadRegInfo(uid)
        val regionInfo = parseRegionInfo(uid)
        if (regionInfo != null && regionInfo.hasRegion()) {
            region.value = regionInfo.region
            country.value = regionInfo.country
        }
    }

    /**
     * Overwrites region and country with the user's values even when they are null. It then posts
     * SetRegion with that region.
     */
    fun updateFromUser(user: UserDataWrapper) {
        regInfo.value = user.getLoginInfo().loadRegInfo(user.getUserId())
        userName.value = user.getName()
        userExtra.value = user.getPhoto()
        val regionInfo = user.getRegionInfo()
        region.value = regionInfo.region
        country.value = regionInfo.country
        sendAsync(EventType.SetRegion.ordinal, regionInfo.region)
    }

    /**
     * Fills only fields that are currently empty and never overwrites. Returns true if at least
     * one field was filled.
     */
    fun setRegionInfoIfEmpty(regionInfo: RegionInfo): Boolean {
        var update = false
        if (regionInfo.hasRegion() && !hasRegion()) {
            Napier.d { "setRegionInfoIfEmpty, region=${regionInfo.region}" }
            region.value = regionInfo.region
            update = true
        }
        if (regionInfo.hasCountry() && !hasCountry()) {
            Napier.d { "setRegionInfoIfEmpty, country=${regionInfo.country}" }
            country.value = regionInfo.country
            update = true
        }
        return update
    }

    /**
     * A region parsed from the uid wins, and the method returns false. Otherwise the user's region
     * and country are taken where present. It returns true when the user lacks a value that state
     * already holds. For example, user region "eu" with no country and a stored country "DE" keeps
     * "DE" and returns true.
     */
    fun updateFromPlatform(uid: String, refreshToken: Boolean, user: LoginUser): Boolean {
        this.uid.value = uid
        if (refreshToken) {
            this.token.value = createToken(uid)
        }
        regInfo.value = user.getLoginInfo().loadRegInfo(uid)
        userName.value = user.getName()
        userExtra.value = user.getPhoto()
        val regionInfo = parseRegionInfo(uid)
        return if (regionInfo != null && regionInfo.hasRegion()) {
            region.value = regionInfo.region
            country.value = regionInfo.country
            sendAsync(EventType.SetRegion.ordinal, regionInfo.region)
            false
        } else {
            val resultRegionInfo = user.getRegionInfo()
            var update = false
            if (resultRegionInfo.hasRegion()) {
                region.value = resultRegionInfo.region
                sendAsync(EventType.SetRegion.ordinal, resultRegionInfo.region)
            } else if (hasRegion()) {
                update = true
            }
            if (resultRegionInfo.hasCountry()) {
                country.value = resultRegionInfo.country
            } else if (hasCountry()) {
                update = true
            }
            update
        }
    }
}
