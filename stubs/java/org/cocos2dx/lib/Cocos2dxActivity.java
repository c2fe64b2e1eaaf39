// Stand-in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxActivity: the GL thread is the main looper here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
