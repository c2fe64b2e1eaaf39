// Stand-in for the Adjust SDK (com.adjust.sdk.Adjust): logs what is tracked; after onCreate the attribution
// listener is answered once, on the main looper, with an attribution carrying this install's adid.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static final String adid = UUID.randomUUID().toString().replace("-", "");
    private static boolean attributionSent;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "onCreate appToken=" + config.getAppToken() + " env=" + config.getEnvironment()
                + " fbAppId=" + config.getFbAppId());
        final OnAttributionChangedListener listener = config.getOnAttributionChangedListener();
        synchronized (Adjust.class) {
            if (listener == null || attributionSent) return;
            attributionSent = true;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionChanged(new AdjustAttribution(adid)));
    }

    public static void trackAdRevenue(AdjustAdRevenue revenue) {
        Log.i(TAG, "trackAdRevenue " + revenue);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
    }
}
