// Stand-in for the Play billing 1.x API (not served): answers unpaid; only a test can add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
