/*
 * Runs the account login lifecycle: it picks a login flow from the server's app config, does guest
 * and third-party logins, renews a cached user's token, links and unlinks platforms, and logs out
 * or deletes the account. Server answers arrive asynchronously. Each request first registers an
 * eventBus receiver, and that receiver's id goes with the request so the answer reaches it.
 * Successful logins go through setUser, which updates ServerConfig.loginManager and
 * LoginModule.currentUser and sends PlatformLogin, then through manager.handleLoginSuccess.
 * userStore holds the current user. Its refreshIfSameUser result decides whether a response counts
 * as success.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.SessionCounters
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.BindEmailData
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.debug
import com.pridavo.sdk.common.storage.KVStore
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.time.Duration.Companion.seconds

/**
 * 账号管理器
 */
internal open class AccountLoginController(private val manager: LoginModule) : UserInfoBase() {

    /**
     * Holds the current user that cachedUser, fetchToken, link and unlink read and write; logout
     * is the only caller of clear().
     */
    private val userStore: UserSessionHolder = UserSessionHolder(LoginTypeDispatcher.Companion::wrapData)
    /**
     * Read once from storage, then kept in memory. logout sets both copies to
     * true.
     */
    val loggedOutOnce: AtomicBoolean by lazy {
        // Being lazy, storage is first read when loggedOutOnce is first used; the !! throws if
        // KVStore has no instance by then.
        val storage = KVStore.instance!!
        atomic(storage.getBoolean(StorageKeys.sFirstKey))
    }

    final override val loginModule: LoginModule get() = manager
    override val cachedUser: LoginUser? get() = userStore.getCurrent()

    /**
     * forceLogin maps to method 1, else Int.MAX_VALUE, the same mapping login and loginCachedUser
     * use; with no cached user the failure is reported and the login cleared before notifying.
     */
    override fun refreshLogin(forceLogin: Boolean) {
        val user = userStore.getCurrent()
        if (user == null) {
            ExceptionReporter.reportException(
                SdkException("handleLogged_fail", "user empty")
            )
            manager.clearLogin()
            manager.notifyLoginFail()
            return
        }
        //本地缓存的平台和用户等信息
        fetchToken(user, if (forceLogin) 1 else Int.MAX_VALUE) { token ->
            //有token登录 没有就登出
            if (token == null) {
                manager.clearLogin()
                manager.notifyLoginFail()
            } else {
                manager.handleLoginSuccess(token)
            }
        }
    }

    /**
     * The flag is set in memory and in storage before either branch, so a failed deletion still
     * makes login mode 3 show the selector next time.
     */
    override fun logout(deleteAccount: Boolean, value: (loggedIn: Boolean) -> Unit) {
        loggedOutOnce.value = true
        val storage = KVStore.instance!!
        storage.putBoolean(StorageKeys.sFirstKey, true)
        if (!deleteAccount) {
            userStore.clear()
            // The plain logout calls back on the caller's thread, while both deletion outcomes are
            // posted to the main thread.
            value.invoke(true)
        } else {
            // The uid is read before the request because the success callback clears credentials
            // for it; the !! there throws if no uid was set.
            val uid = ServerConfig.loginManager.getUid()
            //请求服务器删除账号，成功后清除本地数据
            RequestBuilder.postWithRedirect(
                "/sdk/user1/del",
                SessionCounters.getCommonClient(),
                HttpRequest("POST", "", 1),
                emptyMap(),
                7
            ) { error, _, _ ->
                if (error != null) {
                    ThreadDispatcher.runOnMain {
                        value.invoke(false)
                    }
                } else {
                    User1LoginManager.clearCredentials(uid!!)
                    userStore.clear()
                    ThreadDispatcher.runOnMain {
                        value.invoke(true)
                    }
                }
            }
        }
    }

    override fun login(loginTypeString: LoginType?, forceLogin: Boolean) {
        //1检查是否需要登录 2看是否需要指定平台登录 3是否需要选择页
        val loginTypes = ServerConfig.appConfig.userGroups.mapNotNull {
            LoginType.parse(it)
        }
        val appConfig = ServerConfig.appConfig
        // Mode 2 always shows the selector. Mode 3 logs in directly with the first type until
        // loggedOutOnce is set, then shows the selector. Any other mode uses the given type, else the
        // first configured one, else guest.
        when (appConfig.loginMode) {
            2 -> {
                val first = loginTypes.firstOrNull() ?: LoginType.guest
                // A null selection logs in with the first configured type; logins started from the
                // selector always use method 1.
                showLoginButtons(loginTypes) {
                    loginAs(it ?: first, 1)
                }
            }

            3 -> {
                val first = loginTypes.firstOrNull() ?: LoginType.guest
                if (!loggedOutOnce.value) {
                    loginAs(first, if (forceLogin) 1 else Int.MAX_VALUE)
                } else {
                    showLoginButtons(loginTypes) {
                        loginAs(it ?: first, 1)
                    }
                }
            }

            else -> {
                loginAs(loginTypeString ?: loginTypes.firstOrNull() ?: LoginType.guest, if (forceLogin) 1 else Int.MAX_VALUE)
            }
        }
    }

    /**
     * Guest logins request a token directly, while every other type first goes through platform
     * authorization in retryLogin.
     */
    private fun loginAs(type: LoginType, method: Int) {
        if (type == LoginType.guest) {
            loginGuest(method)
        } else {
            retryLogin(type, method)
        }
    }

    /**
     * The receiver is registered before the request so that its id can be passed to requestToken;
     * a null user ends in notifyLoginFail with no retry.
     */
    internal fun loginGuest(method: Int) {
        val eventId = eventBus.addReceiver { _, user: PlatformUserSelfData?, _ ->
            if (user == null) {
                manager.notifyLoginFail()
            } else {
                loginWithData(user, LoginType.guest)
            }
        }
        User1LoginManager().requestToken(method, eventId)
    }

    private fun loginWithData(user: PlatformUserSelfData, loginType: LoginType) {
        // The !! throws if update returns null; the session, setUser and handleLoginSuccess all
        // finish before user info is requested on the main thread.
        val current = userStore.update(user, loginType)!!
        ServerConfig.loginManager.updateSession(user.uid, user.toUserInfo(), user.token)
        setUser(current, loginType.name)
        manager.handleLoginSuccess(user.idToken)
        ThreadDispatcher.postToMain {
            //非cn区域时附带账号信息
            val bindData = if (!SessionCounters.getCommonClient().isCnRegion(current.getRegionInfo().region)) {
                val json = JsonObject(
                    mapOf(
                        "u" to JsonPrimitive(current.getUserId()),
                        "n" to JsonPrimitive(current.getName()),
                        "p" to JsonPrimitive(current.data.photo),
                        "e" to JsonPrimitive(current.data.email),
                        "lk" to JsonPrimitive(current.data.links)
                    )
                ).toString()
                BindEmailData(json)
            } else {
                null
            }
            requestUserInfo(current.getUserId(), null, bindData)
        }
    }

    /** 获取token，已有则直接返回，否则向服务器请求 */
    internal fun fetchToken(current: UserDataWrapper, method: Int, function: (String?) -> Unit) {
        // A still-valid idToken is returned synchronously and no receiver is registered or request
        // sent.
        val exist = current.data.getValidIdToken()
        if (exist != null) {
            function(exist)
            return
        }
        //获取token
        val eventId = eventBus.addReceiver(method) { what, data: PlatformUserSelfData?, _ ->
            if (data == null) {
                // A what of -1 ends with null; any other value resends the token request after 3 s
                // using what as the event id, so this same receiver handles each retry, with no
                // limit on the count.
                if (what == -1) {
                    function(null)
                } else {
                    //延迟3s，重新发送
                    ThreadDispatcher.postDelayedOnMain(3.seconds) {
                        User1LoginManager().requestLogin(
                            "token",
                            mapOf("token" to current.data.token),
                            1, what
                        )
                    }
                }
                return@addReceiver
            }
            //更新user存储中的映射
            current.data.token = data.token
            current.data.tokenExpireTime = data.tokenExpireTime
            current.data.idToken = data.idToken
            current.data.idTokenExpireTime = data.idTokenExpireTime
            // The cn-only fields (email, links) are copied only for a cn region.
            if (SessionCounters.getCommonClient().isCnRegion(data.getSession().region)) {
                current.data.email = data.email
                current.data.links = data.links
            }
            if (userStore.refreshIfSameUser(current.data))
                function(data.idToken)
            else
                function(null)
        }
        User1LoginManager().requestLogin(
            "token",
            mapOf("token" to current.data.token),
            1, eventId
        )
    }

    /**
     * setUser,存本地并向前向通知出现新的mapping
     */
    private fun setUser(current: UserDataWrapper, loginString: String) {
        // Order matters: the session mapping and LoginModule.currentUser are set before
        // PlatformLogin is sent and the login type is reported, so listeners see the new user.
        val uid = current.getUserId()
        logger.debug { "doSomethingWhenSuccess,uid=$uid,regionInfo=${current.getRegionInfo()}" }
        //更新映射
        val st = ServerConfig.loginManager
        st.updateSession(uid, current.getLoginInfo(), current.data.token)
        st.updateFromUser(current)
        LoginModule.currentUser = current
        logger.debug { "doSomethingAfterSuccess send PlatformLogin" }
        sendAsync(EventType.PlatformLogin.ordinal, 1)
        manager.reportLogin(loginString)
    }

    /** 第三方平台登录，服务器请求失败时延迟重试 */
    internal fun retryLogin(loginTypeString: LoginType, method: Int) {
        // attempts lives in the closure, so it counts failures across every retry of this one
        // login.
        var attempts = 0
        //第三方授权完成后置为1
        val authorized = atomic(0)
        val request: (Int) -> Unit = { eventId ->
            loginModule.platformAuth.authorize(loginTypeString) { data, error ->
                if (data == null) {
                    sendAsync(eventId, error ?: Exception("no data"), true)
                    return@authorize
                }
                authorized.value = 1
                User1LoginManager().requestLogin(loginTypeString.name, data, method, eventId)
            }
        }
        request(eventBus.addReceiver(method) { what, data: Any?, ctx ->
            if (authorized.value == 0) {
                val error = data as Throwable
                //每50次失败上报一次
                if (++attempts % 50 == 1) {
                    ExceptionReporter.reportException(
                        SdkException("serverThirdParty_fail", "attempt=$attempts,${error.message}")
                    )
                }
                if (what != -1) {
                    // The retry reuses what as the event id, so authorization is run again and
                    // reports to this same receiver.
                    ThreadDispatcher.postDelayedOnMain(3.seconds) {
                        request(what)
                    }
                } else {
                    manager.notifyLoginFail()
                }
            } else {
                // The receiver's bucket is removed once a post-authorization result arrives,
                // before the data is checked.
                ctx.eventQueue.removeBucket(what)
                if (data == null) {
                    manager.notifyLoginFail()
                    return@addReceiver
                }
                loginWithData(data as PlatformUserSelfData, loginTypeString)
            }
        })
    }

    /**
     * With no cached user the result is NotReady; a type already in the user's tags returns
     * Success without authorizing or contacting the server.
     */
    internal fun link(loginTypeString: LoginType) {
        val current = cachedUser as UserDataWrapper?
        if (current == null) {
            sendCallback(EventType.Link.ordinal, 0, ResultCode.NotReady.ordinal)
            return
        }
        if (current.getTags().contains(loginTypeString.name)) {
            Napier.d { "linked already-$loginTypeString" }
            sendCallback(EventType.Link.ordinal, 1, ResultCode.Success.ordinal)
            return
        }
        manager.platformAuth.authorize(loginTypeString) { data, error ->
            if (data == null) {
                val reason = error?.message ?: "no error"
                ExceptionReporter.reportException(
                    SdkException(
                        "link_serverThirdParty_fail",
                        reason
                    )
                )
                sendCallback(EventType.Link.ordinal, 0, ResultCode.Fail.ordinal)
                return@authorize
            }
            val cli = User1LoginManager()
            cli.requestLink(loginTypeString.name, data) { action, resultBody ->
                val code = when (action) {
                    // Action 1 saves the returned fields as a login does (the !! throws on a null
                    // body); 2 maps to LinkAlready, and anything else to Fail.
                    1 -> {
                        //保存 跟login处理一样
                        resultBody!!
                        current.data.email = resultBody.email
                        current.data.links = resultBody.links
                        current.data.token = resultBody.token
                        current.data.tokenExpireTime = resultBody.tokenExpireTime
                        current.data.idToken = resultBody.idToken
                        current.data.idTokenExpireTime = resultBody.idTokenExpireTime
                        if (userStore.refreshIfSameUser(current.data)) {
                            ResultCode.Success.ordinal
                        } else {
                            ResultCode.Fail.ordinal
                        }
                    }
                    2 -> ResultCode.LinkAlready.ordinal
                    else -> {
                        ResultCode.Fail.ordinal
                    }
                }
                // The callback carries the raw action as its second argument alongside the mapped
                // result code.
                sendCallback(EventType.Link.ordinal, action, code)
            }
        }
    }

    fun unlink(type: LoginType) {
        val current = cachedUser as UserDataWrapper?
        if (current == null) {
            sendCallback(EventType.Unlink.ordinal, 0, ResultCode.NotReady.ordinal)
            return
        }
        val p = User1LoginManager()
        p.requestUnlink(type.name) { action, result ->
            if (action) {
                // Only links is replaced on success, and the !! throws if the result is null;
                // success also needs refreshIfSameUser to hold.
                current.data.links = result!!
                if (userStore.refreshIfSameUser(current.data))
                    sendCallback(EventType.Unlink.ordinal, 1, ResultCode.Success.ordinal)
                else
                    sendCallback(EventType.Unlink.ordinal, 0, ResultCode.Fail.ordinal)
            } else {
                sendCallback(EventType.Unlink.ordinal, 0, ResultCode.Fail.ordinal)
            }
        }
    }

    override fun loginCachedUser(user: LoginUser, forceLogin: Boolean) {
        //先获取token 然后登录 然后获取用户信息
        fetchToken(user as UserDataWrapper, if (forceLogin) 1 else Int.MAX_VALUE) { token ->
            //有token登录 没有就登出
            if (token == null) {
                manager.notifyLoginFail()
            } else {
                // setUser runs only after a token is obtained and reports the login as "token";
                // user info is requested after handleLoginSuccess.
                setUser(user, "token")
                manager.handleLoginSuccess(token)
                //首次获取用户信息
                requestUserInfo(user.getUserId())
            }
        }
    }
}
