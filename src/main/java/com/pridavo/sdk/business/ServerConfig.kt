/*
 * Gathers SDK-wide state shared across packages and builds request URLs from it. Device info, app
 * config and the push hub are created lazily on first access. Flags, domain, timeout and callbacks
 * sit in atomic references for reads from any thread. Every URL builder joins
 * NetworkConfig.protocol with the current domain and path, optionally preceded by a "prefix-"
 * subdomain taken from the login region, a caller value or an order number.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.business.login1.LoginState
import com.pridavo.sdk.business.push.PushEventHub
import com.pridavo.sdk.common.NetworkConfig
import com.pridavo.sdk.common.event.clearEventAsync
import com.pridavo.sdk.common.event.sendAsync
import kotlinx.atomicfu.atomic

/**
 * 全局 SDK 状态
 *
 * 跨包共享的状态集中于此。
 */
object ServerConfig {

    // ========== 构造/不可变 ==========

    /**
     * SDK 最初加载的时间戳（毫秒）
     */
    val startTimeMillis = System.currentTimeMillis()

    // ========== 懒加载 ==========

    /**
     * 设备信息（懒加载）
     */
    val deviceInfo: DeviceInfo by lazy { UiHelper.createDeviceInfo() }

    /**
     * 配置信息（懒加载）
     */
    val appConfig: AppConfig by lazy { ConfigLoader.loadConfig() }

    /**
     * Push 事件列表（懒加载）
     */
    val pushClient: PushEventHub by lazy { PushEventHub() }

    // ========== 线程安全状态 ==========

    /**
     * SDK 是否已启动
     */
    val started = atomic(false)

    /**
     * SDK 是否已准备就绪
     */
    val sdkReady = atomic(false)

    // 网络请求的域名
    val domain = atomic(UiHelper.sdkDomain)

    val timeoutSeconds = atomic(60)

    val chargeCallback = atomic<((Int, String, Stardust_DataCharge) -> Unit)?>(null)

    val activeCallback = atomic<((String, Any?) -> Unit)?>(null)

    val loginManager = LoginState()

    // ========== 业务状态 ==========

    private val countProvider = atomic<() -> Int>({ 0 })

    /**
     * Stores the provider, then calls it once: a result of exactly 1 posts a ChargeCan event, and
     * any other value clears that event. The provider runs again on every read of count.
     */
    fun setCountProvider(fn: () -> Int) {
        countProvider.value = fn
        if (fn() == 1) {
            sendAsync(EventType.ChargeCan.ordinal, 1)
        } else {
            clearEventAsync(EventType.ChargeCan.ordinal)
        }
    }

    val count: Int get() = countProvider.value()

    // ========== 业务方法 ==========

    /**
     * 拼接请求 URL
     */
    fun buildUrl(path: String): String {
        val region = loginManager.getRegion()
        return if (region != null) {
            "${NetworkConfig.protocol}://$region-${domain.value}$path"
        } else {
            buildDefaultUrl(path)
        }
    }

    /**
     * 拼接默认 URL（使用主域名）
     */
    fun buildDefaultUrl(path: String): String {
        return "${NetworkConfig.protocol}://${domain.value}$path"
    }

    /**
     * 使用子域名前缀构建 URL
     */
    fun buildUrlWithPrefix(prefix: String?, path: String): String {
        return if (prefix.isNullOrEmpty()) {
            "${NetworkConfig.protocol}://${domain.value}$path"
        } else {
            "${NetworkConfig.protocol}://$prefix-${domain.value}$path"
        }
    }

    /**
     * 根据订单号构建 URL（使用前两位作为子域名前缀）
     */
    fun buildOrderUrl(orderSn: String, path: String): String {
        return try {
            // For "ab123" the prefix is "ab". Order numbers shorter than two characters throw here
            // and fall back to the default URL.
            val prefix = orderSn.substring(0, 2)
            "${NetworkConfig.protocol}://$prefix-${domain.value}$path"
        } catch (_: Throwable) {
            buildDefaultUrl(path)
        }
    }
}
