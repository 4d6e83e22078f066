/*
 * Shows a dialog that offers the free cloud trial for the current database. If that database is
 * local and a seed is known, it asks the server for product_template_details. When the reply
 * comes, it picks one of two offer texts by the product's zero_expire flag. The dialog is shown at
 * once, without waiting for the reply. Its buttons open the cloud info page, start the cloud
 * upgrade through HomeActivity, or just close.
 */
package info.done.nios4.funnell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sellavo.utils.Request;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.purchase.PurchaseUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FunnellCloudZero {
  public static void showBanner(final Activity activity) {
    final View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_funnell_cloud_zero, null);
    ((TextView) layout.findViewById(R.id.link)).setText(R.string.FUNNELL_PROVA_GRATIS_LINK);
    final Database db = DatabaseManager.getCurrentDatabase(activity);
    if (db != null && db.local) {
      // The database's cloudSeed wins; otherwise the SEED from its syncone settings is used, or an
      // empty string if neither is set.
      String seed = StringUtils.defaultIfBlank(db.cloudSeed, db.syncone(activity).getSynconeSettings().optString("SEED", ""));
      if (StringUtils.isNotBlank(seed)) { // Faccio partire la richiesta solo se so quale è il seed del database
        final TextView text = (TextView) layout.findViewById(R.id.prova_gratis_text);
        // The offer text is blanked until the server answers, so no text shows before the right
        // variant is known.
        text.setText(" \n ");
        final String fSeed = seed;
        new MasterWS(activity, false, false, false).addEventListener(new Request.EventListener<JSONObject>() {
          @Override
          public void onSuccess(String reqId, JSONObject res) {
            try {
              // A missing zero_expire counts as true and shows the expiring-trial text. A missing
              // product object throws JSONException, and request errors fall back to that same
              // text.
              if (res.getJSONObject("product").optBoolean("zero_expire", true))
                text.setText(R.string.PURCHASE_CLOUD_PROVA_GRATIS);
              else
                text.setText(R.string.PURCHASE_CLOUD_PROVA_GRATIS_NO_EXPIRE);
            } catch (JSONException e) {
              text.setText(R.string.PURCHASE_CLOUD_PROVA_GRATIS);
            }
          }

          @Override
          public void onError(String reqId, String errCode, String errMsg) {
            text.setText(R.string.PURCHASE_CLOUD_PROVA_GRATIS);
          }
        }).request("product_template_details", new HashMap<String, String>() {{
          put("seed", fSeed);
          put("currency", PurchaseUtils.getCurrencyCode());
        }});
      }
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(null);
    builder.setMessage(null);
    builder.setView(layout);
    // Unlike the launch banner, this dialog can be dismissed with back or an outside tap.
    builder.setCancelable(true);
    final AlertDialog dialog = builder.show();
    if (dialog.getWindow() != null) {
      int dialogWidth = activity.getResources().getDimensionPixelSize(R.dimen.funnell_image_width);
      if (dialogWidth > 10)
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    ((App) activity.getApplication()).analyticsSendScreen("Funnell banner: Prova gratis");
    layout.findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Uri.Builder builder = Uri.parse(activity.getString(R.string.config_cloud_info_url)).buildUpon();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
      }
    });
    layout.findViewById(R.id.attiva_si).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // db was captured when the dialog was built. The purchase starts only for a local database
        // with a HomeActivity host; otherwise yes just closes.
        if (db != null && db.local && activity instanceof HomeActivity)
          ((HomeActivity) activity).startPurchase(PurchaseCloudActivity.getIntentForUpgrade(activity, db.name));
      }
    });
    layout.findViewById(R.id.attiva_no).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
  }
}
