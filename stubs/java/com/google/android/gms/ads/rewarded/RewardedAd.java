// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded.RewardedAd): load answers on the main looper;
// show grants the reward between the paid event and the dismissal.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private final String adUnitId;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        final LoadAdError error = MobileAds.loadError();
        MobileAds.post(new Runnable() {
            @Override public void run() {
                if (error != null) callback.onAdFailedToLoad(error);
                else callback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    /**
     * The activity is ignored here.
     */
    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        showWith(new Runnable() {
            @Override public void run() {
                // The reward is fixed at type "reward", amount 1; the real ad grants the reward
                // set up for its ad unit.
                if (listener != null) listener.onUserEarnedReward(new RewardItem("reward", 1));
            }
        });
    }
}
