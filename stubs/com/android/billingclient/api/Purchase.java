// Stand-in for Play Billing 3.x's Purchase (not served): a purchase made through the stand-in flow.
package com.android.billingclient.api;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String sku;
    private final String purchaseToken;
    private final String orderId;
    private final String originalJson;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken, String orderId, String originalJson) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.originalJson = originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** Flows here never leave a purchase pending. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
