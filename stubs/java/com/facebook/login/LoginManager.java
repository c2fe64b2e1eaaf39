// Stand-in for Facebook Login (com.facebook.login.LoginManager). A login starts the login screen for result (request
// code REQUEST_CODE); it is answered by returning that intent as the result data (RESULT_OK), and the app hands the
// result to its CallbackManager, which answers the registered callback with a token made from the permissions
// asked. RESULT_CANCELED, or the static switch, makes it cancel or fail.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginManager {
    public static final int ANSWER_SUCCESS = 0;
    public static final int ANSWER_FAIL = 1;
    public static final int ANSWER_CANCEL = 2;

    /** Test switch: how the next logins answer. */
    public static volatile int answer = ANSWER_SUCCESS;

    public static final int REQUEST_CODE = 0xface;
    static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final String EXTRA_PERMISSIONS = "fb_permissions";
    private static final String EXTRA_PACKAGE = "fb_package";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;

    private static final LoginManager INSTANCE = new LoginManager();
    private static final AtomicInteger serial = new AtomicInteger();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, (resultCode, data) -> {
            answer(resultCode, data, callback);
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions))
                .putExtra(EXTRA_PACKAGE, activity.getPackageName());
        Log.i("LoginManager", "logInWithReadPermissions " + permissions);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static void answer(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (answer == ANSWER_FAIL) {
            Log.i("LoginManager", "login failed");
            callback.onError(new FacebookException("login failed"));
            return;
        }
        ArrayList<String> permissions = data == null ? null : data.getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (answer == ANSWER_CANCEL || resultCode != Activity.RESULT_OK || permissions == null) {
            Log.i("LoginManager", "login cancelled");
            callback.onCancel();
            return;
        }
        String pkg = data.getStringExtra(EXTRA_PACKAGE);
        String userId = "10" + Math.abs((pkg == null ? "" : pkg).hashCode());
        AccessToken token = new AccessToken("EAA" + userId + "." + String.join(".", permissions) + "." + serial.incrementAndGet(),
                userId, new LinkedHashSet<>(permissions), new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        Log.i("LoginManager", "logged in " + token);
        callback.onSuccess(new LoginResult(token));
    }
}
