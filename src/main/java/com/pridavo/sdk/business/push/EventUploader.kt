/*
 * Persists events and uploads them one at a time, resending failures. An event is first inserted
 * into its table and then sent as a GET with the payload in param "x". On success the row is
 * deleted. A TaskLoop driven by retry walks leftover rows oldest first. The pending field holds
 * the row in flight, so a repeated tick resends that row rather than fetching another.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.executor.Scheduler
import com.pridavo.sdk.common.executor.TaskLoop
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.httpRetryCheckErrorStatus
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class EventUploader(private val tableName: String, workQueue: Scheduler) {
    private val store: EventStore = createEventStore(tableName)
    /**
     * The stored row now being resent. It is cleared only after its delete callback runs, which
     * lets the next tick move to a newer row.
     */
    private val pending = atomic<PendingRow?>(null)
    /**
     * Built with a 5-second duration and retry as its task. The send callbacks steer it through
     * dispatchState and start.
     */
    private val executor = TaskLoop(5.toDuration(DurationUnit.SECONDS), workQueue, ::retry)

    fun start() {
        executor.start()
    }

    fun enqueue(path: String, data: String) {
        sendOrStore(path, data, null)
    }

    // New events are stored first and sent with their row id; rows taken from the store (id != null) are sent directly.
    private fun sendOrStore(path: String, data: String, id: Any?) {
        // rowId is the store's id for the row. For a row taken from the store it equals id. For a
        // new event it comes from insert.
        fun onRowReady(rowId: Any?) {
            val request = HttpRequest("GET", ServerConfig.buildDefaultUrl(path), 3)
            request.withParams(mutableMapOf("x" to data))
            HttpClient.send(request, { error, _ ->
                if (error != null) {
                    Napier.e(tag = "PushEvent") { "request fail,tbl=$tableName,err={$error}" }
                    // A failed stored row asks the loop to repeat, keeping pending set. A failed
                    // new event leaves its inserted row in the table and restarts the loop so
                    // retry can pick the row up.
                    if (id != null) executor.dispatchState(TaskLoop.STATE_REPEAT) else executor.start(true)
                } else {
                    // Only rows taken from the store clear pending and ask for the next row at
                    // once. A new event's success leaves the loop state alone.
                    val onDone: (Boolean) -> Unit = {
                        if (id != null) {
                            pending.value = null
                            executor.dispatchState(TaskLoop.STATE_IMMEDIATE)
                        }
                    }
                    // If insert gave no id, there is nothing to delete and the send counts as
                    // done.
                    if (rowId != null) store.deleteById(rowId, onDone) else onDone(true)
                }
            }, ::httpRetryCheckErrorStatus)
        }

        if (id != null) onRowReady(id)
        else store.insert(path, data) { rowId ->
            onRowReady(rowId)
        }
    }

    /**
     * Drains the table one row per call. The result is always null, and all progress happens in
     * the callbacks.
     */
    private fun retry(): Int? {
        pending.value?.let {
            sendOrStore(it.path, it.data, it.id); return null
        }
        store.fetchOldest { row ->
            val next = row?.let(::PendingRow)
            // The table is empty, or the row has no "id". The loop is told there is nothing to
            // send.
            if (next?.id == null) {
                executor.dispatchState(TaskLoop.STATE_PENDING)
            } else {
                pending.value = next
                sendOrStore(next.path, next.data, next.id)
            }
        }
        return null
    }

    class PendingRow(row: Map<String, Any>) {
        val id: Any? = row["id"]
        /**
         * A missing column becomes an empty string rather than null.
         */
        val path: String = row["path"]?.toString().orEmpty()
        val data: String = row["data"]?.toString().orEmpty()

        override fun toString(): String = "$id,$path,$data"
    }

    companion object {
        const val SDK_LOG_TABLE = "sdk_log"
        const val APP_LOG_TABLE = "app_log"
    }
}
