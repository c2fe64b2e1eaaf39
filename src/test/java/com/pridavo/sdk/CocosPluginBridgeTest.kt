/*
 * Tests the plugin commands, written "plugin:<name>|args|idx". Each answer is a script line the
 * host records, carrying the idx it was called with. All tests share one host: the first call to
 * host() sends init with idx 1 and waits for its answer, so later tests start after init. The
 * helpers filter and count recorded lines under the host's lock. They also poll until a condition
 * holds.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import start.AppHost
import kotlin.math.abs

/** The script bridge of a Cocos2d-x game (Stardust_CocosPlugin): calls reach the SDK, answers reach cc.fmax. */
@RunWith(RobolectricTestRunner::class)
class CocosPluginBridgeTest {
    companion object {
        /**
         * Kept in the companion, so every test in this class uses the same host and its recorded
         * lines.
         */
        private var shared: AppHost? = null

        fun host(): AppHost = shared ?: AppHost.get(true).also {
            shared = it
            it.call("plugin:init|{\"appv\":\"2.5.0\"}|1")
            // Waits up to 15 seconds for init's answer before any test goes on.
            assertTrue(it.await("[js] cc.fmax.onNativeCallback(1, ", 15_000))
        }

        /** The scripts the game got for one idx. */
        fun AppHost.answers(idx: String): List<String> =
            synchronized(this) { lines.filter { it.startsWith("[js] cc.fmax.onNativeCallback($idx, ") } }

        /**
         * Counts every script line. Comparing the count before and after shows whether any new
         * answer was sent.
         */
        fun AppHost.scripts(): Int = synchronized(this) { lines.count { it.startsWith("[js]") } }

        fun AppHost.until(cond: () -> Boolean): Boolean {
            // Tries up to 200 times, settling 50 ms between tries (about ten seconds), then checks
            // once more.
            for (i in 0 until 200) if (cond()) return true else settle(50)
            return cond()
        }
    }

    @Test
    fun initAnswersOnceWithTheGamesAppVersion() {
        val h = host()
        val answer = h.answers("1").single()
        // An answer is [code,"message",data]. Success is 1 and "Success".
        assertTrue(answer, answer.startsWith("[js] cc.fmax.onNativeCallback(1, [1,\"Success\",{"))
        assertTrue(answer, answer.contains("\"appv\":\"2.5.0\""))
        assertTrue(answer, answer.contains("\"did\":\"${ServerConfig.deviceInfo.did}\""))
    }

    @Test
    fun answersCarryTheirIdxAndDataAndAnEmptyIdxGetsNone() {
        val h = host()
        h.call("plugin:getTime1|5")
        assertTrue(h.until { h.answers("5").isNotEmpty() })
        val time = h.answers("5").single().removePrefix("[js] cc.fmax.onNativeCallback(5, [1,\"Success\",").removeSuffix("])")
        // The returned time must be within 5 of the server's own clock.
        assertTrue(time, abs(time.toLong() - h.server.now()) < 5)
        h.server.setTimeGarbled(true)
        try {
            h.call("plugin:getTime1|6")
            assertTrue(h.until { h.answers("6").isNotEmpty() })
            // An unreadable server time gives the failure form, with code 0 and null data.
            assertEquals("[js] cc.fmax.onNativeCallback(6, [0,\"Failed\",null])", h.answers("6").single())
            // no idx: the SDK is asked, the game is not answered
            val scripts = h.scripts()
            h.call("plugin:getTime1|")
            // The third getTime1 request in this test is the one with the empty idx, so waiting
            // for it shows the SDK was asked.
            assertTrue(h.until { h.server.requests("/proxygo/sdk/api/getTime1").size == 3 })
            h.settle(500)
            // No new script line after that request means the game got no answer.
            assertEquals(scripts, h.scripts())
        } finally {
            // Restored in finally, because later tests share this host and server.
            h.server.setTimeGarbled(false)
        }
    }

    @Test
    fun pushEventSendsTheGamesFieldsAndDropsBadJson() {
        val h = host()
        h.call("plugin:pushEvent|lvl|{\"a\":\"1\",\"n\":2}")
        // The JSON is cut off, so this call is expected to send no event.
        h.call("plugin:pushEvent|bad|{\"a\":")
        assertTrue(h.until { h.server.events("lvl").isNotEmpty() })
        val event = h.server.events("lvl").single()
        assertEquals("1", event.data("a"))
        // The number 2 arrives as the text "2".
        assertEquals("2", event.data("n"))
        h.settle(500)
        assertTrue(h.server.events("bad").isEmpty())
    }

    @Test
    fun chargeProductsAsksForTheListedIdsAndAnswersOnlyAJsonArray() {
        val h = host()
        // The null entry is dropped, so only the two ids are asked for.
        h.call("plugin:chargeProducts|[\"gem100\",null,\"gem500\"]|3")
        assertTrue(h.until { h.answers("3").isNotEmpty() })
        assertTrue(h.answers("3").single().startsWith("[js] cc.fmax.onNativeCallback(3, ["))
        val asked = ShadowLog.getLogsForTag("Stardust_SDK").map { it.msg }.filter { it.startsWith("chargeProducts") }
        assertEquals(listOf("chargeProducts [gem100, gem500] -> [gem100, gem500]"), asked)
        // An argument that is not a JSON array gets no answer. It also adds no chargeProducts log
        // line, as the count of 1 shows.
        h.call("plugin:chargeProducts|gem100|7")
        h.settle(500)
        assertTrue(h.answers("7").isEmpty())
        assertEquals(1, ShadowLog.getLogsForTag("Stardust_SDK").count { it.msg.startsWith("chargeProducts") })
    }
}
