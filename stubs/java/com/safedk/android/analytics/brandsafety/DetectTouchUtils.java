// Stand-in for SafeDK (com.safedk.android.analytics.brandsafety.DetectTouchUtils): its touch hook; logs touch downs.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String packageName, MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            android.util.Log.d("SafeDK", "touch " + packageName + " " + event.getX() + "," + event.getY());
        }
    }
}
