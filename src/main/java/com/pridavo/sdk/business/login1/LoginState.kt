package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.util.DigestUtils
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

/**
 * Each field is an independent atomic, so a multi-field update is not one atomic step and readers
 * may see a mix of old and new values.
 */
class LoginState {

    private val _uid = atomic<String?>(null)
    private val _token = atomic<String?>(null)
    private val _userName = atomic<String?>(null)
    private val _userExtra = atomic<String?>(null)
    private val _region = atomic<String?>(null)
    private val _country = atomic<String?>(null)
    private val _regInfo = atomic<RegInfo?>(null)

    // Property forms of the getX() functions below (other areas read these).
    @get:JvmName("uidValue")
    val uid: String? get() = _uid.value
    @get:JvmName("tokenValue")
    val token: String? get() = _token.value
    @get:JvmName("userNameValue")
    val userName: String? get() = _userName.value
    @get:JvmName("userExtraValue")
    val userExtra: String? get() = _userExtra.value
    @get:JvmName("regionValue")
    val region: String? get() = _region.value
    @get:JvmName("countryValue")
    val country: String? get() = _country.value
    @get:JvmName("regInfoValue")
    val regInfo: RegInfo? get() = _regInfo.value

    companion object {

        fun parseRegionInfo(uid: String): RegionInfo? {
            // A uid "u:eu:de:123" gives region "eu" and country "DE". limit = 4 keeps further
            // colons in the last part. Fewer than four parts, or an empty region or country, gives
            // null.
            if (uid[0] == 'u' && uid[1] == ':') {
                val parts = uid.split(':', limit = 4)
                if (parts.size != 4) return null
                if (parts[1].isNotEmpty() && parts[2].isNotEmpty()) {
                    return RegionInfo(parts[1], parts[2].uppercase())
                }
            }
            return null
        }

        fun createToken(uid: String): String {
            val dialogInfo = ServerConfig.dialogInfo
            val encryptWithPkg = uid + "&" + dialogInfo.appId
            val token = DigestUtils.encryptWithActivity(encryptWithPkg)
            // The token is derived only from the uid and the app id, so the same pair always
            // yields the same token.
            return "x:$token"
        }

        fun normalizeUid(platformUid: String): String {
            // Uids already prefixed "d:" or "u:" are kept; others get "f:" only when verbose.
            return if (platformUid.length >= 2 && (platformUid[0] == 'd' || platformUid[0] == 'u') && platformUid[1] == ':') {
                platformUid
            } else if (SdkConfig.verbose) "f:$platformUid" else platformUid // 10000#101 => f:10000#101
        }
    }

    fun getUid(): String? = _uid.value

    fun getToken(): String? = _token.value

    fun getUserName(): String? = _userName.value

    fun getUserExtra(): String? = _userExtra.value

    fun getRegion(): String? = _region.value

    fun getCountry(): String? = _country.value

    fun getRegInfo() = _regInfo.value

    fun clear() {
        _uid.value = null
        _token.value = null
        _userName.value = null
        _userExtra.value = null
        _region.value = null
        _country.value = null
        _regInfo.value = null
    }

    fun hasUid() = _uid.value != null

    fun hasRegion() = !_region.value.isNullOrEmpty()

    fun hasCountry() = !_country.value.isNullOrEmpty()

    fun getRegionInfo() = RegionInfo(_region.value, _country.value)

    fun setToken(token: String?) {
        this._token.value = token
    }

    fun isUidChanged(uid: String): Boolean {
        return uid != this._uid.value
    }

    fun hasRegInfoWithinDays(days: Int): Boolean {
        return _regInfo.value?.isWithinDays(days) ?: false
    }

    fun updateSession(uid: String, regInfo: RegInfo, token: String? = null) {
        this._uid.value = uid
        // A null token means one is derived from the uid.
        this._token.value = token ?: createToken(uid)
        this._regInfo.value = regInfo.loadRegInfo(uid)
        val regionInfo = parseRegionInfo(uid)
        // Region and country change only when the uid encodes them; otherwise the previous values
        // stay.
        if (regionInfo != null && regionInfo.hasRegion()) {
            _region.value = regionInfo.region
            _country.value = regionInfo.country
        }
    }

    fun updateFromUser(user: UserDataWrapper) {
        _regInfo.value = user.getLoginInfo().loadRegInfo(user.getUserId())
        _userName.value = user.getName()
        _userExtra.value = user.getPhoto()
        val regionInfo = user.getRegionInfo()
        // Overwrites both fields even with null or empty values, and always sends SetRegion.
        _region.value = regionInfo.region
        _country.value = regionInfo.country
        sendAsync(EventType.SetRegion.ordinal, regionInfo.region)
    }

    /**
     * Fills only fields that are currently empty; returns true if either changed.
     */
    fun setRegionInfoIfEmpty(regionInfo: RegionInfo): Boolean {
        var update = false
        if (regionInfo.hasRegion() && !hasRegion()) {
            Napier.d { "setRegionInfoIfEmpty, region=${regionInfo.region}" }
            _region.value = regionInfo.region
            update = true
        }
        if (regionInfo.hasCountry() && !hasCountry()) {
            Napier.d { "setRegionInfoIfEmpty, country=${regionInfo.country}" }
            _country.value = regionInfo.country
            update = true
        }
        return update
    }

    fun updateFromPlatform(uid: String, refreshToken: Boolean, user: LoginUser): Boolean {
        this._uid.value = uid
        // Without refreshToken the previous token is kept even though the uid changed.
        if (refreshToken) {
            this._token.value = createToken(uid)
        }
        _regInfo.value = user.getLoginInfo().loadRegInfo(uid)
        _userName.value = user.getName()
        _userExtra.value = user.getPhoto()
        val regionInfo = parseRegionInfo(uid)
        // A region encoded in the uid takes precedence over the user's record and makes the result
        // false.
        return if (regionInfo != null && regionInfo.hasRegion()) {
            _region.value = regionInfo.region
            _country.value = regionInfo.country
            sendAsync(EventType.SetRegion.ordinal, regionInfo.region)
            false
        } else {
            val resultRegionInfo = user.getRegionInfo()
            var update = false
            if (resultRegionInfo.hasRegion()) {
                _region.value = resultRegionInfo.region
                sendAsync(EventType.SetRegion.ordinal, resultRegionInfo.region)
            } else if (hasRegion()) {
                update = true
            }
            if (resultRegionInfo.hasCountry()) {
                _country.value = resultRegionInfo.country
            } else if (hasCountry()) {
                update = true
            }
            update
        }
    }
}
