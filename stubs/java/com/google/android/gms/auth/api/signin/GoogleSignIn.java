// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn). The sign-in screen is answered by
// returning its intent (GoogleSignInClient.getSignInIntent) as the activity result data; the account is then made
// from the options that intent carries. A static switch lets a test make sign-in fail or be cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final int ANSWER_SUCCESS = 0;
    public static final int ANSWER_FAIL = 1;
    public static final int ANSWER_CANCEL = 2;

    static final int STATUS_SIGN_IN_REQUIRED = 4;
    static final int STATUS_INTERNAL_ERROR = 8;
    static final int STATUS_SIGN_IN_FAILED = 12500;
    static final int STATUS_SIGN_IN_CANCELLED = 12501;

    /** Test switch: how the next sign-ins answer; anything but ANSWER_SUCCESS also fails silent sign-in. */
    public static volatile int answer = ANSWER_SUCCESS;

    // Set by the first successful interactive sign-in of the process.
    static volatile boolean signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInOptions options = GoogleSignInOptions.fromIntent(data);
        if (options == null) {
            Log.i("GoogleSignIn", "sign-in result without a sign-in intent");
            return Task.forException(new ApiException(new Status(STATUS_INTERNAL_ERROR, "no sign-in result")));
        }
        if (answer == ANSWER_CANCEL) {
            Log.i("GoogleSignIn", "sign-in cancelled");
            return Task.forException(new ApiException(new Status(STATUS_SIGN_IN_CANCELLED, "sign-in cancelled")));
        }
        if (answer == ANSWER_FAIL) {
            Log.i("GoogleSignIn", "sign-in failed");
            return Task.forException(new ApiException(new Status(STATUS_SIGN_IN_FAILED, "sign-in failed")));
        }
        GoogleSignInAccount account = GoogleSignInAccount.from(options);
        signedIn = true;
        Log.i("GoogleSignIn", "signed in " + account);
        return Task.forResult(account);
    }
}
