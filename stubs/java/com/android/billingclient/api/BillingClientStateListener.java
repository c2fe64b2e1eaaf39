// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClientStateListener): connection state, on the main looper.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
