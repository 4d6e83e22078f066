/*
 * Helpers shared by the purchase screens: they start the unlock activity and undo its orientation
 * lock when its result comes back, check a database label against the server, build an error alert
 * that can open a support email, and answer locale questions about billing and currency.
 * startPurchaseUnlockActivity and onPurchaseUnlockOriginActivityResult must be paired in the
 * calling activity, since they share REQUEST_PURCHASE_UNLOCK and the lock taken by the first is
 * released only by the second. checkDatabaseLabelDuplicate reports through the
 * DatabaseLabelDuplicate callback and falls back to onProceed unless the server reports
 * label_duplicate.
 */
package info.done.nios4.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.sellavo.utils.Request;

import info.done.nios4.Ads;
import info.done.nios4.R;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.utils.ui.ActivityUtils;
import info.done.nios4.utils.ui.EmailUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Miscellaneous Play Store and Billing-related methods
 */

public final class PurchaseUtils {

    /**
     * The origin activity must pass its requestCode to onPurchaseUnlockOriginActivityResult so
     * this value can be matched.
     */
    private static final int REQUEST_PURCHASE_UNLOCK = 7622;

    /**
     * Locks the activity's current orientation on Android versions before Oreo.
     */
    public static void lockActivityRotationPreOreo(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ActivityUtils.lockCurrentOrientation(activity);
        }
    }

    /**
     * Starts the activity to get app purchase unlock.
     *
     * @param originActivity Calling activity
     */
    public static void startPurchaseUnlockActivity(Activity originActivity) {
        startPurchaseUnlockActivity(originActivity, false);
    }

    /**
     * Starts the activity to get app purchase unlock.
     *
     * @param originActivity Calling activity
     * @param recoverOnly    If true, the Activity will only check whether unlock was purchased.
     */
    public static void startPurchaseUnlockActivity(Activity originActivity, boolean recoverOnly) {
        // The caller's orientation is locked on every Android version here, unlike
        // lockActivityRotationPreOreo, and stays locked until onPurchaseUnlockOriginActivityResult
        // runs.
        ActivityUtils.lockCurrentOrientation(originActivity);
        Intent intent = new Intent(originActivity, PurchaseUnlockActivity.class);
        intent.putExtra("recoverOnly", recoverOnly);
        originActivity.startActivityForResult(intent, REQUEST_PURCHASE_UNLOCK);
    }

    /**
     * Returns false for any other request code so the caller handles it itself; for the unlock
     * code it unlocks orientation and sets up the banner again whatever the result code was.
     */
    public static boolean onPurchaseUnlockOriginActivityResult(Activity originActivity,
                                                               int requestCode) {
        if (requestCode != REQUEST_PURCHASE_UNLOCK) {
            return false;
        }

        ActivityUtils.unlockOrientation(originActivity);
        // Refresh the ad banner after the unlock flow
        Ads.setupBanner(originActivity);
        return true;
    }

    /**
     * If logged in, checks remote database labels to see if the desired one is already in use.
     * <p>
     * If user is not logged in or the check returns another error, the callback will be executed and
     * it will return "onProceed".
     */
    public static void checkDatabaseLabelDuplicate(final Context context,
                                                   String labelToCheck,
                                                   String seed,
                                                   final DatabaseLabelDuplicate callback) {
        if (UserLoginManager.isLogged(context)) {
            new MasterWS(context, true, false, false)
                    .addEventListener(new Request.EventListener<JSONObject>() {
                        @Override
                        public void onSuccess(String requestName, JSONObject result) {
                            callback.onProceed();

                        }

                        @Override
                        public void onError(String requestName, String errorCode, String errorMessage) {
                            // Only the error code label_duplicate, compared ignoring case, reports
                            // a duplicate; every other error lets the caller proceed.
                            if (StringUtils.equalsIgnoreCase(errorCode, "label_duplicate")) {
                                callback.onDuplicate();
                            } else {
                                callback.onProceed();
                            }

                        }
                    })
                    .request("db_check_label", new HashMap<String, String>() {
                        {
                            put("label", labelToCheck);
                            // A null or blank seed is sent as an empty string.
                            put("seed", StringUtils.defaultIfBlank(seed, ""));
                        }
                    });
        } else {
            callback.onProceed();
        }
    }

    public static void finishWithError(Activity a,
                                       String purchaseOrderID,
                                       String sku,
                                       String errorTechnicalDetails) {
        // Short form for the unlock screen: no product, cloud size or months are passed.
        finishWithError(a, purchaseOrderID, sku, null, null, null, errorTechnicalDetails);
    }

    /**
     * Display an error alert, then finish the activity.
     */
    public static void finishWithError(final Activity a,
                                       final String purchaseOrderID,
                                       final String sku,
                                       String productInfo,
                                       String cloudSize,
                                       Integer months,
                                       String errorTechnicalDetails) {
        // Returns without any alert if the activity is already finishing.
        if (a.isFinishing()) {
            return;
        }
        // Collects non-blank facts in order: product info, cloud size, months (only with a cloud
        // size), SKU, then always the default locale's display name. Example: blank product,
        // cloudSize "m", months 3 and sku "x" give the "M" size line, the plural months line,
        // "SKU: x" and the locale name.
        final List<String> purchaseInfo = new ArrayList<>();
        if (StringUtils.isNotBlank(productInfo)) {
            purchaseInfo.add(productInfo);
        }
        if (StringUtils.isNotBlank(cloudSize)) {
            purchaseInfo.add(a.getString(R.string.PURCHASE_CLOUD_SIZE, cloudSize.toUpperCase()));
            if (months != null) {
                purchaseInfo.add(a.getResources().getQuantityString(
                        R.plurals.PURCHASE_CLOUD_MONTHS_SHORT_d,
                        months,
                        months)
                );
            }
        }
        if (StringUtils.isNotBlank(sku)) {
            purchaseInfo.add("SKU: " + sku);
        }
        purchaseInfo.add(Locale.getDefault().getDisplayName());

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(R.string.GENERIC_ERROR);
        builder.setMessage(R.string.PURCHASE_ERROR);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.PURCHASE_ERROR_EMAIL_BUTTON, new DialogInterface.OnClickListener() {
            // Composes a support mail with the order ID (or N/A), the facts joined by " / " and
            // the technical details (or N/A), then finishes the activity.
            public void onClick(DialogInterface dialog, int which) {
                final String email = a.getString(R.string.config_nios_email);
                final String subject = a.getString(R.string.PURCHASE_ERROR_EMAIL_SUBJECT)
                        + ": " + a.getString(R.string.app_name);
                final String text = a.getString(R.string.PURCHASE_ERROR_EMAIL_TEXT_ORDER_ID_s, StringUtils.defaultIfBlank(purchaseOrderID, "N/A"))
                        + "\n" + StringUtils.join(purchaseInfo, " / ")
                        + "\n" + a.getString(R.string.PURCHASE_ERROR_EMAIL_TEXT_TECHNICAL_DETAILS_s, StringUtils.defaultIfBlank(errorTechnicalDetails, "N/A"))
                        + "\n\n\n";
                EmailUtils.composeEmail(a, email, subject, text);
                a.finish();
            }
        });
        // Cancelling the alert also finishes, so both ways out close the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                a.finish();
            }
        });
        builder.show();
    }

    /**
     * Returns false if user is in a country that is known to make Play Billing unavailable.
     */
    public static boolean isPlayBillingAvailableInCountry() {
        // Compares the default locale's country code ignoring case; an empty country code counts
        // as available.
        return !StringUtils.equalsAnyIgnoreCase(Locale.getDefault().getCountry(), "CN", "CU", "IR", "MM", "SD", "SS");
    }

    public static String getCurrencyCode() {
        // Currency.getInstance throws IllegalArgumentException when the locale's country is not a
        // supported ISO 3166 code.
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    /**
     * Builds the product redirect url from config_product_redirect_url, adding the given query parameters
     * (prefixed with "w_" in white label builds).
     */
    public static Uri buildProductRedirectUrl(Context context, Map<String, String> query) {
        // Example: with white label on, a query of {id: 5} appends w_id=5 to the configured URL;
        // with it off, id=5. Uri.Builder encodes the keys and values.
        boolean isWhiteLabel = context.getResources().getBoolean(R.bool.config_white_label);

        Uri.Builder b = Uri.parse(context.getString(R.string.config_product_redirect_url)).buildUpon();
        for (Map.Entry<String, String> q : query.entrySet()) {
            b.appendQueryParameter((isWhiteLabel ? "w_" : "") + q.getKey(), q.getValue());
        }

        return b.build();
    }

    // CALLBACK INTERFACES

    public interface DatabaseLabelDuplicate {
        /**
         * Called only when the server reports the label_duplicate error.
         */
        void onDuplicate();

        /**
         * Called in every other case: success, any other error, or no logged-in user.
         */
        void onProceed();
    }

    // END CALLBACK INTERFACES

}
