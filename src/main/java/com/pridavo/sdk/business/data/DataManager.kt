/*
 * Handles the save and load transfer events. Each handler registers a receiver on the event queue
 * and hands the work to GamesSnapshotSync. Saving first encodes and promotes a local file on the
 * thread pool, then uploads it. Loading downloads and decodes the snapshot. In both cases the
 * receiver turns the outcome into a toast and a callback for the request id: 1 with a Success
 * code, or 0 with a failure code. On success it also reports an analytics event.
 */
package com.pridavo.sdk.business.data

import com.pridavo.sdk.business.BusinessException
import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.UiHelper
import com.pridavo.sdk.business.eventHookLoading
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandlerBase
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventListener
import com.pridavo.sdk.common.event.EventProvider
import com.pridavo.sdk.common.event.HookedEventHandler
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.event.sendCallback
import com.pridavo.sdk.common.executor.ThreadDispatcher
import com.pridavo.sdk.common.util.asStardustException

class DataManager : EventProvider {
    /**
     * Both handlers share this instance, and it keeps no state of its own.
     */
    private val sync = GamesSnapshotSync()

    override fun attach(queue: EventBus) {
    }

    override fun handlers(): List<EventHandlerBase<*, *>> {
        return listOf(
            HookedEventHandler(EventType.TransferSave.ordinal, ::save, ::eventHookLoading),
            HookedEventHandler(EventType.TransferLoad.ordinal, ::load, ::eventHookLoading),
        )
    }

    override fun observers(): List<EventListener<*>> {
        return emptyList()
    }

    /**
     * The receiver gets two kinds of messages. Under any oid other than -1, it gets the promoted
     * path or null from the pool task below. The -1 branch handles the upload outcome: null when
     * the commit succeeded, or a Throwable for any failure.
     */
    private fun save(id: Int, data: String, c: EventHandlerContext) {
        val receiverId = c.eventQueue.addReceiver<Any?>(2) { oid, obj, _ ->
            when (oid) {
                -1 -> {
                    if (obj == null) {
                        // 文件保存成功
                        val code = ResultCode.Success
                        UiHelper.showToast(ConfigLoader.resolveText(code))

                        sendCallback(id, 1, code.ordinal)
                        ServerConfig.pushClient.reportEvent("js_t_save", mapOf("tab_a" to "1"))
                        return@addReceiver
                    }

                    // 文件保存失败
                    val t = obj as Throwable
                    ExceptionReporter.instance.reportException(t.asStardustException("DataManager:save_fail"))

                    // Only a BusinessException carries its own code, such as FailWithRetry from a
                    // sign-in, open or commit failure; any other Throwable maps to Fail.
                    val code = (t as? BusinessException)?.resultCode ?: ResultCode.Fail
                    UiHelper.showToast(ConfigLoader.resolveText(code))

                    sendCallback(id, 0, code.ordinal)
                    return@addReceiver
                }

                else -> {
                    // 本地保存结果
                    if (obj == null) {
                        // 本地编码或保存失败
                        c.eventQueue.removeBucket(oid)
                        sendCallback(id, 0, ResultCode.Fail.ordinal)
                        return@addReceiver
                    }

                    // 上传文件
                    sync.uploadFile(obj as String, oid)
                    return@addReceiver
                }
            }
        }

        // 后台编码, 保存, 推最终文件名
        ThreadDispatcher.executeOnPool {
            // Both local steps use SNAPSHOT_NAME as the user id, so the files are named
            // gdatav2_tmp#transfer_v1 and gdatav2#transfer_v1.
            if (!encodeAndSaveTmp(data, TransferConstants.SNAPSHOT_NAME)) {
                sendAsync(receiverId, null)
                return@executeOnPool
            }

            // If the rename fails or the file is missing, the null path reaches the receiver and
            // is handled as a local failure.
            val fp = promoteTmpFile(TransferConstants.SNAPSHOT_NAME)
            sendAsync(receiverId, fp)
        }
    }

    private fun load(id: Int, data: Any?, c: EventHandlerContext) {
        // Results arrive as (data, error) and a non-null error takes priority. result.first is read
        // with !! only when the error is null, because onOpenedForRead sends (result, null) only
        // for a non-empty result.
        val receiverId = c.eventQueue.addReceiver { _, result: Pair<String?, Throwable?>, _ ->
            if (result.second != null) {
                // 读取失败
                ExceptionReporter.instance.reportException(result.second!!.asStardustException("DataManager:load_fail"))

                val code = (result.second as? BusinessException)?.resultCode ?: ResultCode.Fail
                UiHelper.showToast(ConfigLoader.resolveText(code))

                sendCallback(id, 0, code.ordinal)
                return@addReceiver
            }

            // 读取成功
            val code = ResultCode.Success
            UiHelper.showToast(ConfigLoader.resolveText(code))

            sendCallback(id, 1, code.ordinal, result.first!!)
            ServerConfig.pushClient.reportEvent("js_t_load", mapOf("tab_a" to "1"))
        }

        // downloadData sends every outcome, success or failure, to receiverId as a Pair.
        sync.downloadData(receiverId)
    }
}
