// Stand-in for Google Play Billing (com.android.billingclient.api.AcknowledgePurchaseResponseListener): called on the main looper.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
