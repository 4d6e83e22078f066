// Stand-in for the Play billing 1.x API (not served): answers unpaid; only a test can add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once and knows the asked SKUs, but owns nothing: a billing flow ends with
 * SERVICE_UNAVAILABLE unless a test added a purchase of that SKU with {@link #addTestPurchase}.
 */
public class BillingClient {

    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();

    /** For tests only: the store then owns this purchase (given to the next flow for its SKU). */
    public static synchronized void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** For tests only. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    private static synchronized List<Purchase> owned(String sku) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : testPurchases) {
            if (sku == null || sku.equals(p.getSku())) list.add(p);
        }
        return list;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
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

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private void post(Runnable r) {
        handler.post(() -> {
            if (connected) r.run();
        });
    }

    /**
     * Reports OK at once without reaching any store, and onBillingServiceDisconnected is never
     * called, unlike Play billing, which binds to the Play Store service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        // Every asked SKU comes back with only its SKU and type and no price or title, whereas
        // Play billing returns details only for SKUs it knows.
        for (String sku : params.skus) list.add(new SkuDetails(sku, params.type));
        post(() -> l.onSkuDetailsResponse(BillingResponse.OK, list));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> list = owned(params.sku);
        if (list.isEmpty()) {
            post(() -> listener.onPurchasesUpdated(BillingResponse.SERVICE_UNAVAILABLE, null));
        } else {
            post(() -> listener.onPurchasesUpdated(BillingResponse.OK, list));
        }
        return BillingResponse.OK;
    }

    /**
     * skuType is ignored, so all test purchases come back for either type; Play billing filters by
     * type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, owned(null));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        List<Purchase> list = owned(null);
        post(() -> l.onPurchaseHistoryResponse(BillingResponse.OK, list));
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener l) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase p : testPurchases) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    testPurchases.remove(p);
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        int result = code;
        post(() -> l.onConsumeResponse(result, purchaseToken));
    }
}
