// Stand-in for Firebase Installations (com.google.firebase.installations.FirebaseInstallations): answers an auth
// token made once per process, or a new one when a refresh is forced.
package com.google.firebase.installations;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private String token = UUID.randomUUID().toString();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        String t;
        synchronized (this) {
            if (forceRefresh) token = UUID.randomUUID().toString();
            t = token;
        }
        Task<InstallationTokenResult> task = new Task<>();
        InstallationTokenResult result = new InstallationTokenResult(t);
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(result));
        return task;
    }
}
