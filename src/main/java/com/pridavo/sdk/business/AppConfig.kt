/*
 * Parses the caret-separated appParam1 string once, in the constructor, into login, region and
 * encryption settings, and keeps the other constructor values as read-only properties. Only the
 * user-group list can change afterwards. It lives in an atomic reference, so a writer swaps the
 * whole list at once. validate() checks only appId and signKey.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.common.SdkException
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class AppConfig(
        val appId: String,
        val signKey: String,
        appParam1: String,
        val autoStart: Boolean,
        val adBannerUnionId: String,
        val adAppOpenUnionId: String,
        val adRewardUnionId: String,
        val adInterUnionId: String,
) {
    /**
     * Backs the userGroups property, whose setter replaces the whole list rather than editing it
     * in place.
     */
    private val userGroupsRef: AtomicRef<List<String>>
    val defaultRegion: String
    val autoLogin: Boolean
    val loginMode: Int
    val encryptEnabled: Boolean
    val region: String

    var userGroups: List<String>
        get() = userGroupsRef.value
        set(value) { userGroupsRef.value = value }

    // 参数以 '^' 分隔，第2段起依次为：用户组^默认地区^自动登录^登录模式^数据加密^服务器地区
    companion object GroupListParser {
        /** 解析以逗号分隔的用户组列表，空串时返回 guest */
        fun parseGroups(s: String): List<String> {
            if (s.isEmpty()) {
                return listOf("guest")
            }
            // A linked set drops repeated codes but keeps the order in which they first appear.
            val types = linkedSetOf<String>()
            for (code in s.split(',')) {
                val type = code.trim()
                if (type.isEmpty()) continue
                // Codes that LoginType.parseType rejects are dropped silently. If none survive,
                // the result is an empty list, not guest, and the init block then keeps its guest
                // default.
                if (LoginType.parseType(type) != null) {
                    types.add(type)
                }
            }
            return types.toList()
        }
    }

    init {
        // Segment 0 is ignored. For example, "p^^eu^1^3" gives guest, region "eu", autoLogin true,
        // loginMode 3, encryption off.
        var group: List<String> = listOf("guest")
        //解析登录配置参数
        val params = appParam1.split('^')
        //用户组参数
        if (params.size >= 2) {
            val groups = parseGroups(params[1])
            if (groups.isNotEmpty()) {
                group = groups
            }
        }
        //默认地区
        val defaultRegionValue = if (params.size >= 3 && params[2].isNotEmpty()) {
            params[2].trim()
        } else {
            "us"
        }
        //是否自动登录
        val autoLoginValue =
            params.size >= 4 && params[3].isNotEmpty() && "1" == params[3]
        // 登录模式
        val loginModeValue = if (params.size >= 5 && params[4].isNotEmpty()) {
            // The segment is not trimmed before parsing, so " 3" or any other non-integer yields
            // 0.
            params[4].toIntOrNull() ?: 0
        } else {
            0
        }
        //数据加密
        val encryptEnabledValue =
            params.size >= 6 && params[5].isNotEmpty() && "1" == params[5]
        //服务器地区
        val regionValue = if (params.size >= 7 && params[6].isNotEmpty()) {
            params[6].trim()
        } else {
            defaultRegionValue
        }
        // Segments 3 and 5 count as on only when they are exactly "1" without trimming, so " 1" or
        // "true" read as off.
        userGroupsRef = atomic(group)
        defaultRegion = defaultRegionValue
        autoLogin = autoLoginValue
        loginMode = loginModeValue
        encryptEnabled = encryptEnabledValue
        region = regionValue
    }

    @Throws(SdkException::class)
    fun validate() {
        // isBlank also rejects values that are only whitespace.
        if (appId.isBlank() || signKey.isBlank()) {
            throw SdkException("sdk appConfig invalid")
        }
    }

}
