// Stand-in for Google UMP (com.google.android.ump.ConsentForm): showing it records the user's consent and dismisses.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    /**
     * Shows nothing here, unlike UMP: it just marks consent OBTAINED and dismisses.
     */
    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        ConsentInformation.post(new Runnable() {
            @Override public void run() {
                information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
