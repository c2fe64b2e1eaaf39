// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInClient): silent sign-in succeeds
// (on the main looper) once an interactive sign-in has succeeded in this process; the interactive sign-in is the
// intent of getSignInIntent, started for result by the app.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Task<GoogleSignInAccount> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (GoogleSignIn.signedIn && GoogleSignIn.answer == GoogleSignIn.ANSWER_SUCCESS) {
                GoogleSignInAccount account = GoogleSignInAccount.from(options);
                Log.i("GoogleSignIn", "silentSignIn -> " + account);
                task.setResult(account);
            } else {
                Log.i("GoogleSignIn", "silentSignIn -> sign-in required");
                task.setException(new ApiException(new Status(GoogleSignIn.STATUS_SIGN_IN_REQUIRED, "sign-in required")));
            }
        });
        return task;
    }

    // Answered by whoever plays the sign-in screen: it returns this intent as the result data.
    public Intent getSignInIntent() {
        return options.toIntent();
    }
}
