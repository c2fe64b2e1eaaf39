package com.pridavo.sdk.business.down

/**
 * 下行通道注册时的检查入口，当前不执行任何检查。
 *
 * @param list 待检查的通道列表
 */
fun checkChannels(list: List<DownChannel>) {
}
