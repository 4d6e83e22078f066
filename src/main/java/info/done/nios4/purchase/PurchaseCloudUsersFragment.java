/*
 * Lets the user choose how many cloud users to buy, either for a new database identified by a seed
 * or as an upgrade of an existing one. onAttach resolves the database and seed from the arguments,
 * onCreateView hides the option buttons, and each onStart requests prices from the web service. On
 * success fillInViews shows the buttons with formatted prices; on failure a retry dialog or an
 * error exit follows. proceed and cloudZero hand the choice to the hosting
 * PurchaseCloudUsersActivity, so the fragment must live inside that activity.
 */
package info.done.nios4.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.sellavo.utils.Request;
import com.sellavo.utils.ToastQueue;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeCampo;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Fragment per la scelta degli utenti cloud
 *
 * Comprende l'acquisto di un nuovo database e l'upgrade degli utenti
 *
 * - caricamento prezzi
 * - proceed
 */
public class PurchaseCloudUsersFragment extends Fragment {

  public static PurchaseCloudUsersFragment newInstanceForNew(String seed) {
    PurchaseCloudUsersFragment fragment = new PurchaseCloudUsersFragment();
    Bundle args = new Bundle();
    args.putString("seed", seed);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Only the name is stored; onAttach looks the database up again from it.
   */
  public static PurchaseCloudUsersFragment newInstanceForUpgrade(Database database) {
    PurchaseCloudUsersFragment fragment = new PurchaseCloudUsersFragment();
    Bundle args = new Bundle();
    args.putString("dbName", database.name);
    fragment.setArguments(args);
    return fragment;
  }

  private Unbinder unbinder;

  @BindView(R.id.cloud_button_0) ViewGroup cloudButton0;
  @BindView(R.id.cloud_button_0_sub_title) TextView cloudButton0SubTitle;
  @BindView(R.id.cloud_button_1) ViewGroup cloudButton1;
  @BindView(R.id.cloud_button_1_features) TextView cloudButton1Features;
  @BindView(R.id.cloud_button_1_price) TextView cloudButton1Price;
  @BindView(R.id.cloud_button_3) ViewGroup cloudButton3;
  @BindView(R.id.cloud_button_3_features) TextView cloudButton3Features;
  @BindView(R.id.cloud_button_3_price) TextView cloudButton3Price;
  @BindView(R.id.cloud_button_5) ViewGroup cloudButton5;
  @BindView(R.id.cloud_button_5_features) TextView cloudButton5Features;
  @BindView(R.id.cloud_button_5_price) TextView cloudButton5Price;
  @BindView(R.id.users_form_label) TextView usersFormLabel;
  @BindView(R.id.users_form_entry) EditText usersFormEntry;

  /**
   * Non-null means upgrade mode; it decides the label text, whether the free button is shown and
   * which activity method proceed calls.
   */
  private Database database = null;
  private String seed = null;

  // Dati dal WS
  private ProductTemplateDetailsModel product;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    String dbName = getArguments().getString("dbName");
    if (dbName != null) {
      database = DatabaseManager.getDatabase(context, dbName);
    }

    if (database != null) {
      // A local database keeps its seed in the sync settings and a cloud database in cloudSeed;
      // without a database the seed comes from the arguments.
      if (database.local) {
        // NB: Database locale
        seed = database.syncone(requireContext()).getSynconeSettings().optString("SEED");
      } else {
        seed = database.cloudSeed;
      }
    } else {
      seed = getArguments().getString("seed");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_purchase_cloud_users, container, false);
    unbinder = ButterKnife.bind(this, view);

    // INVISIBLE rather than GONE keeps the layout in place until the prices arrive and fillInViews
    // shows the buttons.
    cloudButton0.setVisibility(View.INVISIBLE);
    cloudButton1.setVisibility(View.INVISIBLE);
    cloudButton3.setVisibility(View.INVISIBLE);
    cloudButton5.setVisibility(View.INVISIBLE);

    usersFormLabel.setText(database == null ? R.string.PURCHASE_CLOUD_USERS_ADD : R.string.UPGRADE_CLOUD_USERS_ADD);
    usersFormEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Go action submits like the form button; returning true consumes the
        // event.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          proceed();
          return true;
        }
        return false;
      }
    });

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs on every start, so prices are fetched again each time the screen returns to the
    // foreground.
    requestPrices();
  }

  private void requestPrices() {
    // product_template_details per il seed fornito

    Map<String, String> params = new HashMap<>();
    params.put("seed", seed);
    params.put("currency", PurchaseUtils.getCurrencyCode());

    new MasterWS (requireContext(), true, false, true).addEventListener(new Request.EventListener<JSONObject>() {
      @Override
      public void onSuccess(String id, JSONObject response) {
        // The product object is turned back into text and mapped by Gson onto
        // ProductTemplateDetailsModel by field name.
        product = new Gson().fromJson(String.valueOf(response.optJSONObject("product")),
            ProductTemplateDetailsModel.class);
        fillInViews();
      }

      @Override
      public void onError(String id, String error, String message) {
        PurchaseCloudBaseActivity activity = (PurchaseCloudBaseActivity)getActivity();
        // The fragment may be detached by the time the response arrives; in that case the error is
        // dropped.
        if (activity == null) {
          return;
        }
        // Only a connection error offers a retry, which repeats the whole request; cancel closes
        // the activity.
        if (error.equals("connection_error")) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(R.string.CONNECTION_ERROR);
          builder.setMessage(R.string.CONNECTION_ERROR_TIP);
          builder.setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              requestPrices();
            }
          });
          builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              activity.finish();
            }
          });
          builder.show();
        } else {
          // Other errors are logged with the seed, or "(no seed)" when it is blank, plus the
          // database details, and then end the activity with the message.
          Crashlytics.logException(new Exception("WS error before purchase: " + error + ": " + message + " / " + StringUtils.defaultIfBlank(seed, "(no seed)") + " / " + activity.getDBIdentificationInfo()));
          activity.finishWithError("WS " + error + ": " + message);
        }
      }
    }).request("product_template_details", params);
  }

  private void fillInViews() {
    PurchaseCloudUsersFragment.ProductTemplateDetailsUserPricesModel prices = product.prices_users;

    // The free option appears for a new database or a local one, and is hidden when upgrading a
    // cloud database.
    ViewUtils.setVisibility(cloudButton0, database == null || database.local);
    ViewUtils.setVisibility(cloudButton1, true);
    ViewUtils.setVisibility(cloudButton3, true);
    ViewUtils.setVisibility(cloudButton5, true);

    Double userPrice;

    if (product.zero_expire) {
      cloudButton0SubTitle.setText(R.string.PURCHASE_CLOUD_USERS_PROVA_GRATIS_2);
    } else {
      cloudButton0SubTitle.setText(R.string.PURCHASE_CLOUD_PROVA_GRATIS_NO_EXPIRE_SINGLE_LINE);
    }
    // Feature lines are joined one per line, e.g. ["Sync", "Backup"] becomes "Sync\nBackup".
    cloudButton1Features.setText(StringUtils.join(prices.features_user_1, "\n"));
    cloudButton3Features.setText(StringUtils.join(prices.features_user_3, "\n"));
    cloudButton5Features.setText(StringUtils.join(prices.features_user_5, "\n"));

    // Amounts use the device locale's layout but the currency sent by the service, and an unknown
    // currency code makes Currency.getInstance throw. For example, 4.5 with "EUR" under a US
    // locale formats as "€4.50", followed by the per-user text.
    NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
    formatter.setCurrency(Currency.getInstance(product.price_currency));

    userPrice = prices.user_1;
    cloudButton1Price.setText(formatter.format(userPrice) + " " + getString(R.string.PURCHASE_CLOUD_PRICE_PER_USER));

    userPrice = prices.user_3;
    cloudButton3Price.setText(formatter.format(userPrice) + " " + getString(R.string.PURCHASE_CLOUD_PRICE_PER_USER));

    userPrice = prices.user_5;
    cloudButton5Price.setText(formatter.format(userPrice) + " " + getString(R.string.PURCHASE_CLOUD_PRICE_PER_USER));
  }

  @OnClick(R.id.cloud_button_0)
  void cloudZero() {
    ((PurchaseCloudUsersActivity) requireActivity()).startCreateZero(seed);
  }

  @OnClick(R.id.users_form_button)
  void proceed() {
    // Parses the trimmed entry as a number and narrows it to int.
    int purchaseUsers = (int) SynconeCampo.objToLong(usersFormEntry.getText().toString().trim());

    // Zero or a negative count only shows a validation toast; an entry of "3" goes on with 3
    // users.
    if (purchaseUsers <= 0) {
      ToastQueue.enqueue(getContext(), R.string.FIELD_VALIDATION_ERROR, Toast.LENGTH_SHORT);
    } else {
      // Upgrade mode passes the count to the activity's upgrade page; otherwise the seed and count
      // start a new purchase.
      if (database != null) {
        // upgrade
        ((PurchaseCloudUsersActivity)requireActivity()).startPurchaseUpgradeUsers(purchaseUsers);
      } else {
        // nuovo
        ((PurchaseCloudUsersActivity)requireActivity()).startPurchase(seed, purchaseUsers);
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The unbinder exists only once onCreateView has run.
    if (unbinder != null) {
      unbinder.unbind();
    }
  }

  /**
   * Field names match the JSON keys of the product object.
   */
  public static class ProductTemplateDetailsModel  {
    public String price_currency;
    /**
     * Stays true when the response omits zero_expire, because Gson keeps the initializer when it
     * builds the object through the no-arg constructor.
     */
    public boolean zero_expire = true;
    public ProductTemplateDetailsUserPricesModel prices_users = null;
  }

  /**
   * Holds the features and per-user prices for the 1, 3 and 5 user options shown by fillInViews.
   */
  public static class ProductTemplateDetailsUserPricesModel {
    public String[] features_user_1;
    public String[] features_user_3;
    public String[] features_user_5;
    public Double user_1;
    public Double user_3;
    public Double user_5;
  }

}
