package com.pridavo.sdk.business.ads;

import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.android.ump.UserMessagingPlatform;
import com.pridavo.sdk.Stardust_SDK;
import com.pridavo.sdk.business.DialogHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;
import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;
import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rewarded video of the Cocos Creator game (AppActivity.ShowAD) and the consent asked at start. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {
    private static AppHost host() {
        // the user is in a region where consent is required
        ConsentInformation.requiredStatus = ConsentInformation.ConsentStatus.REQUIRED;
        return AppHost.get(false);
    }

    static void waitFor(AppHost h, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) h.settle(100);
        assertTrue("timed out", done.getAsBoolean());
    }

    static long lines(AppHost h, String text) {
        synchronized (h) {
            return h.lines.stream().filter(l -> l.contains(text)).count();
        }
    }

    /** The ad shown by the last "show" event: its network code (union) and eCPM. */
    static String lastShow(AppHost h) {
        List<SdkServer.Event> shows = h.server.events("show");
        SdkServer.Event e = shows.get(shows.size() - 1);
        return e.json.get("union") + "," + e.data("ecpm");
    }

    @After
    public void allNetworksFill() {
        AppLovinSdk.failLoads = false;
        BigoAdSdk.failLoads = false;
        MobileAds.failLoads = false;
        BigoAdSdk.userClicks = false;
    }

    @Test
    public void consentThenTwoRewardedShowsReportedWithRevenueAndClick() {
        AppHost h = host();
        // consent: the form was shown at start and the user's answer (obtained) reported
        waitFor(h, () -> !h.server.events("js_consent").isEmpty());
        assertEquals("301", h.server.events("js_consent").get(0).data("tab_a"));
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(h.activity).getConsentStatus());
        // the networks started before the user was asked: no consent was granted them; a new start passes the answer on
        assertEquals(Boolean.FALSE, BigoAdSdk.getUserConsent(ConsentOptions.GDPR));
        assertEquals(Boolean.FALSE, BigoAdSdk.getUserConsent(ConsentOptions.CCPA));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(h.activity));
        DialogHelper.INSTANCE.applyAdMetadata();
        assertEquals(Boolean.TRUE, BigoAdSdk.getUserConsent(ConsentOptions.GDPR));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(h.activity));

        h.server.clearLogs();
        long done = lines(h, "gpVideoDone(1)");
        BigoAdSdk.userClicks = true;
        h.call("ShowAD|p1");
        waitFor(h, () -> h.server.events("request").size() == 1);
        h.call("ShowAD|p2");
        waitFor(h, () -> h.server.events("request").size() == 2 && h.server.events("play").size() == 2
                && h.server.events("click").size() == 2 && h.server.events("revenue").size() == 2);
        assertEquals(done + 2, lines(h, "gpVideoDone(1)"));
        assertEquals(2, h.server.events("show").size());
        SdkServer.Event play = h.server.events("play").get(0);
        assertEquals("6", play.data("adtype"));
        assertEquals("1", play.data("got"));
        SdkServer.Event revenue = h.server.events("revenue").get(0);
        assertEquals(10L, revenue.json.get("union"));
        assertEquals("2.6000", revenue.data("recpm"));
        // revenue and clicks are passed on to the trackers
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.startsWith("trackAdRevenue bigo 0.0026 USD")));
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.startsWith("logEvent AdClick")));
    }

    @Test
    public void enabledNetworksBestEcpmWinsFailedNetworksLeaveTheOthersAndEachShowAnswersOnce() {
        AppHost h = host();
        Stardust_SDK.INSTANCE.rewardAdPreload();
        h.settle(1500);
        h.server.clearLogs();
        long done = lines(h, "gpVideoDone(1)");

        // all three hold an ad; Remote Config turns Bigo off: MAX (2.5) beats AdMob (fixed -1)
        FirebaseRemoteConfig.setValue("ad_bigo_disable", "1");
        h.call("ShowAD|a");
        waitFor(h, () -> h.server.events("show").size() == 1);
        assertEquals("5,2.5000", lastShow(h));
        // Bigo back: its 2.6 wins; its next load fails
        FirebaseRemoteConfig.setValue("ad_bigo_disable", null);
        BigoAdSdk.failLoads = true;
        h.call("ShowAD|b");
        waitFor(h, () -> h.server.events("show").size() == 2);
        assertEquals("10,2.6000", lastShow(h));
        // MAX wins without Bigo; MAX's next load fails too
        AppLovinSdk.failLoads = true;
        h.call("ShowAD|c");
        waitFor(h, () -> h.server.events("show").size() == 3);
        assertEquals("5,2.5000", lastShow(h));
        // AdMob alone still shows
        MobileAds.failLoads = true;
        h.call("ShowAD|d");
        waitFor(h, () -> h.server.events("show").size() == 4);
        assertEquals("7,-1.0000", lastShow(h));
        waitFor(h, () -> lines(h, "gpVideoDone(1)") == done + 4);

        // nothing left: the show answers failure, once, and no timeout answers again
        h.call("ShowAD|e");
        waitFor(h, () -> lines(h, "gpVideoDone(0)") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        h.settle(1000);
        assertEquals(1, lines(h, "gpVideoDone(0)"));
        assertEquals(done + 4, lines(h, "gpVideoDone(1)"));
        assertEquals(4, h.server.events("show").size());

        allNetworksFill();
        Stardust_SDK.INSTANCE.rewardAdPreload();
        h.settle(1500);
    }
}
