// Stand-in for SafeDK (com.safedk.android.utils.Logger): its log call, written to android.util.Log.
package com.safedk.android.utils;

public class Logger {
    public static void d(String message) {
        android.util.Log.d("SafeDK", message);
    }
}
