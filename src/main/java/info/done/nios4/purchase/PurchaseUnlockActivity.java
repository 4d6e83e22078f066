/*
 * Runs the unlock purchase as a screen: it either shows an info dialog first or, when started with
 * recoverOnly, goes straight to looking for an earlier purchase. startPurchase opens a
 * BillingClient connection with this activity as every listener, and onBillingSetupFinished then
 * branches into a SKU query that leads to the billing flow and onPurchasesUpdated, or into
 * startRecover, which checks owned purchases and then purchase history. Each successful path ends
 * in doUnlock, which stores the purchased flag through PurchaseUnlock, while billing errors go
 * through finishWithError, which shows an error alert with the stored order ID and SKU. The
 * progress overlay shown while billing runs is shared state that dismissProgress clears.
 */
package info.done.nios4.purchase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.sellavo.utils.ProgressOverlay;
import com.sellavo.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PurchaseUnlockActivity extends AppCompatActivity
                                    implements PurchasesUpdatedListener,
                                               BillingClientStateListener,
                                               SkuDetailsResponseListener,
                                               PurchaseHistoryResponseListener
{

    /**
     * Request code for the cloud-upgrade screen; onActivityResult finishes this activity when that
     * screen returns, whatever its result.
     */
    private static final int REQUEST_PURCHASE_CLOUD = 7629;

    /**
     * Read from the intent extra in onCreate; true skips the info dialog and the purchase, and
     * only looks for an earlier purchase of purchaseSku.
     */
    private boolean recoverOnly = false;
    private String purchaseSku;
    /**
     * Kept in saved state so an order ID reported by onPurchasesUpdated is still passed to
     * finishWithError after recreation; stays null until a purchase is reported.
     */
    @State String purchaseOrderID = null;
    /**
     * Null until the first startPurchase, replaced by each later call, and released in onDestroy.
     */
    private BillingClient billingClient = null;
    /**
     * Overlay shown while billing calls run; set back to null once dismissed so dismissProgress
     * can run more than once.
     */
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything reads purchaseOrderID.
        Icepick.restoreInstanceState(this, savedInstanceState);
        PurchaseUtils.lockActivityRotationPreOreo(this);

        // The fade-in plays only on first creation, not when the activity is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
        }

        recoverOnly = getIntent().getBooleanExtra("recoverOnly", false);
        purchaseSku = getString(R.string.config_unlock_purchase_sku);

        // Both branches run on every creation, including after recreation, so the dialog or the
        // billing connection starts again.
        if (!recoverOnly) {
            showInfoDialog();
        } else {
            startPurchase();
        }
    }

    private void showInfoDialog() {
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_purchase_unlock, null);

        // Update dialog title and informative text
        ((TextView) dialogLayout.findViewById(R.id.use_unlock))
                .setText(getString(R.string.UNLOCK_PURCHASE_TITLE_USE, getString(R.string.app_name)));
        ((TextView) dialogLayout.findViewById(R.id.use_demo))
                .setText(getString(R.string.UNLOCK_PURCHASE_TITLE_USE, getString(R.string.app_name)));
        ((TextView) dialogLayout.findViewById(R.id.features))
                .setText(" - " + StringUtils.join(getResources().getStringArray(R.array.UNLOCK_FEATURES), "\n - "));

        // Closing the dialog any way other than its buttons, such as back or an outside tap,
        // finishes the activity through the dismiss listener.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogLayout)
                .setCancelable(true)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        // Add button listeners
        dialogLayout.findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener is removed first; otherwise dismissing here would finish
                // the activity before the purchase starts.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                startPurchase();
            }
        });
        // The demo/cloud option is offered only when a current database exists and is local;
        // otherwise its wrapper is hidden.
        final Database activeDatabase = DatabaseManager.getCurrentDatabase(this);
        if (activeDatabase != null && activeDatabase.local) {
            dialogLayout.findViewById(R.id.demo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same listener removal as for proceed, so the activity stays alive to receive
                    // the REQUEST_PURCHASE_CLOUD result.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    startActivityForResult(
                            PurchaseCloudActivity.getIntentForUpgrade(PurchaseUnlockActivity.this, activeDatabase.name),
                            REQUEST_PURCHASE_CLOUD
                    );
                }
            });
        } else {
            dialogLayout.findViewById(R.id.demo_wrapper).setVisibility(View.GONE);
        }

        // Show everything
        dialog.show();
    }

    /**
     * Safe to call again: any earlier client is disconnected and replaced, a new progress overlay
     * is shown, and the outcome arrives in onBillingSetupFinished or onBillingServiceDisconnected.
     */
    public void startPurchase() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        progress = ProgressOverlay.show(this);
        billingClient = BillingClient.newBuilder(this)
                                     .setListener(this)
                                     .build();
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // Any response other than OK ends with an error alert carrying the numeric code.
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (recoverOnly) {
                startRecover();
            } else {
                // Queries exactly one in-app SKU, the one read from resources in onCreate.
                List<String> skuList = Collections.singletonList(purchaseSku);
                billingClient.querySkuDetailsAsync(
                        SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build(),
                        this
                );
            }
        } else {
            finishWithError("GPB response: " + responseCode);
        }
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // Only the first detail is used, since the query asked for purchaseSku alone; an empty or
        // null list counts as a missing SKU.
        if (responseCode == BillingClient.BillingResponse.OK
                && skuDetailsList != null
                && skuDetailsList.size() > 0) {
            SkuDetails skuDetails = skuDetailsList.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(skuDetails.getSku())
                    .setType(skuDetails.getType())
                    .build();
            billingClient.launchBillingFlow(this, flowParams);
        } else {
            // Logs a non-fatal report naming the SKU, or "(blank)" when it is empty, before the
            // user-facing error.
            Crashlytics.logException(
                    new IllegalArgumentException(
                            "Missing SKU in Play Store: "
                                    + StringUtils.defaultIfBlank(purchaseSku, "(blank)")
                                    + " (response code: "
                                    + responseCode
                                    + ")"
                    ));
            finishWithError("Empty SKU list, GBP response code: " + responseCode);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Already owned counts as success even with a null or empty list, while OK counts only
        // with at least one purchase. Example: OK with an empty list falls through to the error
        // branch.
        boolean purchaseOK = responseCode == BillingClient.BillingResponse.OK;
        boolean alreadyOwned = responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED;
        if (alreadyOwned || (purchaseOK && purchases != null && purchases.size() > 0)) {
            // The order ID comes from the first purchase when one is given, so saved state and the
            // error mail can quote it.
            if (purchases != null && purchases.size() > 0) {
                purchaseOrderID = purchases.get(0).getOrderId();
            }

            int messageId;
            if (alreadyOwned) {
                messageId = R.string.RESTORE_PURCHASE_OK;
            } else {
                messageId = R.string.UNLOCK_PURCHASE_PURCHASED;
            }
            // false gives a toast and an immediate finish instead of a dialog.
            doUnlock(messageId, false);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // A user cancellation closes quietly, with no error alert.
            finish();
        } else {
            finishWithError("GPB response: " + responseCode);
        }
    }

    /**
     * Checks owned purchases synchronously first; only if purchaseSku is not among them is
     * purchase history queried, and its result arrives in onPurchaseHistoryResponse.
     */
    public void startRecover() {
        Purchase.PurchasesResult activeSubs = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (!checkPurchasesList(activeSubs.getResponseCode(), activeSubs.getPurchasesList())) {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, this);
        }
    }

    @Override
    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
        // If history also lacks the SKU, a plain restore-failed message is shown instead of the
        // error alert, and OK finishes.
        if (!checkPurchasesList(responseCode, purchasesList)) {
            dismissProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.RESTORE_PURCHASE_FAIL);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Returns true and unlocks at the first purchase whose SKU matches purchaseSku ignoring case;
     * a non-OK response returns false without reading the list.
     */
    public boolean checkPurchasesList(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                if (StringUtils.equalsIgnoreCase(purchase.getSku(), purchaseSku)) {
                    doUnlock(R.string.RESTORE_PURCHASE_OK, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The persisted flag is set before any UI. With showDialog true (restore paths) progress is
     * dismissed and finishing waits for OK; with false a long toast is enqueued through ToastQueue
     * and the activity finishes at once.
     */
    public void doUnlock(int messageId, boolean showDialog) {
        PurchaseUnlock.setPurchased(this, true);

        if (showDialog) {
            dismissProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(messageId);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.show();
        } else {
            ToastQueue.enqueue(this, messageId, Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A lost connection at any stage ends with an error alert whose technical details are the
        // localized message.
        finishWithError(getString(R.string.ERR_CONNECTION_LOST));
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    public void finishWithError(String errorTechnicalDetails) {
        // Progress is removed first so it does not cover the alert; the helper shows nothing if
        // the activity is already finishing.
        dismissProgress();
        PurchaseUtils.finishWithError(this, purchaseOrderID, purchaseSku, errorTechnicalDetails);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    /**
     * Activity finish override to apply transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        // Plays the fade-out for every finish, pairing with the fade-in in onCreate.
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection; the client is null if billing never started.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cloud-upgrade result is ignored; returning from that screen always closes this one.
        if (requestCode == REQUEST_PURCHASE_CLOUD) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
