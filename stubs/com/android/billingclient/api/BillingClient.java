// Stand-in for Play Billing 3.x's BillingClient (not served; no billing service here). Flows end
// cancelled unless a test asks for the next one to end in a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    /** The purchases made, by token. */
    private static final Map<String, Purchase> PURCHASES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean nextFlowPurchases;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the next billing flow (only that one) ends with the user paying. */
    public static void completeNextFlowWithPurchaseForTests() {
        nextFlowPurchases = true;
    }

    /** Test hook: no purchases, next flow ends cancelled. */
    public static void resetForTests() {
        nextFlowPurchases = false;
        PURCHASES.clear();
    }

    /**
     * Always connects after a posted step and never calls onBillingServiceDisconnected, unlike
     * Play Billing, whose connection to the store service can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Every SKU asked for exists. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        // Returns a bare SkuDetails for any SKU, with no price or title, where Play Billing
        // returns only products set up for the app.
        final BillingResult result = check();
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        post(() -> responseListener.onSkuDetailsResponse(result,
                result.getResponseCode() == BillingResponseCode.OK ? details : null));
    }

    /** Starts the flow; its end is reported later to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Shows no purchase screen; the outcome is decided only by the test hook.
        BillingResult launched = check();
        if (launched.getResponseCode() != BillingResponseCode.OK) {
            return launched;
        }
        final String sku = params.skuDetails.getSku();
        final boolean pays = nextFlowPurchases;
        nextFlowPurchases = false;
        post(() -> {
            if (!pays) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                        "User canceled."), null);
                return;
            }
            Purchase purchase = newPurchase(sku);
            PURCHASES.put(purchase.getPurchaseToken(), purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase));
        });
        return launched;
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult connected = check();
        post(() -> {
            BillingResult result = connected;
            Purchase purchase = PURCHASES.get(params.purchaseToken);
            if (result.getResponseCode() == BillingResponseCode.OK) {
                if (purchase == null) {
                    result = new BillingResult(BillingResponseCode.ERROR, "Unknown purchase token.");
                } else {
                    purchase.acknowledged = true;
                }
            }
            responseListener.onAcknowledgePurchaseResponse(result);
        });
    }

    private BillingResult check() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static Purchase newPurchase(String sku) {
        String token = UUID.randomUUID().toString();
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d", RANDOM.nextInt(10000),
                RANDOM.nextInt(10000), RANDOM.nextInt(10000), RANDOM.nextInt(100000));
        try {
            String json = new JSONObject()
                    .put("orderId", orderId)
                    .put("productId", sku)
                    .put("purchaseToken", token)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false)
                    .toString();
            return new Purchase(sku, token, orderId, json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The context is ignored, and build accepts a missing listener without
         * enablePendingPurchases, where Play Billing 3.x throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
