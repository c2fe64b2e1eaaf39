/*
 * Bridges calls from Cocos JavaScript to Stardust_SDK. Each @JvmStatic entry takes plain or
 * JSON-string arguments, converts them (Int flags compared with 1, null names turned into empty
 * strings, JSON strings parsed into option objects) and forwards them to the SDK. Async results go
 * back through callback, which wraps ret, msg and data into a JSON array. It then evaluates a
 * JavaScript call naming the caller's idx, posted through runOnGLThread. Charge results skip idx
 * and go to one fixed JS handler, which chargeSetCallback wires up. The reflected GL-thread method
 * is looked up once and shared by every reply.
 */
package com.pridavo.sdk

import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.util.parseJsonObject
import com.pridavo.sdk.common.util.toJsonElement
import com.pridavo.sdk.common.util.toNative
import io.github.aakira.napier.Napier
import java.lang.reflect.Method
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.json.JSONArray

/**
 * Cocos2d-x 引擎插件
 */
object Stardust_CocosPlugin {
    /**
     * The lookup runs by reflection on the first runOnGLThread call and is reused after that. If
     * Cocos2dxActivity or its runOnGLThread(Runnable) method cannot be found, that first call
     * throws.
     */
    private val methodRunOnGLThread: Method by lazy {
        Class.forName("org.cocos2dx.lib.Cocos2dxActivity").getDeclaredMethod("runOnGLThread", Runnable::class.java)
    }

    /**
     * 对用户进行分层和AB测试
     *
     * @param version 配置版本号
     * @param debug   是否debug模式
     * @param idx     回调函数索引
     */
    @JvmStatic
    fun abtestConfig(version: Int, debug: Boolean, idx: String) {
        // The Map data is passed through as callback data, so JS receives it as the third element
        // of the array.
        Stardust_SDK.abtestConfig(version, debug) { ret, msg, data: Map<String, String>? ->
            Napier.d { "CocosPlugin abtest: $data" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 停止AB测试
     */
    @JvmStatic
    fun abtestConfigStop() = Stardust_SDK.abtestConfigStop()

    /**
     * 开屏广告预拉取
     *
     * @param idx 回调函数索引
     */
    @JvmStatic
    fun appOpenAdLoad(idx: String) {
        // Only ret is logged here, not the ad data that is forwarded.
        Stardust_SDK.appOpenAdLoad { ret, msg, data ->
            Napier.d { "CocosPlugin appOpenAdLoad callback data: $ret" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 显示开屏广告
     *
     * @param pname  广告名称，即在SDK后台创建的广告名称
     * @param idx    回调函数索引
     */
    @JvmStatic
    fun appOpenAdStart(pname: String, idx: String) = Stardust_SDK.appOpenAdStart(pname) { ret, msg, data ->
        callback(idx, ret, msg, data)
    }

    /**
     * 禁用开屏广告
     */
    @JvmStatic
    fun appOpenAdStop() = Stardust_SDK.appOpenAdStop()


    /**
     * 隐藏横幅
     */
    @JvmStatic
    fun bannerAdHide() = Stardust_SDK.bannerAdHide()


    /**
     * 初始化横幅广告
     */
    @JvmStatic
    fun bannerAdInit() = Stardust_SDK.bannerAdInit()


    /**
     * 显示横幅广告
     *
     * @param pname  广告名称，即在SDK后台创建的广告名称
     * @param bottom 是否显示在底部   1=显示底部  0=显示顶部
     */
    @JvmStatic
    fun bannerAdShow(pname: String, bottom: Int) = Stardust_SDK.bannerAdShow(pname, bottom == 1)


    /**
     * 绑定用户邮箱。会弹出窗口让用户输入邮箱。
     *
     * @param idx 回调函数索引
     */
    @JvmStatic
    fun bindEmail(idx: String) {
        Stardust_SDK.bindEmail { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    /**
     * idx is spliced unquoted into JavaScript source, so it must already be valid JS there. For
     * example, idx "7" produces a script that begins "cc.fmax.onNativeCallback(7, " and continues
     * with the JSON array of ret, msg and data.
     */
    private fun callback(idx: String, ret: Int, msg: String, data: Any?) {
        // An empty idx means JS wants no reply, so nothing is posted to the GL thread.
        if (idx.isNotEmpty()) {
            runOnGLThread {
                // The conversion to JSON runs inside the posted block, so data is read when the GL
                // thread runs it, not when the SDK calls back.
                val json = listOf(ret, msg, data).toJsonElement().toString()
                // evalString is only reached from inside the runOnGLThread block, so the script
                // runs on the engine's GL thread.
                Cocos2dxJavascriptJavaBridge.evalString("cc.fmax.onNativeCallback($idx, $json)")
            }
        }
    }

    /**
     * No idx is involved, so every charge result reaches the same JS function. The JsonElement is
     * placed into the script through its toString.
     */
    internal fun callbackCharge(ret: Int, msg: String, data: Any?) {
        runOnGLThread {
            Cocos2dxJavascriptJavaBridge.evalString("cc.fmax.onNativeChargeCallback(${listOf(ret, msg, data).toJsonElement()})")
        }
    }

    /**
     * 充值
     *
     * @param optionStr 充值选项，json格式
     */
    @JvmStatic
    fun charge(optionStr: String?) {
        // If optionStr is null or parse returns null, nothing is sent and JS gets no reply. The
        // SDK charge call takes no callback, so results can only arrive through the handler that
        // chargeSetCallback registers.
        optionStr?.let { Stardust_ChargeOptions.parse(it) }?.let { Stardust_SDK.charge(it) }
    }


    /**
     * 订单完成
     */
    @JvmStatic
    fun chargeFinish(orderSn: String) = Stardust_SDK.chargeFinish(orderSn)


    /**
     * 获取商品信息
     *
     * @param productIds 商品编号列表，json格式
     * @param idx     回调函数索引
     */
    @JvmStatic
    fun chargeProducts(productIds: String?, idx: String) {
        // A null or malformed productIds throws inside this block. The exception is reported and JS
        // gets no callback for idx.
        try {
            // org.json's JSONArray constructor throws on null or non-array text, which lands in
            // the catch below.
            val arr = JSONArray(productIds)
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                // JSON nulls are skipped. Other values are converted to strings by optString, so
                // ["a", null, 5] becomes the list ["a", "5"].
                if (!arr.isNull(i)) arr.optString(i, null)?.let { list.add(it) }
            }
            Stardust_SDK.chargeProducts(list) { ret, msg, products: List<Stardust_DataChargeProduct>? ->
                callback(idx, ret, msg, products)
            }
        } catch (e: Throwable) {
            // The exception is only reported here; it is not passed back to JS.
            ExceptionReporter.reportException(e)
        }
    }

    /**
     * 恢复订单
     *
     * 若一些订单因网络或其他异常未能同步，可调用此方法恢复
     */
    @JvmStatic
    fun chargeRecovery() = Stardust_SDK.chargeRecovery()

    /**
     * Registers the SDK-wide charge handler that forwards every charge outcome to callbackCharge.
     * JS hears about charge results only after this has been called.
     */
    @JvmStatic
    fun chargeSetCallback() {
        Stardust_SDK.chargeSetCallback { ret, msg, data: Stardust_DataCharge? ->
            callbackCharge(ret, msg, data)
        }
    }

    /**
     * 自定义登录
     *
     * @param type 用户类型，可参考 [Stardust_LoginType]
     * @param idx  回调函数索引
     */
    @JvmStatic
    fun customLogin(type: String, idx: String) = Stardust_SDK.customLogin(type) { r, m, d: Stardust_DataLogin? ->
        Napier.d { "CocosPlugin customLogin: $d" }
        // r, m and d go through the same idx-based reply path as the other methods; d is null when
        // the SDK supplies no login data.
        callback(idx, r, m, d)
    }

    /**
     * Like customLogin, but the SDK call takes no login type, and the login result goes back under
     * idx.
     */
    @JvmStatic
    fun customLoginToken(idx: String) = Stardust_SDK.customLoginToken { r, m, d: Stardust_DataLogin? ->
        Napier.d { "CocosPlugin customLoginToken: $d" }
        callback(idx, r, m, d)
    }

    /**
     * 视频广告预拉取
     *
     * @param idx 回调函数, 成功得到广告信息
     */
    @JvmStatic
    fun fullVideoAdPreload(idx: String) {
        // As with the other ad callbacks, only ret is logged while the full data is forwarded.
        Stardust_SDK.fullVideoAdPreload { ret, msg, data ->
            Napier.d { "CocosPlugin fullVideoAdPreload callback data: $ret" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 显示视频广告
     *
     * @param pname 广告名称，如果没传则启用默认广告配置
     * @param idx   回调函数，成功得到广告信息
     */
    @JvmStatic
    fun fullVideoAdShow(pname: String?, idx: String) {
        // A null pname is sent as an empty string.
        Stardust_SDK.fullVideoAdShow(pname.orEmpty()) { ret, msg, data ->
            Napier.d { "CocosPlugin fullVideoAdShow callback data: $ret" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 获取本地联网信息
     */
    @JvmStatic
    val linkedList: String get() = Stardust_SDK.getLinkedList().joinToString(",")

    /**
     * 获取pf渠道ID
     */
    @JvmStatic
    val platform: String get() = Stardust_SDK.getPlatform()

    /**
     * 获取隐私协议地址
     */
    @JvmStatic
    val privacyURL get() = Stardust_SDK.getPrivacyURL()

    /**
     * Forwards the SDK result unchanged; the shape of data is set by Stardust_SDK.getTime1.
     */
    @JvmStatic
    fun getTime1(idx: String) {
        Stardust_SDK.getTime1 { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 获取当前用户
     *
     * @return 当前用户，未登录即为null
     */
    @JvmStatic
    val user: String?
        get() = Stardust_SDK.getUser().takeIf { it.uid.isNotEmpty() }?.toString()

    /**
     * 获取用户协议地址
     */
    @JvmStatic
    val userURL get() = Stardust_SDK.getUserURL()

    /**
     * 初始化
     *
     * @param opt 初始化选项
     * @param idx 回调函数索引，成功回调时第3个参数为 [Stardust_DataInit] 初始化结果
     */
    @JvmStatic
    fun init(opt: String?, idx: String) {
        // Stardust_InitOptions("") is used both when opt is null and when parse returns null. So
        // init always reaches the SDK, even with unreadable options.
        Stardust_SDK.init((opt?.let { Stardust_InitOptions.parse(it) } ?: Stardust_InitOptions("")
                )) { ret, msg, data ->
            Napier.d { "CocosPlugin init data: $data" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 获取排行榜
     *
     * @param is_user 是否用户排名，true=获取当前用户的排名信息，false=获取排行榜
     * @param idx     回调函数索引，成功时data为 List<Stardust_DataLbQuery>
     */
    @JvmStatic
    fun lbGlobalQuery(is_user: Int, idx: String) {
        // Only 1 selects the user's own ranking; 0, 2 or any other value queries the leaderboard.
        Stardust_SDK.lbGlobalQuery(is_user == 1) { ret, msg, data ->
            Napier.d { "CocosPlugin lbGlobalQuery callback - $ret" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 排行榜初始化查询
     *
     * @param optionStr 查询选项，json格式
     */
    @JvmStatic
    fun lbQueryInit(optionStr: String?) {
        // With null options it logs and returns; there is no idx here, so JS gets no reply.
        val origin = optionStr ?: run {
            Napier.e { "CocosPlugin lbQueryInit options empty" }
            return
        }
        // A parse result of null is treated the same way as missing options: logged, then ignored.
        val option = Stardust_LbQueryInitOptions.parse(origin)
        if (option == null) {
            Napier.e { "CocosPlugin lbQueryInit option invalid - $origin" }
            return
        }
        Stardust_SDK.lbQueryInit(option)
    }

    /**
     * 上传玩家分数
     *
     * @param score 玩家的游戏分数
     */
    @JvmStatic
    fun lbScore(score: Int) = Stardust_SDK.lbScore(score)

    /**
     * 初始化成功后进行用户信息（如用户名）更新
     *
     * @param optionStr 用户信息数据，json格式
     * @param idx       回调函数索引  成功时 data 为 string  更新后的用户名
     */
    @JvmStatic
    fun lbUserUpdate(optionStr: String?, idx: String) {
        // Unlike lbQueryInit, this method replies on failure: ret 0, an error message and
        // empty-string data. So JS gets an answer for a non-empty idx. callback returns Unit, so
        // it can be the return value.
        val origin = optionStr ?: run {
            Napier.e { "CocosPlugin lbUserUpdate options empty" }
            return callback(idx, 0, "lbUserUpdate options empty", "")
        }
        val option = Stardust_LbUserUpdateOptions.parse(origin)
        if (option == null) {
            Napier.e { "CocosPlugin lbUserUpdate option invalid - $origin" }
            // The raw input text is included in the message sent back to JS.
            return callback(idx, 0, "lbUserUpdate option invalid - $origin", "")
        }
        Stardust_SDK.lbUserUpdate(option) { ret, msg, data ->
            Napier.d { "CocosPlugin lbUserUpdate callback - ret:$ret, msg:$msg" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 账号绑定,弹出窗口让用户绑定账号
     *
     * @param type 绑定类型，例如 n=normal包含所有类型
     * @param idx  回调函数索引
     */
    @JvmStatic
    fun link(type: String, idx: String) = Stardust_SDK.link(type) { ret, msg, data ->
        callback(idx, ret, msg, data)
    }

    /**
     * 获取本地数据
     *
     * @param k 数据键名称
     * @return 对应的数值
     */
    @JvmStatic
    fun localGetString(k: String) = Stardust_SDK.localGetString(k)

    /**
     * 设置本地数据
     *
     * @param k 数据键名称
     * @param v 对应的数值
     */
    @JvmStatic
    fun localSetString(k: String, v: String) = Stardust_SDK.localSetString(k, v)


    /**
     * 登陆
     *
     * @param idx 回调函数索引
     */
    @JvmStatic
    fun login(idx: String) {
        Stardust_SDK.login { ret, msg, data ->
            Napier.d { "CocosPlugin login: $data" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 注销登陆，未登录情况下无法注销
     *
     * @param reset 是否完全重置用户数据  true=用全新数据 重新登陆 false=返回上一个登陆的身份，下次可直接游客登陆
     * @param idx   回调函数索引
     */
    @JvmStatic
    fun logout(reset: Boolean, idx: String) = Stardust_SDK.logout(reset) { ret, msg, data -> callback(idx, ret, msg, data) }


    /**
     * iOS 进入订阅管理器
     *
     * @param group 组识别码
     */
    @JvmStatic
    fun manageSubscriptions(group: String?) = Stardust_SDK.manageSubscriptions(group)


    /**
     * 推送事件信息
     *
     * @param event      事件名称
     * @param parameters 自定义参数，json格式
     */
    @JvmStatic
    fun pushEvent(event: String?, parameters: String?) {
        // A null event name drops the call without logging.
        event ?: return
        // If parameters is null or parseJsonObject yields null, no event is pushed at all, not
        // even one without parameters.
        parameters?.parseJsonObject()?.let { data ->
            val result = mutableMapOf<String, Any?>()
            for (entry in data) {
                // Each JSON value is turned into a plain Kotlin value by toNative before the map
                // reaches the SDK.
                result[entry.key] = entry.value.toNative()
            }
            Stardust_SDK.pushEvent(event, result)
        }
    }

    /**
     * 推送角色信息
     *
     * @param roleId   角色ID
     * @param roleName 角色名字
     * @param serverId 服务器ID
     */
    @JvmStatic
    fun pushRoleInfo(roleId: String, roleName: String, serverId: String) = Stardust_SDK.pushRoleData(roleId, roleName, serverId)


    /**
     * 请求评价
     */
    @JvmStatic
    fun requestReview() = Stardust_SDK.requestReview()


    /**
     * 激励视频预拉取
     *
     * @param idx 回调函数索引 广告信息
     */
    @JvmStatic
    fun rewardAdPreLoad(idx: String) {
        // Same flow as fullVideoAdPreload: only ret is logged, and the full result goes back under
        // idx.
        Stardust_SDK.rewardAdPreload { ret, msg, data ->
            Napier.d { "CocosPlugin rewardAdPreLoad callback data: $ret" }
            callback(idx, ret, msg, data)
        }
    }

    /**
     * 显示激励视频广告
     *
     * @param pname 广告名称，如果没有则用默认配置
     * @param idx   回调函数索引  成功时 广告信息
     */
    @JvmStatic
    fun rewardAdShow(pname: String?, idx: String) {
        // A null pname is sent as an empty string, as in fullVideoAdShow.
        Stardust_SDK.rewardAdShow(pname.orEmpty()) { ret, msg, data ->
            Napier.d { "CocosPlugin rewardAdShow callback data: $ret" }
            callback(idx, ret, msg, data)
        }
    }


    /**
     * 分享到各社交平台
     *
     * @param optionStr 分享选项，json格式
     * @param idx       回调函数索引
     */
    @JvmStatic
    fun socialShare(optionStr: String?, idx: String) {
        // parse accepts the nullable string itself. If it returns null, the share is skipped and
        // no callback is made.
        Stardust_SocialShareOptions.parse(optionStr)?.let { option ->
            Stardust_SDK.socialShare(option) { ret, msg, data ->
                callback(idx, ret, msg, data)
            }
        }
    }

    /**
     * 跨设备数据迁移网络传输,加载数据
     *
     * @param idx 回调函数索引
     */
    @JvmStatic
    fun transferLoad(idx: String) = Stardust_SDK.transferLoad { ret, msg, data ->
        Napier.d("CocosPlugin transferLoad ret - $ret")
        // Both the load result and any failure go back under idx; only ret is logged.
        callback(idx, ret, msg, data)
    }

    /**
     * 跨设备数据迁移网络传输,保存数据
     *
     * @param d   保存数据
     * @param idx 回调函数索引
     */
    @JvmStatic
    fun transferSave(d: String, idx: String) = Stardust_SDK.transferSave(d) { ret, msg, data ->
        Napier.d("CocosPlugin transferSave ret - $ret")
        // The d string is passed to the SDK unchanged; the save result goes back under idx.
        callback(idx, ret, msg, data)
    }

    /**
     * 取消绑定渠道账号
     *
     * @param type 绑定类型，例如 n=normal包含所有类型
     * @param idx  回调函数索引
     */
    @JvmStatic
    fun unlink(type: String, idx: String) = Stardust_SDK.unlink(type) { ret, msg, data ->
        callback(idx, ret, msg, data)
    }

    /**
     * Posts fn to the Cocos GL thread. AppContext.currentActivity must be a Cocos2dxActivity
     * instance, because the reflected instance method throws on a null or mismatched receiver.
     */
    fun runOnGLThread(fn: () -> Unit) {
        // The Kotlin lambda is wrapped in a Runnable to match the reflected method's single
        // Runnable parameter.
        methodRunOnGLThread.invoke(AppContext.currentActivity, Runnable { fn.invoke() })
    }
}
