/*
 * Base for the report activities. It lets purchase results reach the purchase code first, finishes
 * the activity before following a notification, and shows an error dialog that closes the activity
 * when dismissed.
 */
package info.done.nios4.report;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import info.done.nios4.R;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.reminders.PushNotificationReceiverActivity;

import org.apache.commons.lang3.StringUtils;

public abstract class ReportBaseActivity extends PushNotificationReceiverActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase handler consumes the request codes it recognises; only the others are
        // passed on to the superclass.
        if (!PurchaseUtils.onPurchaseUnlockOriginActivityResult(this, requestCode)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void notificationGoRequest(Callback callback) {
        // Finishes first so the report screen is removed before the notification's target is
        // opened.
        finish();
        callback.go(this);
    }

    public void showErrorAndClose(Exception exception) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ReportBaseActivity.this);
        alert.setTitle(R.string.GENERIC_ERROR);
        // A null or blank message falls back to the exception's toString, so the dialog never
        // shows empty text.
        alert.setMessage(StringUtils.defaultIfBlank(exception.getMessage(), exception.toString()));
        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ReportBaseActivity.this.finish();
            }
        });
        alert.show();
    }
}
