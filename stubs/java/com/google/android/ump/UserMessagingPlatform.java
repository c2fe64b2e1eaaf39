// Stand-in for Google UMP (com.google.android.ump.UserMessagingPlatform): consent information and form loading.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener onSuccess,
                                       final OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation.post(new Runnable() {
            @Override public void run() {
                if (!ConsentInformation.INSTANCE.isConsentFormAvailable()) {
                    onFailure.onConsentFormLoadFailure(new FormError(3, "no form available"));
                } else {
                    onSuccess.onConsentFormLoadSuccess(new ConsentForm(ConsentInformation.INSTANCE));
                }
            }
        });
    }
}
