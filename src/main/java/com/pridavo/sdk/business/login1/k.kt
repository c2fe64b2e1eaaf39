package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.StorageProvider
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.logger.info
import com.pridavo.sdk.common.storage.KVStore

internal class LoginController(private val manager: LoginManager2) : UserInfoBase(), LoginUser {
    private var session: UserSession?=null
    override fun login(type: LoginType, isLogin: Boolean) {
        logger.info { "login start" }
        // With the default noCreate=false, loadSession either parses the stored session or creates
        // and saves one, so it never returns null. The field is kept because the token callback
        // reads it.
        session = loadSession()!!
        ServerConfig.loginManager.updateSession(session!!.getUserId(),session!!.getLoginInfo())
        manager.refresh()
        manager.reportLogin("device")

        requestUserToken()
    }

    private fun loadSession(noCreate: Boolean = false):UserSession? {
        val session = StorageProvider.getStorage(KVStore.Companion)
        // stored as timestamp^userId^region^country
        val strData = session.getString(StorageKeys.deviceSession)
        if (!strData.isNullOrEmpty()) {
            val list=strData.split('^')
            // Only the timestamp and userId fields are required. Region and country are written as
            // empty strings until they are known.
            if (list.size>=2&&list[0].isNotEmpty()&&list[1].isNotEmpty()) {
                // An unparsable timestamp falls back to the current time so the stored userId is
                // still reused.
                var timestamp=list[0].toLongOrNull()?:System.currentTimeMillis()
                return UserSession(list[1],timestamp,false)
            }
        }
        // getListener passes true here, so reading the listener never creates or persists a new
        // id.
        if (noCreate)return null
        val userId = LoginTypeDispatcher.generateDid(ServerConfig.getDeviceInfo().did)
        val now = System.currentTimeMillis()
        // Saved at once so later launches reuse the same userId.
        return UserSession(userId,now,true).also { it.save() }
    }

    override fun getState(): LoginManager2 = manager
    private fun requestUserToken() {
        logger.info { "requestUserToken start" }
        val callback: (Int, Any?, EventHandlerContext) -> Unit = { code, data, context ->
            if (data == null) {
                // Null data means the token request failed, and the code is passed to the
                // handler's target.
                context.target.onResult(code)
            } else {
                (data as TokenApi.TokenData).let {
                    // setInfo also writes the session, so region and country are stored before the
                    // login manager is updated.
                    session!!.setInfo(RegionInfo(it.region, it.country))
                }
                val loginManager = ServerConfig.loginManager
                loginManager.updateFromUser(session!!.getRegionInfo())
                // No report type is passed because login() already reported "device".
                saveUser(session!!, null, false)
                val uid = loginManager.getUid()!!
                onLoginSuccess(uid)
            }
        }
        val queue = EventBus.getInstance().register(callback)
        val api = TokenApi()
        api.request(Int.MAX_VALUE, queue)
    }

    override fun setLoading(show: Boolean) {
        manager.refresh()
    }

    override fun setLoadingWithCallback(show: Boolean, fn: (Boolean) -> Unit) {
        fn(true)
    }

    /**
     * Loads lazily without creating, so this returns null when no session is stored.
     */
    override fun getListener(): LoginUser? = session ?: loadSession(true).also { session=it }

    override fun onUserInfo(user: LoginUser, result: Boolean) {
        // Reports "token" and the region, unlike the device path.
        saveUser(user, "token", true)
        val uid = ServerConfig.loginManager.getUid()!!
        manager.refresh()
        onLoginSuccess(uid,user)
    }

    private fun saveUser(user: LoginUser, reportType: String?, reportRegion: Boolean) {
        val uid = LoginState.toUid(user.getUserId())
        logger.info { "doSomethingWhenSuccess,uid=$uid,regionInfo=${user.getRegionInfo()}" }
        ServerConfig.loginManager.onLogin(uid, reportRegion, user)
        logger.info { "doSomethingAfterSuccess send PlatformLogin" }
        EventBus.post(EventType.PlatformLogin.ordinal, 1)

        if (reportType != null) {
            manager.reportLogin(reportType)
        }
    }

}
