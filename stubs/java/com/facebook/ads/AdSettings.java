// Stand-in for Facebook Audience Network (com.facebook.ads.AdSettings): keeps the data processing options it is given.
package com.facebook.ads;

import java.util.Arrays;

public class AdSettings {
    private static volatile String[] dataProcessingOptions;

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
        android.util.Log.d("AdSettings", "setDataProcessingOptions " + Arrays.toString(options));
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions;
    }
}
