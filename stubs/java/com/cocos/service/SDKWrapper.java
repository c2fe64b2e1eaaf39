// Stand-in for Cocos Creator's com.cocos.service.SDKWrapper: the service-plugin hub; no plugins are installed here.
package com.cocos.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class SDKWrapper {
    private static final SDKWrapper INSTANCE = new SDKWrapper();
    private Context context;

    public static SDKWrapper shared() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        Log.i("SDKWrapper", "init");
    }

    public Context getContext() {
        return context;
    }

    /**
     * These hooks are empty, while Cocos Creator's SDKWrapper passes each lifecycle call on to its
     * installed service plugins.
     */
    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onNewIntent(Intent intent) {}

    public void onRestart() {}

    public void onStop() {}

    public void onBackPressed() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onStart() {}

    public void onLowMemory() {}
}
