// Stand-in for Google Play Billing (com.android.billingclient.api.Purchase): a paid purchase the store holds
// until it is consumed.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String productId;
    private final String productType;
    private final String orderId;
    private final String purchaseToken;
    private final String signature;
    private final long purchaseTime;
    private final int purchaseState;
    private final AccountIdentifiers accountIdentifiers;
    private boolean acknowledged;

    Purchase(String productId, String productType, String orderId, String purchaseToken, String signature,
             long purchaseTime, int purchaseState, AccountIdentifiers accountIdentifiers) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.accountIdentifiers = accountIdentifiers;
    }

    String getProductType() {
        return productType;
    }

    /**
     * A Purchase here changes in place when this setter runs, so a held instance shows later
     * acknowledgements. Play Billing's Purchase keeps the state it was read with, and a fresh
     * query is needed to see a change.
     */
    void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase{" + productId + ", order=" + orderId + ", state=" + purchaseState + ", ack=" + acknowledged + "}";
    }
}
