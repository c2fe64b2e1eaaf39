// Stand-in for Facebook App Events (com.facebook.appevents.AppEventsLogger): logs events; the anonymous device id is
// made once per process.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static final String anonymousId = "XZ" + UUID.randomUUID();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static String getAnonymousAppDeviceGUID(Context context) {
        return anonymousId;
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
    }
}
