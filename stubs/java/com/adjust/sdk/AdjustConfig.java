// Stand-in for the Adjust SDK (com.adjust.sdk.AdjustConfig).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private String fbAppId;
    private OnAttributionChangedListener onAttributionChangedListener;

    /**
     * Ignores the context and checks nothing, while Adjust keeps the context and validates the
     * token and environment.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.onAttributionChangedListener = listener;
    }

    String getAppToken() {
        return appToken;
    }

    String getEnvironment() {
        return environment;
    }

    String getFbAppId() {
        return fbAppId;
    }

    OnAttributionChangedListener getOnAttributionChangedListener() {
        return onAttributionChangedListener;
    }
}
