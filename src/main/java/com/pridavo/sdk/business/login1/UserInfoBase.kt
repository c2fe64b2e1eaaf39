/*
 * Abstract base for login flows, where subclasses supply the login module, the cached user and the
 * login, refresh and logout behaviour. Only requestUserInfo is shared. It registers an event
 * receiver, passes that receiver's id to UserInfoManager, and applies the RegionInfo that comes
 * back.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.BindEmailData
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.logger.Logger2

/** 用户信息相关的请求 */
abstract class UserInfoBase {

    val logger = Logger2(this::class)

    abstract val loginModule: LoginModule

    abstract val cachedUser: LoginUser?

    abstract fun loginCachedUser(user: LoginUser, forceLogin: Boolean)

    abstract fun login(type: LoginType?, forceLogin: Boolean)

    fun requestUserInfo(
        uid: String,
        loginListener: LoginUser? = null,
        bindEmailData: BindEmailData? = null
    ) {
        // A null RegionInfo marks a failed request and is ignored. The listener gets the region
        // only when setRegionInfoIfEmpty returns true.
        val eventId = eventBus.addReceiver<RegionInfo?> { what, arg, ctx ->
            if (arg == null) return@addReceiver
            val store = ServerConfig.loginManager
            if (store.setRegionInfoIfEmpty(arg)) {
                loginListener?.setInfo(arg)
            }
        }
        val userInfoManager = UserInfoManager()
        // bindEmailData travels under the key "data" and is null when none is given.
        userInfoManager.requestUserInfo(uid, mapOf("data" to bindEmailData), Int.MAX_VALUE, eventId)
    }

    abstract fun refreshLogin(forceLogin: Boolean)

    abstract fun logout(deleteAccount: Boolean, callback: (Boolean) -> Unit)


}
