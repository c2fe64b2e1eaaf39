package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.init.InitManager
import com.pridavo.sdk.common.event.sendAsync

/**
 * seg 下行通道。
 *
 * 将下发的数据通过 InitManager.setUserProperty() 写入（Firebase 用户属性 "seg"，供 Remote Config 条件使用），
 * 并发送 AbtestConfigUp 事件。
 */
class SegDownChannel : DownChannel("seg") {

    /**
     * It always returns false, so the version is recorded and stored data cleared right after
     * handling.
     */
    override fun handleData(data: String): Boolean {
        InitManager.setUserProperty("seg", data)
        sendAsync(EventType.AbtestConfigUp.ordinal)
        return false
    }
}
