/*
 * These tests drive a Cocos2d-x game's interstitial, banner and app-open ads through "plugin:"
 * calls on an AppHost started with true. They reuse RewardedAdTest's helpers: waitFor polls, lines
 * counts matching host lines, and lastShow reads the union and eCPM of the last "show" event. The
 * failLoads flags of the three networks are static, so a test that sets them clears them itself
 * before going on. Each ad call names a callback index, and results are checked by counting
 * "onNativeCallback(index, [ret," lines.
 */
package com.pridavo.sdk.business.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.pridavo.sdk.Stardust_CocosPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sg.bigo.ads.BigoAdSdk;
import start.AppHost;

import static com.pridavo.sdk.business.ads.RewardedAdTest.lastShow;
import static com.pridavo.sdk.business.ads.RewardedAdTest.lines;
import static com.pridavo.sdk.business.ads.RewardedAdTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Interstitial, banner and app-open ads of a Cocos2d-x game (Stardust_CocosPlugin). */
@RunWith(RobolectricTestRunner.class)
public class PluginAdTest {
    /**
     * Inits only if no "[call] plugin:init" line is recorded, so a host shared between tests is
     * initialised once. The call passes the app version and callback index 1.
     */
    private static AppHost host() {
        AppHost h = AppHost.get(true);
        if (lines(h, "[call] plugin:init") == 0) h.call("plugin:init|{\"appv\":\"1.0.0\"}|1");
        return h;
    }

    @Test
    public void interstitialFailsBeforeAnyAdLoadedThenShowsTheBest() {
        AppHost h = host();
        // With all three networks failing, the show at index 21 has nothing to show and must
        // answer [0, exactly once.
        AppLovinSdk.failLoads = true;
        BigoAdSdk.failLoads = true;
        MobileAds.failLoads = true;
        h.call("plugin:fullVideoAdShow|x|21");
        waitFor(h, () -> lines(h, "onNativeCallback(21, [0,") == 1);
        AppLovinSdk.failLoads = false;
        BigoAdSdk.failLoads = false;
        MobileAds.failLoads = false;

        // The preload at 22 only succeeds because the failure flags were cleared just before.
        h.call("plugin:fullVideoAdPreload|22");
        waitFor(h, () -> lines(h, "onNativeCallback(22, [1,") == 1);
        h.call("plugin:fullVideoAdShow|inter1|23");
        // Waits for both the success answer at 23 and one server "show" event, since they arrive
        // separately.
        waitFor(h, () -> lines(h, "onNativeCallback(23, [1,") == 1 && h.server.events("show").size() == 1);
        // MAX (2.5) beats Bigo (1.8) and AdMob (fixed -1)
        assertEquals("5,2.5000", lastShow(h));
        assertEquals("3", h.server.events("show").get(0).data("adtype"));
        // The earlier failed show is still answered once, even after ads loaded.
        assertEquals(1, lines(h, "onNativeCallback(21,"));
    }

    @Test
    public void bannerShownAtTheBottomThenHidden() {
        AppHost h = host();
        // on screen, as the game's activity is once resumed
        ReflectionHelpers.setField(Activity.class, h.activity, "mDecor", h.activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(Activity.class, h.activity, "makeVisible");
        h.call("plugin:bannerAdInit");
        // The last argument picks the position: 1 places the banner at the bottom and 0 at the
        // top, as the gravity checks below show.
        h.call("plugin:bannerAdShow|ban1|1");
        FrameLayout banner = AdDisplayManager.INSTANCE.getBannerContainer().getContainer();
        assertSame(h.activity.getWindow().getDecorView().getRootView(), banner.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // MAX (0.4) beats Bigo (0.35)
        assertTrue(banner.getChildAt(0) instanceof MaxAdView);
        // The banner's revenue is reported with adtype 4 and the placement name passed to
        // bannerAdShow.
        waitFor(h, () -> h.server.events("revenue").stream().anyMatch(e -> "4".equals(e.data("adtype")) && "ban1".equals(e.data("pname"))));
        h.call("plugin:bannerAdHide");
        assertEquals(View.INVISIBLE, banner.getVisibility());
        h.call("plugin:bannerAdShow|ban1|0");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // Showing again reuses the container and its ad view: one child, not two.
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void appOpenLoadsStartsAndAStopBeforeTheAdAnswersOnce() {
        AppHost h = host();
        h.call("plugin:appOpenAdLoad|31");
        waitFor(h, () -> lines(h, "onNativeCallback(31, [1,") == 1);
        h.call("plugin:appOpenAdStart|open1|32");
        waitFor(h, () -> lines(h, "onNativeCallback(32, [1,") == 1
                && h.server.events("show").stream().anyMatch(e -> "1".equals(e.data("adtype"))));

        // stopped while the next ad loads: the caller hears of the stop only, and the ad is not shown
        Stardust_CocosPlugin.appOpenAdStart("open2", "33");
        Stardust_CocosPlugin.appOpenAdStop();
        waitFor(h, () -> !h.server.events("open_stop").isEmpty());
        h.settle(1000);
        assertEquals(1, lines(h, "onNativeCallback(33, [0,"));
        assertEquals(1, lines(h, "onNativeCallback(33,"));
    }
}
