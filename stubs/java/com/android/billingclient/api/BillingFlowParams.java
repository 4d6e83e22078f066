// Stand-in for the Play billing 1.x API (not served): answers unpaid; only a test can add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

public class BillingFlowParams {
    String sku;
    String type;
    String accountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) { params.sku = sku; return this; }
        public Builder setType(String type) { params.type = type; return this; }
        public Builder setAccountId(String accountId) { params.accountId = accountId; return this; }
        public BillingFlowParams build() { return params; }
    }
}
