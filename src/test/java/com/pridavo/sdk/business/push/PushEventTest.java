/*
 * Checks what reaches the test server for game events and role data, including that events made
 * while the server is away arrive exactly once. It also checks how heartbeats are marked and
 * counted, and how ad revenue fans out to tracker logs. ready() starts one app for the class and
 * waits for its first login, since events carry the user's uid. waitFor polls with settles of 100
 * ms and asserts the condition once the deadline passes.
 */
package com.pridavo.sdk.business.push;

import com.pridavo.sdk.Stardust_SDK;
import com.pridavo.sdk.business.init.InitReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;
import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Game events and role data to the server (kept while it is away), the heartbeat, the tracker fan-out. */
@RunWith(RobolectricTestRunner.class)
public class PushEventTest {
    /**
     * Shared by every test, so server event lists also hold what earlier tests sent.
     */
    private static AppHost host;

    static AppHost ready() {
        if (host == null) {
            host = AppHost.get(false);
            host.call("login|x");
            // Allows up to 15 seconds for the first login before any event is sent.
            assertTrue(host.await("initGPLoginDone", 15_000));
        }
        return host;
    }

    static void waitFor(AppHost h, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) h.settle(100);
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void gameEventsAndRoleDataReachTheServerWithTheirParams() {
        AppHost h = ready();
        h.call("PushEvent|lvup|lv|5");
        // Key,value pairs come from one comma list; the trailing key without a value is expected
        // on the server as null.
        h.call("PushEvent2|shop|item,sword,count,2,odd");
        Stardust_SDK.pushRoleData("r1", "Hero", "s9");
        waitFor(h, 10_000, () -> h.server.events("shop").size() == 1 && h.server.events("role").size() == 1);
        SdkServer.Event lvup = h.server.events("lvup").get(0), shop = h.server.events("shop").get(0);
        // Game events go to /flowapp/event, and role data goes to /flowsdk/event.
        assertEquals("/flowapp/event", lvup.path);
        assertEquals("5", lvup.data("lv"));
        assertEquals("sword,2,null", shop.data("item") + "," + shop.data("count") + "," + shop.data("odd"));
        assertNotNull(lvup.json.get("uid"));
        // Each event gets its own id.
        assertFalse(lvup.data("id").equals(shop.data("id")));
        SdkServer.Event role = h.server.events("role").get(0);
        assertEquals("/flowsdk/event", role.path);
        assertEquals("r1,Hero,s9", role.data("rid") + "," + role.data("rnm") + "," + role.data("sid"));
        // Role data and game events carry the same uid.
        assertEquals(lvup.json.get("uid"), role.json.get("uid"));
    }

    @Test
    public void anEventSentWhileTheServerIsAwayArrivesOnceWhenItIsBack() {
        AppHost h = ready();
        // Both events are made while the server is away and left for 3 seconds, so they must be
        // kept and sent later.
        h.server.away();
        h.call("PushEvent|offline|k|1");
        h.call("PushEvent|offline2|k|2");
        h.settle(3000);
        h.server.back();
        // Once offline2 arrives, six more seconds leave room for any repeated send before each
        // event must be counted exactly once.
        waitFor(h, 30_000, () -> h.server.events("offline2").size() == 1);
        h.settle(6000);
        assertEquals(1, h.server.events("offline").size());
        assertEquals(1, h.server.events("offline2").size());
        assertEquals("1", h.server.events("offline").get(0).data("k"));
    }

    @Test
    public void heartbeatsCountAndTheCountTravelsWithGameEvents() {
        AppHost h = ready();
        // Counts are relative to before, since beats from earlier tests of this process stay on
        // the server.
        int before = h.server.events("heartbeat1").size();
        InitReporter.INSTANCE.sendHeartbeat();
        InitReporter.INSTANCE.sendHeartbeat();
        waitFor(h, 10_000, () -> h.server.events("heartbeat1").size() >= before + 2);
        List<SdkServer.Event> beats = h.server.events("heartbeat1");
        // only the first beat of the process is marked 1
        assertEquals(1, beats.stream().filter(b -> "1".equals(b.data("h_time"))).count());
        // Sent only after both new beats are on the server, so its counter includes them.
        h.call("PushEvent|afterBeat|k|v");
        waitFor(h, 10_000, () -> h.server.events("afterBeat").size() == 1);
        // every beat of this process is counted in the next game event
        assertEquals(String.valueOf(h.server.events("heartbeat1").size()), h.server.events("afterBeat").get(0).data("_m_h1"));
    }

    @Test
    public void adRevenueFansOutToAdjustFacebookAndFirebaseButAdmobSkipsFirebase() {
        ready();
        Map<EventKey, Object> m = new HashMap<>();
        // The fields of one ad revenue event, paid by the max platform.
        m.put(EventKey.AdPlatform, "max");
        m.put(EventKey.AdSource, "AppLovin");
        m.put(EventKey.AdFormat, "reward");
        m.put(EventKey.AdUnitName, "unit1");
        m.put(EventKey.AdPlacement, "p1");
        m.put(EventKey.AdPrecision, "exact");
        m.put(EventKey.Value, 0.25);
        m.put(EventKey.Currency, "USD");
        // Clears the log so the counts below cover only these two dispatches.
        ShadowLog.clear();
        EventDispatcher.INSTANCE.dispatch(EventType.AdRevenue, m);
        // The same map is sent again with platform admob, which must reach Adjust and Facebook but
        // not Firebase.
        m.put(EventKey.AdPlatform, "admob");
        EventDispatcher.INSTANCE.dispatch(EventType.AdRevenue, m);
        assertEquals(2, count("Adjust", "trackAdRevenue"));
        assertEquals(2, count("AppEventsLogger", "logEvent AdImpression"));
        assertEquals(1, count("FirebaseAnalytics", "logEvent ad_impression"));
    }

    /**
     * Counts the log items of one tag whose message contains the text.
     */
    private static int count(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) if (i.msg.contains(text)) n++;
        return n;
    }
}
