/*
 * Exposes the game-facing SDK API as static methods that mostly turn each call into an event
 * message keyed by an EventType ordinal. sendMessage is used where a result callback exists, and
 * sendAsync where none is returned. A few getters read login, URL, platform or local key-value
 * state directly instead of messaging. getTime1 is the one call that performs its own HTTP
 * request. First access to the object schedules initialize on the main thread, and an
 * AtomicBoolean makes mainSDKInit run once however many paths call it. Callbacks share an (err,
 * msg, data) shape in which 1 means success.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.business.ads.AdCallbackHolder
import com.pridavo.sdk.business.ads.AdPlacement
import com.pridavo.sdk.business.login1.LoginModule
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendMessage
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.httpRetryCheckErrorStatus
import com.pridavo.sdk.common.storage.KVStore

import io.github.aakira.napier.Napier
import java.util.concurrent.atomic.AtomicBoolean

object Stardust_SDK {

    /**
     * Created lazily, on the first localGetString or localSetString call, as a store named "app"
     * that is separate from any storage the managers use.
     */
    private val gameKVHelper: KVStore by lazy { KVStore("app") }

    // Declared before init {} below, which may call initialize at once (on the main thread).
    private val initialized = AtomicBoolean(false)

    init {
        // Runs on the first touch of Stardust_SDK, so any public call also triggers setup without
        // the game calling initialize itself.
        ThreadDispatcher.runOnMain { initialize() }
    }

    /**
     * Installs the logger and registers the managers (mainSDKInit) on the first call only; both
     * this object's init and Stardust_SDKAndroid's call it.
     */
    internal fun initialize() {
        // Only the caller that flips the flag from false to true proceeds; all later calls return
        // here. The flag is set before mainSDKInit runs, so a second call made while the first is
        // still inside mainSDKInit also returns at once.
        if (!initialized.compareAndSet(false, true)) return
        mainSDKInit()
        Napier.i { "${Stardust_SDK::class.simpleName}::initialize" }
    }

    @JvmStatic
    fun init(appv: String, fn: (err: Int, msg: String, data: Stardust_DataInit) -> Unit) {
        // Wraps the bare app version in Stardust_InitOptions so both overloads send the same Init
        // message.
        init(Stardust_InitOptions(appv), fn)
    }

    @JvmStatic
    fun init(options: Stardust_InitOptions, fn: (err: Int, msg: String, data: Stardust_DataInit) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "init" }

        // The options object is the payload, and the handler's reply reaches fn as
        // Stardust_DataInit.
        sendMessage(EventType.Init.ordinal, options, fn)
    }

    @JvmStatic
    fun login(fn: (err: Int, msg: String, data: Stardust_DataLogin) -> Unit) {
        // Routes to the deprecated overload with no charge callback; its null payload is what
        // marks a default login, as opposed to a type string.
        login(fn, null)
    }

    @JvmStatic
    fun customLogin(type: String, fn: (err: Int, msg: String, data: Stardust_DataLogin) -> Unit) {
        customLogin(type, fn, null)
    }

    @JvmStatic
    fun customLoginToken(fn: (err: Int, msg: String, data: Stardust_DataLogin) -> Unit) {
        customLoginToken(fn, null)
    }

    @JvmStatic
    fun getUser(): Stardust_DataGetUser {
        // Reads the current login state synchronously. Each null field becomes an empty string, so
        // a missing uid, for example, yields "" rather than null in the result.
        val user = ServerConfig.loginManager
        return Stardust_DataGetUser(
            user.getUid() ?: "",
            user.getUserName() ?: "",
            user.getUserExtra() ?: "",
            user.getRegion() ?: "",
            user.getCountry() ?: "",
        )
    }

    @JvmStatic
    fun logout(fn: (err: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "logout" }
        // A plain logout is the deleteAccount=false case of the two-argument overload.
        logout(false, fn)
    }

    @JvmStatic
    fun activeSetCallback(
        fn: (key: String, data: Any?) -> Unit
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "activeSetCallback" }

        // Stores the callback in the shared holder and replaces any earlier one; no message is
        // sent, so only code that reads activeCallback later will see it.
        ServerConfig.activeCallback.value = fn
    }

    @JvmStatic
    fun bindEmail(fn: (err: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "bindEmail" }

        // BindEmail carries no payload; the handler works from the current session.
        sendMessage(EventType.BindEmail.ordinal, null, fn)
    }

    @JvmStatic
    fun link(type: String, fn: (err: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "link" }

        // The link type string is the only payload; unlink below sends the same shape under its
        // own event.
        sendMessage(EventType.Link.ordinal, type, fn)
    }

    @JvmStatic
    fun unlink(type: String, fn: (err: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "unlink" }

        sendMessage(EventType.Unlink.ordinal, type, fn)
    }

    @JvmStatic
    fun charge(productId: String) {
        charge(Stardust_ChargeOptions(productId))
    }

    @JvmStatic
    fun charge(options: Stardust_ChargeOptions) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "charge" }

        // The caller receives no result from this method; any code other than 1 shows msg as a
        // toast, and success shows nothing here.
        sendMessage(EventType.Charge.ordinal, options) { err: Int, msg: String, _: Any? ->
            if (err != 1) {
                UiHelper.showToast(msg)
            }
        }
    }

    @JvmStatic
    fun chargeFinish(orderSn: String) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "chargeFinish" }

        // Fire-and-forget with the order number as payload, so no result or error reaches the
        // game.
        sendAsync(EventType.ChargeFinished.ordinal, orderSn)
    }

    @JvmStatic
    fun chargeRecovery() {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "chargeRecovery" }

        // Both outcomes show a toast: a failure shows the handler's msg, while a success shows the
        // configured text for ChargeNotItemRestored.
        sendMessage(EventType.ChargeRecovery.ordinal) { err: Int, msg: String, _: Any? ->
            if (err != 1)
                UiHelper.showToast(msg)
            else
                UiHelper.showToast(ConfigLoader.resolveText(ResultCode.ChargeNotItemRestored))
        }
    }

    @JvmStatic
    fun chargeSetCallback(fn: (err: Int, msg: String, data: Stardust_DataCharge) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "chargeSetCallback" }

        // The callback itself is the event payload, handed over asynchronously rather than stored
        // here.
        sendAsync(EventType.ChargeSetCallback.ordinal, fn)
    }

    @JvmStatic
    fun chargeProducts(
        list: List<String>,
        fn: (err: Int, msg: String, data: List<Stardust_DataChargeProduct>?) -> Unit
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "chargeProducts $list -> $list" }

        // The product id list is the payload, and data may be null on failure.
        sendMessage(EventType.ChargeProducts.ordinal, list, fn)
    }

    @JvmStatic
    fun socialShare(
        options: Stardust_SocialShareOptions,
        fn: (err: Int, msg: String, data: Any?) -> Unit
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "socialShare" }

        sendMessage(EventType.SocialShare.ordinal, options, fn)
    }

    @JvmStatic
    fun transferLoad(fn: (err: Int, msg: String, data: String?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "transferLoad" }

        // No payload is passed, only the callback, which receives the loaded data as a nullable
        // String.
        sendMessage(EventType.TransferLoad.ordinal, fn)
    }

    @JvmStatic
    fun transferSave(d: String, fn: (err: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "transferSave" }

        sendMessage(EventType.TransferSave.ordinal, d, fn)
    }

    @JvmStatic
    fun rewardAdPreload() {
        // Empty unionId and no callback, so the preload result is dropped.
        rewardAdPreload("", null)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdPreload(unionId: String) {
        // unionId has no effect, since the target overload never forwards it.
        rewardAdPreload(unionId, null)
    }

    @JvmStatic
    fun rewardAdPreload(fn: (err: Int, msg: String, unionId: String?) -> Unit) {
        rewardAdPreload("", fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdPreload(
        unionId: String,
        fn: ((err: Int, msg: String, unionId: String?) -> Unit)? = null
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "rewardAdPreload" }

        // Every rewardAdPreload overload sends the same constant false payload whatever unionId
        // holds. The nullable fn is wrapped so that a missing callback simply drops the result.
        sendMessage(EventType.AdRewardPreload.ordinal, false) { err: Int, msg: String, data: String? ->
            fn?.invoke(err, msg, data)
        }
    }

    @JvmStatic
    fun rewardAdShow(pname: String, fn: (err: Int, msg: String, unionId: String?) -> Unit) {
        rewardAdShow("", pname, fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdShow(unionId: String, pname: String, fn: (err: Int, msg: String, unionId: String?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "rewardAdShow" }

        // unionId is not forwarded; AdCallbackHolder bundles the placement name and callback for
        // the show handler.
        sendAsync(EventType.AdRewardShow.ordinal, AdCallbackHolder(pname, fn))
    }

    @JvmStatic
    fun fullVideoAdPreload() {
        fullVideoAdPreload("")
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun fullVideoAdPreload(unionId: String) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "fullVideoAdPreload" }
        // Delegates to the callback overload with null, so this path logs "fullVideoAdPreload"
        // twice and ignores unionId.
        fullVideoAdPreload(null)
    }

    @JvmStatic
    fun fullVideoAdPreload(fn: ((err: Int, msg: String, unionId: String?) -> Unit)? = null) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "fullVideoAdPreload" }
        // Uses the same false-payload pattern as rewardAdPreload, but under the interstitial
        // preload event.
        sendMessage(EventType.AdInterPreload.ordinal, false) { err: Int, msg: String, data: String? ->
            fn?.invoke(err, msg, data)
        }
    }

    @JvmStatic
    fun bannerAdInit() {
        // The banner calls are all fire-and-forget and give no result to the game.
        sendAsync(EventType.AdBannerInit.ordinal)
    }

    @JvmStatic
    fun bannerAdShow(pname: String) {
        // The one-argument banner show defaults fullResults to true, while fullVideoAdShow(pname,
        // fn) ends up with false.
        bannerAdShow(pname, true)
    }

    @JvmStatic
    fun bannerAdShow(pname: String, fullResults: Boolean) {
        // pname - posId 广告位ID
        sendAsync(EventType.AdBannerShow.ordinal, AdPlacement.BannerShowRequest(pname, fullResults))
    }

    @JvmStatic
    fun bannerAdHide() {
        sendAsync(EventType.AdBannerHide.ordinal)
    }

    /**
     * 切屏
     * @param pname 广告位名称
     * @param fn 广告结果回调
     */
    @Deprecated("unionId not support")
    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, fn: (err: Int, msg: String, unionId: String?) -> Unit) {
        // Supplies fullResults=false, which the two-argument fullVideoAdShow also inherits because
        // it routes through here.
        fullVideoAdShow(unionId, pname, false, fn)
    }

    @JvmStatic
    fun fullVideoAdShow(pname: String, fn: (err: Int, msg: String, unionId: String?) -> Unit) {
        fullVideoAdShow("", pname, fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun fullVideoAdShow(
        unionId: String,
        pname: String,
        fullResults: Boolean,
        fn: (err: Int, msg: String, unionId: String?) -> Unit
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "fullVideoAdShow" }

        // unionId is dropped here as well; only pname, fn and fullResults reach the handler.
        sendAsync(EventType.AdInterShow.ordinal, AdCallbackHolder(pname, fn, fullResults))
    }

    // region 比赛中心相关

    /**
     * 比赛中心 - 查询全服用户的比赛汇总信息
     */
    @JvmStatic
    fun lbGlobalQuery(fn: (err: Int, msg: String, data: List<Stardust_DataLbQuery>?) -> Unit) {
        // Defaults up to false.
        lbGlobalQuery(false, fn)
    }

    /**
     * 比赛中心 - 查询全服用户的比赛汇总信息
     */
    @JvmStatic
    fun lbGlobalQuery(
        up: Boolean,
        fn: (err: Int, msg: String, data: List<Stardust_DataLbQuery>?) -> Unit
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "lbGlobalQuery - $up" }

        // Sends a Pair of (Type.global, up), so the handler reads the scope first and the flag
        // second.
        sendMessage(EventType.LeaderboardQuery.ordinal, Stardust_LbQueryInitOptions.Type.global to up, fn)
    }

    /**
     * 比赛中心 - 上报分数
     */
    @JvmStatic
    fun lbScore(score: Int) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "lbScore" }

        // The score is sent asynchronously, and no acknowledgement comes back.
        sendAsync(EventType.LeaderboardScore.ordinal, score)
    }

    /**
     * 比赛中心 - 初始化查询数据
     */
    @JvmStatic
    fun lbQueryInit(options: Stardust_LbQueryInitOptions) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "lbQueryInit" }

        // Fire-and-forget; the options only set up the query state that later queries use.
        sendAsync(EventType.LeaderboardQueryInit.ordinal, options)
    }

    /**
     * 比赛中心 - 更新用户参数
     */
    @JvmStatic
    fun lbUserUpdate(options: Stardust_LbUserUpdateOptions, fn: (err: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "lbUserUpdate" }

        // Unlike lbScore, this update returns a result through fn.
        sendMessage(EventType.LeaderboardUserUpdate.ordinal, options, fn)
    }

    // endregion

    /**
     * 获取社交用户相关链接
     */
    @JvmStatic
    fun getUserURL(): String {
        // Returns the value UiHelper holds at call time, with no messaging involved.
        return UiHelper.termsUrl
    }


    /**
     * 获取平台标识
     */
    @JvmStatic
    fun getPlatform(): String {
        // The platform tag is whatever SdkConfig.pushProvider currently holds.
        return SdkConfig.pushProvider
    }

    @JvmStatic
    fun getLinkedList(): List<String> {
        // Gives the current user's tags, or an empty list when no user is logged in.
        return LoginModule.currentUser?.getTags() ?: emptyList()
    }

    /**
     * 获取隐私政策相关链接
     */
    @JvmStatic
    fun getPrivacyURL(): String {
        return UiHelper.privacyUrl
    }

    @Deprecated("use customLogin(type, fn)")
    @JvmStatic
    fun customLogin(
        type: String,
        fn: (err: Int, msg: String, data: Stardust_DataLogin) -> Unit,
        chargeFn: ((err: Int, msg: String, data: Stardust_DataCharge) -> Unit)?
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "customLogin" }

        // The custom type string is the payload. The charge callback is registered afterwards as a
        // separate async event, and a null chargeFn sends nothing for it.
        sendMessage(EventType.Login.ordinal, type, fn)

        if (chargeFn != null) {
            chargeSetCallback(chargeFn)
        }
    }

    /**
     * 使用token自定义登陆
     */
    @Deprecated("use customLoginToken(fn)")
    @JvmStatic
    fun customLoginToken(
        fn: (err: Int, msg: String, data: Stardust_DataLogin) -> Unit,
        chargeFn: ((err: Int, msg: String, data: Stardust_DataCharge) -> Unit)?
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "customLoginToken" }


        // Sends the literal "token" as the type, so customLogin("token", fn) produces the same
        // Login message.
        sendMessage(EventType.Login.ordinal, "token", fn)

        if (chargeFn != null) {
            chargeSetCallback(chargeFn)
        }
    }

    @Deprecated("use login(fn)")
    @JvmStatic
    fun login(
        fn: (err: Int, msg: String, data: Stardust_DataLogin) -> Unit,
        chargeFn: ((err: Int, msg: String, data: Stardust_DataCharge) -> Unit)?
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "login" }

        // A null payload is the default-login case, unlike the type strings used by customLogin.
        sendMessage(EventType.Login.ordinal, null, fn)

        if (chargeFn != null) {
            chargeSetCallback(chargeFn)
        }
    }

    @JvmStatic
    fun logout(deleteAccount: Boolean, fn: (err: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "logout, deleteAccount=$deleteAccount" }

        // The Boolean alone tells the handler whether this is an account deletion or a normal
        // logout.
        sendMessage(EventType.Logout.ordinal, deleteAccount, fn)
    }

    @JvmStatic
    fun abtestConfig(
        fn: (err: Int, msg: String, data: Map<String, String>?) -> Unit
    ) {
        // Defaults to a timeout of 10 with cached=true; the unit of the timeout is not set here.
        abtestConfig(10, true, fn)
    }

    @JvmStatic
    fun abtestConfig(
        timeout: Int,
        cached: Boolean,
        fn: (err: Int, msg: String, data: Map<String, String>?) -> Unit
    ) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "abtestConfig" }

        // The pair is ordered (cached, timeout), the reverse of the parameter order, so the
        // handler must read the Boolean first.
        sendMessage(EventType.AbtestConfig.ordinal, cached to timeout, fn)
    }

    @JvmStatic
    fun abtestConfigStop() {
        // Sends a null payload with a third argument of true.
        sendAsync(EventType.AbtestConfigStop.ordinal, null, true)
    }

    @JvmStatic
    fun appOpenAdStart(fn: (err: Int, msg: String, data: String?) -> Unit) {
        // Uses "start" as the default placement name.
        appOpenAdStart("start", fn)
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, fn: (err: Int, msg: String, data: String?) -> Unit) {
        // The third AdCallbackHolder argument sits in the fullResults slot seen in
        // fullVideoAdShow, so app-open shows always pass true.
        sendAsync(EventType.AdAppOpenShow.ordinal, AdCallbackHolder(pname, fn, true))
    }

    @JvmStatic
    fun appOpenAdStop() {
        // Fire-and-forget stop with no payload.
        sendAsync(EventType.AdAppOpenStop.ordinal)
    }

    @JvmStatic
    fun appOpenAdLoad() {
        // Preloads with no callback, so the result is dropped.
        appOpenAdLoad(null)
    }

    @JvmStatic
    fun appOpenAdLoad(fn: ((err: Int, msg: String, ads: String?) -> Unit)? = null) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "appOpenAdLoad" }

        // Same constant false payload and nullable-callback wrapping as the other preload calls.
        sendMessage(EventType.AdAppOpenPreload.ordinal, false) { err: Int, msg: String, data: String? ->
            fn?.invoke(err, msg, data)
        }
    }

    @JvmStatic
    fun requestReview() {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "requestReview" }
        // The result is ignored apart from a log line.
        sendMessage(EventType.RequestView.ordinal) { _: Int, _: String, _: Any? ->
            Napier.i(tag = Stardust_SDK::class.simpleName) { "requestReview callback" }
        }
    }

    @Deprecated(
        "fn not support", replaceWith = ReplaceWith(
            "requestReview()",
            "com.pridavo.sdk.Stardust_SDK.requestReview"
        )
    )
    @JvmStatic
    fun requestReview(fn: (err: Int, msg: String, data: Any?) -> Unit) {
        requestReview()
        // fn always receives 1 and the Success text on the main thread, whatever the review
        // outcome. It is posted right after the message is sent, so it can run before the handler
        // finishes.
        ThreadDispatcher.runOnMain { fn(1, ConfigLoader.resolveText(ResultCode.Success), null) }
    }

    /**
     * 获取服务器时间
     * @param fn (1=成功 0=失败, 描述, 时间戳)
     */
    @JvmStatic
    fun getTime1(fn: (err: Int, msg: String, data: Long?) -> Unit) {
        // Bypasses the event system and issues its own GET to a URL built by ServerConfig. It sets
        // ignoreResponse and passes httpRetryCheckErrorStatus as the retry check.
        HttpClient.request(HttpRequest(
            "GET",
            ServerConfig.buildDefaultUrl("/proxygo/sdk/api/getTime1"),
        ).apply { ignoreResponse.value = true }, { error, response ->
            if (error != null) {
                // Any transport error maps to code 0 with the Fail message and a null timestamp.
                fn(
                    0,
                    ExceptionReporter.resolveMessage(ResultCode.Fail.ordinal),
                    null
                )
            } else {
                // Assumes the response is non-null whenever error is null.
                val data = response!!.body
                // The body is turned into text, trimmed and parsed; for example, " 12345\n"
                // becomes 12345, while non-numeric text becomes null.
                val timestamp = data.toString().trim().toLongOrNull()
                // Accepts only positive values, so a body of "0" or "-5" takes the failure branch
                // just like unparsable text.
                if (timestamp != null && timestamp > 0) {
                    fn(
                        1,
                        ExceptionReporter.resolveMessage(ResultCode.Success.ordinal),
                        timestamp
                    )
                } else {
                    fn(
                        0,
                        ExceptionReporter.resolveMessage(ResultCode.Fail.ordinal),
                        null
                    )
                }
            }
        }, ::httpRetryCheckErrorStatus)
    }

    /**
     * 读取本地存储的字符串
     */
    @JvmStatic
    fun localGetString(k: String): String {

        // A missing key reads as an empty string, so callers cannot tell an absent key from a
        // stored "".
        return gameKVHelper.getString(k) ?: ""
    }

    /**
     * 写入本地存储的字符串
     */
    @JvmStatic
    fun localSetString(k: String, v: String) {
        // The value is written through the lazily created "app" store, with true as the third
        // argument.
        gameKVHelper.putString(k, v, true)
    }

    /*
     * 事件系统 - 上报事件
     */
    @JvmStatic
    fun pushEvent(event: String, data: Map<String, Any?>) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "pushEvent-$event" }
        // Unlike pushRoleData, this reports the event right away through reportEvent, passing true
        // as the third argument.
        ServerConfig.pushClient.reportEvent(event, data, true)
    }

    /*
     * 事件系统 - 上报角色数据
     */
    @JvmStatic
    fun pushRoleData(roleId: String, roleName: String, serverId: String) {
        // Caches rather than reports the event, under the path "/flowsdk/event". The role fields
        // are nested under the short keys rid, rnm and sid inside an "event" = "role" envelope.
        ServerConfig.pushClient.cacheEvent(
            "/flowsdk/event",
            mapOf(
                "event" to "role",
                "data" to mapOf(
                    "rid" to roleId,
                    "rnm" to roleName,
                    "sid" to serverId
                )
            )
        )
    }

    /**
     * 管理订阅
     */
    @JvmStatic
    fun manageSubscriptions(s: String? = null) {
        Napier.d(tag = Stardust_SDK::class.simpleName) { "manageSubscriptions" }
        // The nullable argument is forwarded unchanged as the payload, and null is the default.
        sendAsync(EventType.ManageSubscriptions.ordinal, s)
    }
}
