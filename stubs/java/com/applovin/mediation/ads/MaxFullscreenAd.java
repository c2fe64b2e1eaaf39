// Stand-in for AppLovin MAX full-screen ads (shared part of MaxInterstitialAd, MaxRewardedAd, MaxAppOpenAd):
// loads and shows through the listener on the main looper in the real order (loaded; displayed, revenue, [reward], hidden).
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

abstract class MaxFullscreenAd {
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    final String adUnitId;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean loading;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (loading) return;
        loading = true;
        final boolean fail = AppLovinSdk.failLoads;
        post(new Runnable() {
            @Override public void run() {
                loading = false;
                if (fail) {
                    loadedAd = null;
                    if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                    return;
                }
                loadedAd = new MaxAd(adUnitId, "AppLovin", 0.0025, "estimated", "standin_" + adUnitId);
                if (listener != null) listener.onAdLoaded(loadedAd);
            }
        });
    }

    /**
     * Placement and custom data are ignored, and nothing is drawn: displayed, revenue and hidden
     * are all posted at once, whereas in MAX onAdHidden comes only when the user closes the ad.
     */
    public void showAd(String placement, String customData) {
        final MaxAd ad = loadedAd;
        if (ad == null) {
            post(new Runnable() {
                @Override public void run() {
                    if (listener != null) listener.onAdDisplayFailed(
                            new MaxAd(adUnitId, "AppLovin", 0, "undefined", ""), new MaxError(-24, "Ad not ready"));
                }
            });
            return;
        }
        loadedAd = null;
        post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onAdDisplayed(ad);
            }
        });
        post(new Runnable() {
            @Override public void run() {
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            }
        });
        post(new Runnable() {
            @Override public void run() {
                onShown(ad);
            }
        });
        post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onAdHidden(ad);
            }
        });
    }

    /** Runs between revenue and hidden; the rewarded ad grants its reward here. */
    void onShown(MaxAd ad) {
    }
}
