// Stand-in for Google UMP (com.google.android.ump.ConsentInformation): one per process. A test sets
// requiredStatus (the status the update finds, default NOT_REQUIRED) and may make the update fail.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /** The status a consent update finds (set by a test). */
    public static volatile int requiredStatus = ConsentStatus.NOT_REQUIRED;
    /** A test sets this to make the consent update fail. */
    public static volatile boolean failUpdate = false;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
    static final ConsentInformation INSTANCE = new ConsentInformation();

    private int consentStatus = ConsentStatus.UNKNOWN;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener onSuccess,
                                         final OnConsentInfoUpdateFailureListener onFailure) {
        final boolean fail = failUpdate;
        post(new Runnable() {
            @Override public void run() {
                if (fail) {
                    onFailure.onConsentInfoUpdateFailure(new FormError(2, "consent update failed"));
                    return;
                }
                // an answer once given stays; otherwise the region decides
                if (consentStatus != ConsentStatus.OBTAINED) consentStatus = requiredStatus;
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean isConsentFormAvailable() {
        return consentStatus != ConsentStatus.NOT_REQUIRED;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    void setConsentStatus(int status) {
        consentStatus = status;
    }
}
