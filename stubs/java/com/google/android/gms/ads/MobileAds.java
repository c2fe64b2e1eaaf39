// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds): initialization answers on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** A test sets this to make every Google ad load fail with no fill. */
    public static volatile boolean failLoads = false;


    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }

    /** The shared load step of InterstitialAd.load and RewardedAd.load: no fill when a test asked for it. */
    public static LoadAdError loadError() {
        return failLoads ? new LoadAdError(3, "No fill.") : null;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
