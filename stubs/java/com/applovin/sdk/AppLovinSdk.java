// Stand-in for AppLovin MAX (com.applovin.sdk.AppLovinSdk): one instance per process; initialization answers on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public static final String VERSION = "12.6.1";

    /** A test sets this to make every MAX ad load (full-screen and banner) fail with no fill. */
    public static volatile boolean failLoads = false;

    private static AppLovinSdk instance;
    private static boolean initialized;
    private String mediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        initialized = true;
        final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(java.util.Locale.getDefault().getCountry());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onSdkInitialized(configuration);
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
