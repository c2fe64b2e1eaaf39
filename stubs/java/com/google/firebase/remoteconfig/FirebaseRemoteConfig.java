// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): serves the values set
// through setValue (by the start or a test); fetch and activate complete through Task.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "RemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final Map<String, String> values = new HashMap<>();
    private static volatile Exception fetchException;
    private static boolean changedSinceActivate = true;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Sets the value the config serves for key; null removes it. */
    public static void setValue(String key, String value) {
        synchronized (values) {
            if (value == null) values.remove(key); else values.put(key, value);
            changedSinceActivate = true;
        }
    }

    /** The next fetches fail with e (for example a FirebaseRemoteConfigFetchThrottledException); null clears. */
    public static void setFetchException(Exception e) {
        fetchException = e;
    }

    /** The value of key, or "" when none is set. */
    public String getString(String key) {
        synchronized (values) {
            String v = values.get(key);
            return v == null ? "" : v;
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return complete(null, null);
    }

    public Task<Void> fetch() {
        return fetch(settings.getMinimumFetchIntervalInSeconds());
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        Exception e = fetchException;
        Log.d(TAG, "fetch interval=" + minimumFetchIntervalInSeconds + (e == null ? "" : " fails: " + e));
        return complete(null, e);
    }

    /** Completes with true when values were set since the last activate. */
    public Task<Boolean> activate() {
        boolean changed;
        synchronized (values) {
            changed = changedSinceActivate;
            changedSinceActivate = false;
        }
        return complete(changed, null);
    }

    private static <T> Task<T> complete(T value, Exception e) {
        Task<T> task = new Task<>();
        MAIN.post(() -> {
            if (e == null) task.setResult(value); else task.setException(e);
        });
        return task;
    }
}
