// Stand-in for AppLovin MAX (com.applovin.mediation.ads.MaxAdView): a plain banner view; loadAd answers the listener on
// the main looper, and revenue is paid once per loaded ad when it is on screen (attached to a window).
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends View {
    private static void postMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private String customData;
    private boolean autoRefresh = true;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd unpaidAd;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        // The view is only a gray rectangle; no ad content is ever drawn.
        setBackgroundColor(Color.GRAY);
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * Extra parameters and custom data are stored but never read, so they have no effect on loads
     * here.
     */
    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * Only a flag is cleared: this view never refreshes on its own, unlike MAX banners, which
     * reload on a timer while auto-refresh is on.
     */
    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void loadAd() {
        final boolean fail = AppLovinSdk.failLoads;
        postMain(new Runnable() {
            @Override public void run() {
                if (fail) {
                    if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                    return;
                }
                MaxAd ad = new MaxAd(adUnitId, "AppLovin", 0.0004, "estimated", "standin_" + adUnitId);
                unpaidAd = ad;
                if (listener != null) listener.onAdLoaded(ad);
                payIfShown();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        payIfShown();
    }

    private void payIfShown() {
        final MaxAd ad = unpaidAd;
        if (ad == null || !isAttachedToWindow()) return;
        unpaidAd = null;
        postMain(new Runnable() {
            @Override public void run() {
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            }
        });
    }
}
