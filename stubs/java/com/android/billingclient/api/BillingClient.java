// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient): a store held in memory. Its product
// catalogue is handed in with addProduct; every answer reaches its listener on the main looper. A purchase flow ends
// USER_CANCELED unless a test called payNextPurchase for that product first; a paid purchase is held (and owned) until
// it is consumed, and stays in the purchase history.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    // ---- store data (shared by every client, as the store app is) ----

    private static final class Product {
        final String id;
        final String type;
        final String name;
        final long priceAmountMicros;
        final String currency;

        Product(String id, String type, String name, long priceAmountMicros, String currency) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.priceAmountMicros = priceAmountMicros;
            this.currency = currency;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    private static final Map<String, String> paidNext = new LinkedHashMap<>(); // product -> purchase token
    private static final List<Purchase> held = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static final List<String> consumedTokens = new ArrayList<>();
    private static final List<String> acknowledgedTokens = new ArrayList<>();
    private static int orderCounter = 0;

    /** Store data: adds or replaces a product of type {@link ProductType#INAPP} or {@link ProductType#SUBS}. */
    public static void addProduct(String productId, String productType, String name, long priceAmountMicros, String currencyCode) {
        synchronized (LOCK) {
            catalogue.put(productId, new Product(productId, productType, name, priceAmountMicros, currencyCode));
        }
    }

    /**
     * A test's own call: the next purchase flow for this product ends paid instead of cancelled.
     * Returns the purchase token that purchase will carry.
     */
    public static String payNextPurchase(String productId) {
        String token = UUID.randomUUID().toString();
        synchronized (LOCK) {
            paidNext.put(productId, token);
        }
        return token;
    }

    /** Forgets the catalogue, the purchases and the records. */
    public static void clearStore() {
        synchronized (LOCK) {
            catalogue.clear();
            paidNext.clear();
            held.clear();
            history.clear();
            consumedTokens.clear();
            acknowledgedTokens.clear();
        }
    }

    public static List<String> getConsumedTokens() {
        synchronized (LOCK) {
            return new ArrayList<>(consumedTokens);
        }
    }

    public static List<String> getAcknowledgedTokens() {
        synchronized (LOCK) {
            return new ArrayList<>(acknowledgedTokens);
        }
    }

    // ---- client ----

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, while Play Billing's build throws unless pending purchases
         * were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener, while Play Billing's build throws when no purchases-updated
         * listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(BillingClientStateListener listener) {
        // Always answers OK, because this stub has no service to connect to, so setup never fails
        // and no disconnect is ever reported.
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String productId;
        // Only the first product in the flow params is bought, and any further products are
        // ignored.
        if (!params.getProductDetailsParamsList().isEmpty()) {
            productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        } else if (params.getSkuDetails() != null) {
            productId = params.getSkuDetails().getSku();
        } else {
            return result(BillingResponseCode.DEVELOPER_ERROR, "no product");
        }
        final Product product;
        synchronized (LOCK) {
            product = catalogue.get(productId);
        }
        if (product == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "unknown product " + productId);
        }
        post(() -> {
            Purchase purchase = null;
            int code;
            synchronized (LOCK) {
                if (ownedLocked(productId)) {
                    code = BillingResponseCode.ITEM_ALREADY_OWNED;
                } else if (paidNext.containsKey(productId)) {
                    String token = paidNext.remove(productId);
                    // Order ids come from a counter and signatures from the token, so neither has
                    // the form or signing that Play Billing gives real purchases.
                    purchase = new Purchase(productId, product.type, "GPA.0000-" + (++orderCounter), token, "sig-" + token,
                            System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED,
                            new AccountIdentifiers(params.getObfuscatedAccountId(), params.getObfuscatedProfileId()));
                    held.add(purchase);
                    history.add(purchase);
                    code = BillingResponseCode.OK;
                } else {
                    code = BillingResponseCode.USER_CANCELED;
                }
            }
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(code, ""),
                        purchase == null ? null : Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    private static boolean ownedLocked(String productId) {
        for (Purchase p : held) {
            if (p.getProducts().get(0).equals(productId)) {
                return true;
            }
        }
        return false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase p : held) {
                if (p.getProductType().equals(params.getProductType())) {
                    list.add(p);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase p : history) {
                if (p.getProductType().equals(params.getProductType())) {
                    list.add(new PurchaseHistoryRecord(p));
                }
            }
        }
        post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        synchronized (LOCK) {
            for (String id : params.getSkus()) {
                Product p = catalogue.get(id);
                if (p != null && p.type.equals(params.getType())) {
                    list.add(new SkuDetails(p.id, p.type, p.name, p.priceAmountMicros, p.currency));
                }
            }
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        synchronized (LOCK) {
            for (QueryProductDetailsParams.Product asked : params.getProducts()) {
                Product p = catalogue.get(asked.getProductId());
                if (p != null && p.type.equals(asked.getProductType())) {
                    list.add(new ProductDetails(p.id, p.type, p.name, p.priceAmountMicros, p.currency));
                }
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (LOCK) {
            for (Purchase p : held) {
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    p.setAcknowledged(true);
                    acknowledgedTokens.add(p.getPurchaseToken());
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final int answer = code;
        post(() -> listener.onAcknowledgePurchaseResponse(result(answer, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (LOCK) {
            for (Purchase p : held) {
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    held.remove(p);
                    consumedTokens.add(p.getPurchaseToken());
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final int answer = code;
        post(() -> listener.onConsumeResponse(result(answer, ""), params.getPurchaseToken()));
    }
}
