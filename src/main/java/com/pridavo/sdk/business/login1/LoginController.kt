/*
 * Logs in with a device id: it loads or creates a stored device session, marks login as
 * successful, then asks for a token whose region data is saved before user info is fetched. login,
 * requestUserToken and cachedUser share the session field. login sets it before the token callback
 * uses it, and cachedUser fills it lazily. loginCachedUser sends an already known user through
 * saveUser instead.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.logger.info
import com.pridavo.sdk.common.storage.KVStore
import kotlin.time.Duration.Companion.seconds

internal class LoginController(private val manager: LoginModule) : UserInfoBase() {
    private var session: UserSession?=null
    override fun login(type: LoginType?, forceLogin: Boolean) {
        logger.info { "login start" }
        // With noCreate left false, loadSession does not return null: when storage holds no usable
        // entry, it creates and saves a new session.
        session = loadSession()!!
        ServerConfig.loginManager.updateSession(session!!.getUserId(),session!!.getLoginInfo())
        manager.handleLoginSuccess()
        manager.reportLogin("device")

        requestUserToken()
    }

    private fun loadSession(noCreate: Boolean = false):UserSession? {
        val storage = KVStore.instance!!
        // stored as timestamp^userId^region^country
        val strData = storage.getString(StorageKeys.deviceSession)
        if (!strData.isNullOrEmpty()) {
            val list=strData.split('^')
            // An entry needs at least a timestamp and a user id, so "123^" or "^u1" is ignored and
            // a new id is made.
            if (list.size>=2&&list[0].isNotEmpty()&&list[1].isNotEmpty()) {
                // A timestamp that does not parse falls back to now, so "abc^u1" gives a session
                // for u1 stamped with the current time.
                var timestamp=list[0].toLongOrNull()?:System.currentTimeMillis()
                return UserSession(list[1],timestamp,false)
            }
        }
        // cachedUser passes true here, so reading cachedUser never creates or persists a new
        // id.
        if (noCreate)return null
        val userId = LoginTypeDispatcher.generateDid(ServerConfig.deviceInfo.did)
        val now = System.currentTimeMillis()
        return UserSession(userId,now,true).also { it.save() }
    }

    override val loginModule: LoginModule get() = manager
    private fun requestUserToken() {
        logger.info { "requestUserToken start" }
        // The callback receives the token response for the event id registered below.
        val callback: (Int, Any?, EventHandlerContext) -> Unit = { code, data, context ->
            if (data == null) {
                // Null data means the token request failed. Login success was already delivered,
                // so the request is tried again after 3 s.
                ThreadDispatcher.postDelayedOnMain(3.seconds) { requestUserToken() }
            } else {
                (data as TokenApi.Data).let {
                    // setInfo also saves the session, so the region and country from the token
                    // reach storage.
                    session!!.setInfo(RegionInfo(it.region, it.country))
                }
                val loginManager = ServerConfig.loginManager
                // The manager's region is set only if it has none yet.
                loginManager.setRegionInfoIfEmpty(session!!.getRegionInfo())
                // A null report type skips reportLogin, since login already reported "device".
                saveUser(session!!, null, false)
                val uid = loginManager.getUid()!!
                requestUserInfo(uid)
            }
        }
        val eventId = eventBus.addReceiver(callback)
        val api = TokenApi()
        api.requestToken(Int.MAX_VALUE, eventId)
    }

    override fun refreshLogin(forceLogin: Boolean) {
        manager.handleLoginSuccess()
    }

    override fun logout(deleteAccount: Boolean, fn: (Boolean) -> Unit) {
        fn(true)
    }

    /**
     * Returns the session in memory, or reads the stored one without creating it and keeps it. The
     * result is null when nothing usable is stored.
     */
    override val cachedUser: LoginUser? get() = session ?: loadSession(true).also { session=it }

    override fun loginCachedUser(user: LoginUser, forceLogin: Boolean) {
        saveUser(user, "token", true)
        val uid = ServerConfig.loginManager.getUid()!!
        manager.handleLoginSuccess()
        requestUserInfo(uid,user)
    }

    private fun saveUser(user: LoginUser, reportType: String?, reportRegion: Boolean) {
        // The user id is normalized before it reaches the login manager and the log.
        val uid = LoginState.normalizeUid(user.getUserId())
        logger.info { "doSomethingWhenSuccess,uid=$uid,regionInfo=${user.getRegionInfo()}" }
        ServerConfig.loginManager.updateFromPlatform(uid, reportRegion, user)
        LoginModule.currentUser = user
        logger.info { "doSomethingAfterSuccess send PlatformLogin" }
        // PlatformLogin is sent only after currentUser is set, so handlers can read the new user.
        sendAsync(EventType.PlatformLogin.ordinal, 1)

        if (reportType != null) {
            manager.reportLogin(reportType)
        }
    }

}
