package com.pridavo.sdk.business.down

import com.google.firebase.messaging.RemoteMessage
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.storage.KVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import start.AppHost
import java.util.concurrent.CopyOnWriteArrayList

/** The downlink: FCM data messages, the pull from /sdk/api1/down, and the channel's version rules. */
@RunWith(RobolectricTestRunner::class)
class DownEventTest {
    companion object {
        private val host: AppHost by lazy { AppHost.get(false) }

        fun until(cond: () -> Boolean) {
            for (i in 0 until 300) if (cond()) return else host.settle(50)
            assertTrue("timed out", cond())
        }

        fun kv(key: String): String? = KVStore.instance!!.getString(key)

        /** A version newer than the one the seg channel has processed. */
        fun nextSegVersion() = ((kv(StorageKeys.downVersionKey("seg"))?.toLongOrNull() ?: 0) + 1).toString()
    }

    /** A channel that keeps what it handles. */
    class Recorder(event: String) : DownChannel(event) {
        val seen = CopyOnWriteArrayList<String>()
        override fun handleData(data: String): Boolean {
            seen.add(data)
            return false
        }
    }

    @Test
    fun aDataMessageUpdatesTheStoredConfig() {
        host
        val v = nextSegVersion()
        val service = Robolectric.buildService(DownMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("_e" to "seg", "_d" to "vip$v", "_v" to v)))
        // the version is stored first, then the pending data is cleared
        until { kv(StorageKeys.downVersionKey("seg")) == v && kv(StorageKeys.downKey("seg")) == null }
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "setUserProperty seg=vip$v" })
        until { host.server.events("down").any { it.data("d") == "vip$v" } }
        // a message without a version is dropped
        service.onMessageReceived(RemoteMessage(mapOf("_e" to "seg", "_d" to "novers")))
        host.settle(1000)
        assertTrue(host.server.events("down").none { it.data("d") == "novers" })
        // a new token is reported as the device's push id once a user is logged in
        service.onNewToken("tok$v")
        host.call("login|x")
        until { host.server.events("faid").any { it.data("mst") == "tok$v" } }
    }

    @Test
    fun thePullTakesOnlyDataNewerThanTheProcessedVersion() {
        host
        val v = nextSegVersion()
        host.server.setDownData("seg", v, "pulled$v")
        DownEvent.requestAll()
        until { kv(StorageKeys.downVersionKey("seg")) == v }
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "setUserProperty seg=pulled$v" })
        val asked = host.server.requests("/sdk/api1/down").size
        DownEvent.requestAll()
        until { host.server.requests("/sdk/api1/down").size > asked }
        val last = host.server.requests("/sdk/api1/down").last()
        assertEquals("{\"seg\":\"$v\"}", last.params["events"])
        assertTrue(last.result, last.result.endsWith("sent=[]"))
    }

    @Test
    fun versionsCompareAsNumbersAndBackToBackDataLeavesTheChannelWorking() {
        host
        val r = Recorder("t_order")
        r.storeData("9", "a")
        until { r.seen == listOf("a") }
        r.storeData("10", "b")
        until { r.seen == listOf("a", "b") }
        r.storeData("8", "old")
        host.settle(500)
        assertEquals(listOf("a", "b"), r.seen)
        assertEquals("10", kv(StorageKeys.downVersionKey("t_order")))
        assertNull(kv(StorageKeys.downKey("t_order")))

        // two arrivals before the first commit runs: the newest is handled, and later data still is
        val b = Recorder("t_burst")
        synchronized(b) {
            b.storeData("1", "x")
            b.storeData("2", "y")
        }
        until { b.seen == listOf("y") }
        b.storeData("3", "z")
        until { b.seen == listOf("y", "z") }
        r.storeData("11", "c")
        until { r.seen.last() == "c" }
    }
}
