// Stand-in for Google Mobile Ads (com.google.android.gms.ads.interstitial.InterstitialAd): load answers on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd extends FullScreenAd {
    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        final LoadAdError error = MobileAds.loadError();
        MobileAds.post(new Runnable() {
            @Override public void run() {
                if (error != null) callback.onAdFailedToLoad(error);
                else callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    /**
     * The activity is ignored; the real ad shows over it.
     */
    public void show(Activity activity) {
        showWith(null);
    }
}
