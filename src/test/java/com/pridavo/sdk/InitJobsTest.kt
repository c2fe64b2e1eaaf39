/*
 * These Robolectric tests share one AppHost. The first test to call host() starts the game, and
 * the other tests reuse it. The app's log from that start is copied into startLog before ShadowLog
 * is cleared, so later tests can still check what init did at start. Each test drives the host
 * through call(...), the SDK's static entry points and Remote Config values. It then checks the
 * app log, the requests and events the host's server recorded, and the dialogs shown. Server work
 * is asynchronous, so checks on it poll with until.
 */
package com.pridavo.sdk

import android.app.AlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.business.init.InitReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import start.AppHost
import java.util.concurrent.CopyOnWriteArrayList

/** The init jobs of a Cocos Creator game (AppActivity), run as the game and the user run them. */
@RunWith(RobolectricTestRunner::class)
class InitJobsTest {
    companion object {
        /**
         * Static in the companion, so it outlives a single test. host() fills it once and every
         * later host() call returns the same instance.
         */
        private var shared: AppHost? = null

        /** The app's log while the host started (Robolectric clears it between tests). */
        private val startLog = ArrayList<String>()

        /**
         * Copies the log right after AppHost.get(false) returns, so startLog holds exactly what
         * was logged while the game started.
         */
        fun host(): AppHost = shared ?: AppHost.get(false).also {
            shared = it
            startLog.addAll(log())
        }

        /**
         * Formats each entry as "tag: msg", the form the tests compare against, e.g.
         * "Stardust_SDK: rewardAdPreload".
         */
        fun log() = ShadowLog.getLogs().map { "${it.tag}: ${it.msg}" }

        /**
         * Checks cond up to 200 times with settle(50) after each miss, then checks once more. The
         * result tells whether cond held by the end rather than failing at once.
         */
        fun AppHost.until(cond: () -> Boolean): Boolean {
            for (i in 0 until 200) if (cond()) return true else settle(50)
            return cond()
        }
    }

    @Test
    fun initAnswersTheGameOnceAndReachesTheServer() {
        val h = host()
        val did = ServerConfig.deviceInfo.did
        // Passing the whole start log as the message shows it if the did line is missing.
        assertTrue(startLog.toString(), startLog.contains("测试: did: 1$did"))
        // initSDKFinish: reward preload and product query
        assertTrue(startLog.contains("Stardust_SDK: rewardAdPreload"))
        assertTrue(startLog.any { it.startsWith("Stardust_SDK: chargeProducts") })
        // The start request is sent asynchronously, so the test waits for it; exactly one is
        // expected.
        assertTrue(h.until { h.server.requests("/flowsdk/start").size == 1 })
        // a second init answers at once and does not start the SDK again
        h.call("initSDK")
        // The answer to the repeated initSDK is read from the current log, and the request count
        // above proves no second start reached the server.
        assertTrue(log().contains("测试: did: 1$did"))
        assertEquals(1, h.server.requests("/flowsdk/start").size)
    }

    @Test
    fun getTime1GivesTheServerTimeOrFailsOnGarbage() {
        val h = host()
        // A CopyOnWriteArrayList lets callbacks append from whichever thread answers while until
        // reads the size.
        val answers = CopyOnWriteArrayList<Triple<Int, String, Long?>>()
        Stardust_SDK.getTime1 { ret, msg, t -> answers.add(Triple(ret, msg, t)) }
        assertTrue(h.until { answers.size == 1 })
        assertEquals(1, answers[0].first)
        // The returned time must be within 5 of the server's own now(), in the server's units.
        assertTrue(Math.abs(answers[0].third!! - h.server.now()) < 5)
        // With garbled time the second answer must be ret 0 and a null time. The finally resets it
        // so later tests see real times.
        h.server.setTimeGarbled(true)
        try {
            Stardust_SDK.getTime1 { ret, msg, t -> answers.add(Triple(ret, msg, t)) }
            assertTrue(h.until { answers.size == 2 })
        } finally {
            h.server.setTimeGarbled(false)
        }
        assertEquals(0, answers[1].first)
        assertEquals(null, answers[1].third)
    }

    @Test
    fun localStringsAreReadBack() {
        val h = host()
        h.call("plugin:localSetString|level|7")
        assertEquals("7", h.call("plugin:localGetString|level"))
        assertEquals("", h.call("plugin:localGetString|never-set"))
    }

    @Test
    fun backShowsTheExitDialogOnlyWhenRemoteConfigAsks() {
        val h = host()
        FirebaseRemoteConfig.setValue("return_exit", "1")
        try {
            h.activity.onBackPressed()
        } finally {
            // Reset in finally so no later test inherits the exit setting.
            FirebaseRemoteConfig.setValue("return_exit", null)
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Exit", shadowOf(dialog).title)
        assertFalse(h.activity.isFinishing)
        // While the exit dialog is up, the SDK's back handler returns false and does not open
        // another dialog: the shown count stays 1.
        assertFalse(Stardust_SDKAndroid.onBackPressed())
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun platformAndUrlsAreTheSdks() {
        val h = host()
        assertEquals("google", h.call("plugin:getPlatform"))
        assertTrue((h.call("plugin:getUserURL") as String).endsWith("/terms"))
        assertTrue((h.call("plugin:getPrivacyURL") as String).endsWith("/privacy"))
    }

    @Test
    fun heartbeatReachesTheServerFirstThenAgain() {
        val h = host()
        // Other tests may already have sent beats, so only the increase is counted.
        val before = h.server.events("heartbeat1").size
        // what the 60 s heartbeat timer calls
        InitReporter.sendHeartbeat()
        InitReporter.sendHeartbeat()
        assertTrue(h.until { h.server.events("heartbeat1").size == before + 2 })
        assertTrue(h.server.events("heartbeat1").all { it.path == "/flowapp/event" })
        // the beats are sent in parallel, so they may reach the server in either order
        val beats = h.server.events("heartbeat1").map { it.data("h_time") as String }.sorted()
        // Only the first beat ever carries h_time "1" and all later ones "2". For example, three
        // beats sort to ["1","2","2"].
        assertEquals(listOf("1") + List(beats.size - 1) { "2" }, beats)
    }
}
