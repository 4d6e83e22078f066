// Stand-in for the Play billing 1.x API (not served): answers unpaid; only a test can add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
}
