// Stand-in for Google Play Billing (com.android.billingclient.api.PurchaseHistoryRecord): a past purchase, consumed or not.
package com.android.billingclient.api;

import java.util.List;

public class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public List<String> getProducts() {
        return purchase.getProducts();
    }

    /**
     * The JSON here holds only the product id, token and time, with no escaping. Play Billing
     * returns the full record as the store sent it.
     */
    public String getOriginalJson() {
        return "{\"productId\":\"" + purchase.getProducts().get(0) + "\",\"purchaseToken\":\"" + purchase.getPurchaseToken()
                + "\",\"purchaseTime\":" + purchase.getPurchaseTime() + "}";
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }
}
