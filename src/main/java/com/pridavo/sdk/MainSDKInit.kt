/*
 * Sets up logging, then registers every SDK module with the shared event bus in a single call.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.ads.AdPlacement
import com.pridavo.sdk.business.ads.AppOpenAdHandler
import com.pridavo.sdk.business.ads.RewardVideoAdModule
import com.pridavo.sdk.business.ads.VideoAdModule
import com.pridavo.sdk.business.charge.ChargeManager
import com.pridavo.sdk.business.init.SdkInitHandler
import com.pridavo.sdk.business.login1.LoginModule
import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.logger.LoggerAntilog
import io.github.aakira.napier.Napier

internal fun mainSDKInit() {
    // The logger is installed first, so later Napier calls go through LoggerAntilog, including the
    // one at the end.
    Napier.base(LoggerAntilog())
    val bus = eventBus

    // The built-in modules are passed first, in this order. The providers from createListeners are
    // spread into the same argument list after them.
    bus.registerManagers(
        // 通用模块
        SdkInitHandler(),
        LoginModule(),
        ChargeManager(),
        // 广告模块
        AdPlacement(),
        RewardVideoAdModule(),
        VideoAdModule(),
        AppOpenAdHandler(),
        // 默认监听器列表
        *createListeners()
    )

    Napier.i { "${Stardust_SDK::class.simpleName}::mainSDKInit" }
}
