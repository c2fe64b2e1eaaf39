/*
 * Robolectric tests that send pipe-separated commands to the game activity through AppHost.call.
 * They check the results on the device services, on the test server's recorded events and in the
 * log.
 */
package com.cocos.game;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;
import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppActivity's own helpers for the game: vibration, clipboard, paired events, touch reports. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityHelpersTest {
    @Test
    public void shockVibratesForTheGivenTimeAndCopyFillsTheClipboard() {
        // Each test gets its host from AppHost.get(false).
        AppHost h = AppHost.get(false);
        h.call("shock|200");
        Vibrator vibrator = (Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the length of the last vibration.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        h.call("copy|hello");
        ClipboardManager clipboard = (ClipboardManager) h.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushEvent2SendsWholePairsUpToSeven() {
        AppHost h = AppHost.get(false);
        // Seven items are three whole pairs plus a lone "d", which has no value and is not sent.
        h.call("PushEvent2|evt|a,1,b,2,c,3,d");
        // Eight pairs: only the first seven are expected to be sent, so k8 should be missing.
        h.call("PushEvent2|evt8|k1,1,k2,2,k3,3,k4,4,k5,5,k6,6,k7,7,k8,8");
        // Polls for up to ten seconds, settling 100 ms at a time. Only evt8 is waited for; evt is
        // read afterwards.
        long end = System.currentTimeMillis() + 10_000;
        while (h.server.events("evt8").isEmpty() && System.currentTimeMillis() < end) h.settle(100);
        SdkServer.Event evt = h.server.events("evt").get(0);
        assertEquals("1,2,3", evt.data("a") + "," + evt.data("b") + "," + evt.data("c"));
        // The unpaired key from the first call must not become a field.
        assertNull(evt.data("d"));
        SdkServer.Event evt8 = h.server.events("evt8").get(0);
        assertEquals("7", evt8.data("k7"));
        // The eighth pair is past the limit of seven.
        assertNull(evt8.data("k8"));
    }

    @Test
    public void touchesAreReportedToSafeDk() {
        AppHost h = AppHost.get(false);
        long now = SystemClock.uptimeMillis();
        // A single press at x 10, y 20 with no meta state.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
        h.activity.dispatchTouchEvent(down);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SafeDK")) {
            // Coordinates show as floats, so the message must match "10.0,20.0" exactly.
            reported |= item.msg.equals("touch com.chukong.cocosplay 10.0,20.0");
        }
        assertTrue(reported);
    }
}
