package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.StorageProvider
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.RequestBuilder
import com.pridavo.sdk.business.SessionCounters
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.BindEmailData
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.event.getLB
import com.pridavo.sdk.common.event.sendAsync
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
internal open class LoginController2(private val manager: LoginManager2) : UserInfoBase() {

    private val userStore: UserSessionHolder = UserSessionHolder(PlatformAuth.Companion::serverConvertData2User)
    /**
     * Read once from storage, then kept in memory. setLoadingWithCallback sets both copies to
     * true.
     */
    val loggedIn: AtomicBoolean by lazy {
        val storage = StorageProvider.getStorage(KVStore)
        atomic(storage.getBoolean(StorageKeys.sFirstKey))
    }

    final override val state: LoginManager2 get() = manager
    override val listener: LoginUser? get() = userStore.get()

    override fun setLoading(forceLogin: Boolean) {
        val user = userStore.get()
        if (user == null) {
            // With no cached user there is nothing to refresh, so the failure is reported and the
            // state is logged out.
            ExceptionReporter.reportException(
                SdkException("handleLogged_fail", "user empty")
            )
            manager.logout()
            manager.notifyLoginFail()
            return
        }
        //本地缓存的平台和用户等信息
        fetchToken(user, if (forceLogin) 1 else Int.MAX_VALUE) { token ->
            //有token登录 没有就登出
            if (token == null) {
                manager.logout()
                manager.notifyLoginFail()
            } else {
                manager.handleLoginSuccess(token)
            }
        }
    }

    override fun setLoadingWithCallback(forceLogin: Boolean, value: (loggedIn: Boolean) -> Unit) {
        // The flag is set before either branch, so it stays true even if the server deletion
        // fails.
        loggedIn.value = true
        val storage = StorageProvider.getStorage(KVStore)
        storage.putBoolean(StorageKeys.sFirstKey, true)
        if (!forceLogin) {
            userStore.clear()
            value.invoke(true)
        } else {
            val uid = ServerConfig.loginManager.getCurrentUid()
            //请求服务器删除账号，成功后清除本地数据
            RequestBuilder.send(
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
                    // Local cache and user data are cleared only after the server confirms the
                    // deletion. On error, nothing local changes and the callback gets false.
                    LoginRequest.clearCache(uid!!)
                    userStore.clear()
                    ThreadDispatcher.runOnMain {
                        value.invoke(true)
                    }
                }
            }
        }
    }

    override fun onUserInfo(loginTypeString: LoginType?, forceLogin: Boolean) {
        //1检查是否需要登录 2看是否需要指定平台登录 3是否需要选择页
        val loginTypes = ServerConfig.domain().getLoginTypes().mapNotNull {
            LoginType.parse(it)
        }
        val domain = ServerConfig.domain()
        // Mode 2 always shows the selector. Mode 3 logs in directly with the first type until
        // loggedIn is set, then shows the selector. Any other mode uses the given type, else the
        // first configured one, else guest.
        when (domain.loginMode) {
            2 -> {
                val first = loginTypes.firstOrNull() ?: LoginType.guest
                LoginSelector.show(loginTypes) {
                    // If the selector returns no choice, the first configured type (or guest) is
                    // used. Selector logins always pass method 1.
                    loginAs(it ?: first, 1)
                }
            }

            3 -> {
                val first = loginTypes.firstOrNull() ?: LoginType.guest
                if (!loggedIn.value) {
                    loginAs(first, if (forceLogin) 1 else Int.MAX_VALUE)
                } else {
                    LoginSelector.show(loginTypes) {
                        loginAs(it ?: first, 1)
                    }
                }
            }

            else -> {
                loginAs(loginTypeString ?: loginTypes.firstOrNull() ?: LoginType.guest, if (forceLogin) 1 else Int.MAX_VALUE)
            }
        }
    }

    private fun loginAs(it: LoginType, method: Int) {
        if (it == LoginType.guest) {
            loginGuest(method)
        } else {
            retryLogin(it, method)
        }
    }

    internal fun loginGuest(method: Int) {
        val eventId = getLB().register { _, user: PlatformUserSelfData?, _ ->
            if (user == null) {
                manager.notifyLoginFail()
            } else {
                loginWithData(user, LoginType.guest)
            }
        }
        LoginRequest().guestLogin(method, eventId)
    }

    private fun loginWithData(user: PlatformUserSelfData, loginType: LoginType) {
        val current = userStore.parseUser(user, loginType)
        ServerConfig.loginManager.update(user.uid, user.getProfile(), user.token)
        setUser(current, loginType.name)
        manager.handleLoginSuccess(user.session)
        // Runs after login success has been handled. Bind data is attached only outside the cn
        // region.
        ThreadDispatcher.postToMain {
            //非cn区域时附带账号信息
            val bindData = if (!SessionCounters.getCommonClient().isCnRegion(current.getRegionInfo().code)) {
                val json = JsonObject(
                    mapOf(
                        "u" to JsonPrimitive(current.getUserId()),
                        "n" to JsonPrimitive(current.getName()),
                        "p" to JsonPrimitive(current.getPlatform()),
                        "e" to JsonPrimitive(current.getSelfData().email),
                        "lk" to JsonPrimitive(current.getSelfData().links)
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
        // A valid cached session is returned at once, with no request.
        val exist = current.getSelfData().getValidSession()
        if (exist != null) {
            function(exist)
            return
        }
        //获取token
        val eventId = getLB().register(method) { what, data: PlatformUserSelfData?, _ ->
            if (data == null) {
                if (what == -1) {
                    function(null)
                } else {
                    //延迟3s，重新发送
                    ThreadDispatcher.postDelayedOnMain(3.seconds) {
                        LoginRequest().login(
                            "token",
                            mapOf("token" to current.getSelfData().token),
                            1, what
                        )
                    }
                }
                return@register
            }
            //更新user存储中的映射
            current.getSelfData().updateToken(data.token)
            current.getSelfData().tokenExpiry = data.tokenExpiry
            current.getSelfData().updateSession(data.session)
            current.getSelfData().sessionExpiry = data.sessionExpiry
            // The cn-only fields (cnUid, cnToken, email, links) are copied only for a cn region.
            if (SessionCounters.getCommonClient().isCnRegion(data.region!!.code)) {
                current.getSelfData().updateCnUid(data.cnUid)
                current.getSelfData().updateCnToken(data.cnToken)
                current.getSelfData().updateEmail(data.email)
                current.getSelfData().updateLinks(data.links)
            }
            // The session is handed back only if the updated data was stored. Otherwise the caller
            // gets null, as on failure.
            if (userStore.update(current.getSelfData()))
                function(data.session)
            else
                function(null)
        }
        LoginRequest().login(
            "token",
            mapOf("token" to current.getSelfData().token),
            1, eventId
        )
    }

    /**
     * setUser,存本地并向前向通知出现新的mapping
     */
    private fun setUser(current: UserDataWrapper, loginString: String) {
        val uid = current.getUserId()
        logger.debug { "doSomethingWhenSuccess,uid=$uid,regionInfo=${current.getRegionInfo()}" }
        //更新映射
        val st = ServerConfig.loginManager
        st.update(uid, current.getProfile(), current.getSelfData().token)
        st.update(current)
        logger.debug { "doSomethingAfterSuccess send PlatformLogin" }
        sendAsync(EventType.PlatformLogin.ordinal, 1)
        manager.reportLogin(loginString)
    }

    /** 第三方平台登录，服务器请求失败时延迟重试 */
    internal fun retryLogin(loginTypeString: LoginType, method: Int) {
        var attempts = 0
        //第三方授权完成后置为1
        val authorized = atomic(0)
        val request: (Int) -> Unit = { eventId ->
            state.platformAuth.authorize(loginTypeString) { data, error ->
                if (data == null) {
                    // Sends an authorize failure into the handler registered below, with the error
                    // as data, instead of calling back directly.
                    sendAsync(eventId, error ?: Exception("no data"), true)
                    return@authorize
                }
                // Set before the server request so that later callbacks are read as server
                // results, not authorize errors.
                authorized.value = 1
                LoginRequest().login(loginTypeString.name, data, method, eventId)
            }
        }
        request(getLB().register(method) { what, data: Any?, ctx ->
            if (authorized.value == 0) {
                val error = data as Throwable
                //每50次失败上报一次
                if (++attempts % 50 == 1) {
                    ExceptionReporter.reportException(
                        SdkException("serverThirdParty_fail", "attempt=$attempts,${error.message}")
                    )
                }
                // A what of -1 ends the retries with a login failure. Any other value is reused as
                // the event id, so the retry after 3 s reports to this same handler.
                if (what != -1) {
                    ThreadDispatcher.postDelayedOnMain(3.seconds) {
                        request(what)
                    }
                } else {
                    manager.notifyLoginFail()
                }
            } else {
                // The registration is reused across retries, so it is removed only once the server
                // result arrives after authorization.
                ctx.registry.unregister(what)
                if (data == null) {
                    manager.notifyLoginFail()
                    return@register
                }
                loginWithData(data as PlatformUserSelfData, loginTypeString)
            }
        })
    }

    internal fun link(loginTypeString: LoginType) {
        // With no current user, link reports NotReady and makes no request.
        val current = listener as UserDataWrapper?
        if (current == null) {
            sendAsync(EventType.Link.ordinal, 0, ResultCode.NotReady.ordinal)
            return
        }
        // An already linked type is reported as success without asking the platform to authorize
        // again.
        if (current.getLinkedTypes().contains(loginTypeString.name)) {
            Napier.d { "linked already-$loginTypeString" }
            sendAsync(EventType.Link.ordinal, 1, ResultCode.Success.ordinal)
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
                sendAsync(EventType.Link.ordinal, 0, ResultCode.Fail.ordinal)
                return@authorize
            }
            val cli = LoginRequest()
            cli.link(loginTypeString.name, data) { action, resultBody ->
                val code = when (action) {
                    // Action 1 stores the returned account fields the same way fetchToken does.
                    // Action 2 maps to LinkAlready and every other action to Fail. The raw action
                    // is still sent as the event's second value.
                    1 -> {
                        //保存 跟login处理一样
                        resultBody!!
                        current.getSelfData().updateCnUid(resultBody.cnUid)
                        current.getSelfData().updateCnToken(resultBody.cnToken)
                        current.getSelfData().updateEmail(resultBody.email)
                        current.getSelfData().updateLinks(resultBody.links)
                        current.getSelfData().updateToken(resultBody.token)
                        current.getSelfData().tokenExpiry = resultBody.tokenExpiry
                        current.getSelfData().updateSession(resultBody.session)
                        current.getSelfData().sessionExpiry = resultBody.sessionExpiry
                        if (userStore.update(current.getSelfData())) {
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
                sendAsync(EventType.Link.ordinal, action, code)
            }
        }
    }

    fun unlink(type: LoginType) {
        val u = listener as UserDataWrapper?
        if (u == null) {
            sendAsync(EventType.Unlink.ordinal, 0, ResultCode.NotReady.ordinal)
            return
        }
        val p = LoginRequest()
        p.unlink(type.name) { action, result ->
            if (action) {
                // Links are updated only when the server reports success. A failed store update is
                // reported as Fail.
                u.getSelfData().updateLinks(result!!)
                if (userStore.update(u.getSelfData()))
                    sendAsync(EventType.Unlink.ordinal, 1, ResultCode.Success.ordinal)
                else
                    sendAsync(EventType.Unlink.ordinal, 0, ResultCode.Fail.ordinal)
            } else {
                sendAsync(EventType.Unlink.ordinal, 0, ResultCode.Fail.ordinal)
            }
        }
    }

    override fun setListener(user: LoginUser, forceLogin: Boolean) {
        //先获取token 然后登录 然后获取用户信息
        fetchToken(user as UserDataWrapper, if (forceLogin) 1 else Int.MAX_VALUE) { token ->
            //有token登录 没有就登出
            if (token == null) {
                manager.notifyLoginFail()
            } else {
                // The mapping is stored and PlatformLogin is sent before success is handled. User
                // info is requested last.
                setUser(user, "token")
                manager.handleLoginSuccess(token)
                //首次获取用户信息
                requestUserInfo(user.getUserId())
            }
        }
    }
}
