package com.pridavo.sdk

import android.app.AlertDialog
import android.content.DialogInterface
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import start.AppHost

/**
 * What init shows over the game: the update dialog of Remote Config "update" and the review flow. One test: the
 * host sees the screens the activity starts only within the test that created it.
 */
@RunWith(RobolectricTestRunner::class)
class InitScreensTest {
    @Test
    fun updateDialogAndReviewFlow() {
        // the init's Remote Config fetch finds an optional update with its own page
        FirebaseRemoteConfig.setValue("update", "0,https://example.test/new")
        val h = AppHost.get(false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        h.settle(100)
        assertTrue(h.lines.toString(), h.lines.any { it.startsWith("[screen]") && it.contains("https://example.test/") })

        val callbacks = { ShadowLog.getLogs().count { it.tag == "Stardust_SDK" && it.msg == "requestReview callback" } }
        h.call("plugin:requestReview")
        assertTrue(h.lines.any { it.startsWith("[screen]") && it.contains("play.core.review") })
        assertEquals(1, callbacks())
        // review_shop: the store page instead of the in-app flow
        FirebaseRemoteConfig.setValue("review_shop", "1")
        h.call("plugin:requestReview")
        assertTrue(h.lines.any { it.startsWith("[screen]") && it.contains("https://play.google.com/") && it.contains("com.android.vending") })
        assertEquals(2, callbacks())
    }
}
