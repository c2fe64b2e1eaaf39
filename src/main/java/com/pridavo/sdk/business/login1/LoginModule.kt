/*
 * Registers event-bus handlers for login, logout, email binding, region setting and account link
 * or unlink, and sends each to a login handler picked from the configured login mode. Results go
 * back to callers through sendCallback, as a 1 or 0 flag plus a ResultCode ordinal. Login state
 * lives in the static currentUser and in ServerConfig.loginManager, and clearLogin resets both.
 * reportLogin turns the stored registration info into cached analytics events and one push event.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.Stardust_DataLogin
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.eventHookCanNotLogout
import com.pridavo.sdk.business.push.EventDispatcher
import com.pridavo.sdk.business.push.EventKey
import com.pridavo.sdk.business.push.EventType as PushEventType
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.LocaleInfo
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.EventReceiver
import com.pridavo.sdk.common.event.HookedEventHandler
import com.pridavo.sdk.common.event.QueuedEventHandler
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.logger.Logger2

class LoginModule : EventProvider {
    /**
     * Used by callBindEmail to ask the platform for the Facebook email.
     */
    val platformAuth = LoginTypeDispatcher()

    companion object {
        // Static and volatile, so every instance and thread sees one value. callLogin sets it from
        // a cached user and clearLogin sets it back to null.
        @Volatile
        var currentUser: LoginUser? = null
        private val logger = Logger2(LoginModule::class)
    }

    override fun attach(queue: EventBus) {
    }

    override fun observers(): List<EventListener<*>> {
        return listOf()
    }

    override fun handlers(): List<EventHandlerBase<*, *>> {
        // CanLogout is posted while the handler list is built, and the Logout handler below is
        // tied to that id with on().
        EventType.CanLogout.let {
            sendAsync(it.ordinal, null, true)
        }
        // Login, Link and Unlink are wrapped with eventHookCanNotLogout. Login is tied to Init and
        // BindEmail to Login.
        return listOf(
            HookedEventHandler(EventType.Login.ordinal, this::callLogin, ::eventHookCanNotLogout).on(EventType.Init.ordinal),
            QueuedEventHandler(EventType.Logout.ordinal, this::callLogout).on(EventType.CanLogout.ordinal),
            QueuedEventHandler(EventType.BindEmail.ordinal, this::callBindEmail).on(EventType.Login.ordinal),
            EventReceiver(EventType.SetRegion.ordinal, this::onSetRegion),
            HookedEventHandler(EventType.Link.ordinal, this::callLink, ::eventHookCanNotLogout),
            HookedEventHandler(EventType.Unlink.ordinal, this::callUnlink, ::eventHookCanNotLogout),
        )
    }

    val logicHandler: UserInfoBase by lazy {
        // Chosen once on first access: login modes 1 to 3 pick the server handler, any other
        // value the controller, and later config changes never switch it.
        when (ServerConfig.appConfig.loginMode) {
            1, 2, 3 -> AccountLoginController(this)
            else -> LoginController(this)
        }
    }

    fun notifyLoginFail() {
        // Reports a failed login on the Login event id with flag 0.
        sendCallback(EventType.Login.ordinal, 0, ResultCode.LoginFail.ordinal)
    }

    fun clearLogin() {
        currentUser = null
        ServerConfig.loginManager.clear()
        // Removes these three event ids from the bus, so the next login starts without them.
        eventBus.clearEvents(
            EventType.Login.ordinal,
            EventType.SetRegion.ordinal,
            EventType.PlatformLogin.ordinal
        )
    }

    private fun callUnlink(id: Int, data: String, ctx: EventHandlerContext) {
        // Linking and unlinking need the account controller, which login modes 1 to 3 give. Any
        // other controller gets NotReady. An unparsable type or "guest" gets LinkTypeInValid.
        if (logicHandler is AccountLoginController) {
            LoginType.parse(data)?.apply {
                if (this != LoginType.guest) {
                    (logicHandler as AccountLoginController).unlink(this)
                    return
                }
            }
            sendCallback(id, 0, ResultCode.LinkTypeInValid.ordinal)
        } else {
            sendCallback(id, 0, ResultCode.NotReady.ordinal)
        }
    }

    private fun onSetRegion(id: Int, data: String, ctx: EventHandlerContext) {
        // Passes the region string on under FAIDReady, paired with the fixed tag 3.
        sendAsync(EventType.FAIDReady.ordinal, Pair(3, data), true)
    }

    private fun callLogout(id: Int, data: Boolean, ctx: EventHandlerContext) {
        logger.info { "callLogout data=$data" }
        // State is cleared only when logout reports true. On false the user stays logged in and
        // the caller gets Fail.
        logicHandler.logout(data) {
            if (it) {
                clearLogin()
                sendCallback(id, 1, ResultCode.Success.ordinal)
            } else {
                sendCallback(id, 0, ResultCode.Fail.ordinal)
            }
        }
    }

    /**
     * Missing login-manager values become empty strings, and sid defaults to empty, so the
     * callback payload never holds nulls.
     */
    fun handleLoginSuccess(sid: String = "") {
        val data = Stardust_DataLogin(
            ServerConfig.loginManager.getUid() ?: "",
            sid,
            ServerConfig.loginManager.getUserName() ?: "",
            ServerConfig.loginManager.getUserExtra() ?: "",
            ServerConfig.loginManager.getRegion() ?: "",
            ServerConfig.loginManager.getCountry() ?: ""
        )
        logger.info { "handleLoginSuccessCallback,data=$data" }
        sendCallback(EventType.Login.ordinal, 1, ResultCode.Success.ordinal, data)
    }

    private fun callLogin(id: Int, data: String?, ctx: EventHandlerContext) {
        logger.info { "callLogin" }
        // An existing uid means a login already happened, so the login is only refreshed and
        // no new login starts.
        val logged = ServerConfig.loginManager.hasUid()
        if (logged) {
            logger.debug { "callLogin,login already,uid=${ServerConfig.loginManager.getUid()}" }
            // The boolean tells the handler whether the caller passed any login data.
            logicHandler.refreshLogin(data != null)
            return
        }
        // Null or "token" first tries the cached user. For example, data null with no cached user
        // falls through to login(null, false), while "token" with no cached user fails at once.
        if (data == null || data == "token") {
            val curUser = logicHandler.cachedUser
            logger.info { "callLogin,currentUser - ${curUser?.getUserId()}" }
            if (curUser != null) {
                currentUser = curUser
                logicHandler.loginCachedUser(curUser, data != null)
                return
            } else if (data == "token") {
                // A "token" login needs a cached user; fail without one
                notifyLoginFail()
                return
            }
        }
        // Any other string is parsed as a login type. A parse that gives null still reaches login,
        // with a null type and true.
        val loginType = data?.let {
            LoginType.parse(it)
        }
        logicHandler.login(loginType, data != null)
        return
    }

    private fun callBindEmail(id: Int, data: Any?, ctx: EventHandlerContext) {
        // Email binding needs the plain controller, the opposite of linking, which needs the
        // account controller.
        if (logicHandler !is LoginController) {
            sendCallback(id, 0, ResultCode.NotReady.ordinal)
            return
        }
        // The receiver gets the Facebook email and an error as a pair. An error gives Fail and is
        // reported; otherwise the bind request reuses the caller's event id for its answer.
        val receiver = eventBus.addReceiver { _, data: Pair<String?, Throwable?>, _ ->
            val email = data.first
            val ex = data.second
            if (ex != null) {
                sendCallback(id, 0, ResultCode.Fail.ordinal, null)
                ExceptionReporter.instance.reportException(ex)
            } else {
                logger.info { "bind email - $email" }
                BindEmailRequester().bindEmail(email!!, id)
            }
        }
        platformAuth.requestFacebookEmail(receiver)
    }

    private fun callLink(id: Int, data: String, ctx: EventHandlerContext) {
        if (logicHandler is AccountLoginController) {
            LoginType.parse(data)?.apply {
                if (this != LoginType.guest) {
                    (logicHandler as AccountLoginController).link(this)
                    return
                }
            }
            sendCallback(id, 0, ResultCode.LinkTypeInValid.ordinal)
        } else {
            sendCallback(id, 0, ResultCode.NotReady.ordinal)
        }
    }

    fun reportLogin(loginType: String) {
        val loginManager = ServerConfig.loginManager
        val stRegInfo = loginManager.getRegInfo()
        val loginData = mutableMapOf<String, Any?>(
            "login_type" to loginType,
            "language" to LocaleInfo.locale
        )
        // A registration time is sent only when it did not come from the client clock.
        if (!stRegInfo!!.isClientTime) {
            loginData["regtime"] = stRegInfo.timeMillis.toString()
        }
        ServerConfig.pushClient.cacheEvent(
            "/flowsdk/event",
            mapOf("event" to "login", "data" to loginData),
            false,
            2
        )
        // A registration within the last day is also cached as a "reg" event. The copy keeps
        // language and regtime, with reg_type in place of login_type.
        if (stRegInfo.isWithinDays(1)) {
            val regData = loginData.toMutableMap()
            regData["reg_type"] = loginType
            regData.remove("login_type")
            ServerConfig.pushClient.cacheEvent(
                "/flowsdk/event",
                mapOf("event" to "reg", "data" to regData),
                false,
                2
            )
        }
        val data = mapOf(
            EventKey.UserId to loginManager.getUid(),
            EventKey.UserMethod to loginType,
            EventKey.UserRegTime to stRegInfo.timeMillis
        )
        // Dispatches Reg for a new account and Login otherwise, with the same uid, method and
        // registration time.
        if (stRegInfo.isNew!!) {
            EventDispatcher.dispatch(PushEventType.Reg, data)
        } else {
            EventDispatcher.dispatch(PushEventType.Login, data)
        }
    }
}
