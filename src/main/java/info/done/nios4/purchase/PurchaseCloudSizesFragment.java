/*
 * Loads cloud product prices from the master web service and lets the user pick a cloud plan for a
 * new, local or cloud database, or renew the current one. The factory methods store arguments.
 * onAttach turns them into the database, seed and renew flag. onStart calls requestPrices, whose
 * success handler either fills in the size buttons through fillInViews or, in renew mode, opens
 * showMonthsDialog directly. The parsed product and the per-size amount fields are shared state:
 * they are written when a response arrives and read later by onClick and the months dialog. The
 * buttons stay invisible until fillInViews runs.
 */
package info.done.nios4.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.sellavo.utils.Request;
import com.squareup.picasso.Picasso;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.utils.ui.ViewUtils;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Handles its own button clicks in onClick. It works in one of three modes, chosen by the
 * arguments: new (seed only), upgrade (dbName) or renew (dbName plus the renew flag).
 */
public class PurchaseCloudSizesFragment extends Fragment implements View.OnClickListener {

    @BindView(R.id.upgrade_box) View upgradeBox;
    @BindView(R.id.upgrade_box_image) View upgradeBoxImage;
    @BindView(R.id.upgrade_box_background) ImageView upgradeBoxBackground;
    @BindView(R.id.upgrade_box_text) TextView upgradeBoxText;
    @BindView(R.id.upgrade_box_link) View upgradeBoxLink;

    @BindView(R.id.cloud_button_0) ViewGroup cloudButton0;
    @BindView(R.id.cloud_button_0_or) View cloudButton0Or;
    /**
     * Found by hand rather than bound, because a layout has only one of two text ids; the flag
     * below records which one was found, so fillInViews can pick the matching string resource.
     */
    private TextView cloudButton0Text;
    private boolean cloudButton0TextSingleLine = false;
    @BindView(R.id.cloud_button_s) ViewGroup cloudButtonS;
    @BindView(R.id.cloud_button_m) ViewGroup cloudButtonM;
    @BindView(R.id.cloud_button_l) ViewGroup cloudButtonL;
    @BindView(R.id.cloud_button_s_title) TextView cloudButtonSTitle;
    @BindView(R.id.cloud_button_m_title) TextView cloudButtonMTitle;
    @BindView(R.id.cloud_button_l_title) TextView cloudButtonLTitle;
    @BindView(R.id.cloud_button_s_features) TextView cloudButtonSFeatures;
    @BindView(R.id.cloud_button_m_features) TextView cloudButtonMFeatures;
    @BindView(R.id.cloud_button_l_features) TextView cloudButtonLFeatures;
    @BindView(R.id.cloud_button_s_price) TextView cloudButtonSPrice;
    @BindView(R.id.cloud_button_m_price) TextView cloudButtonMPrice;
    @BindView(R.id.cloud_button_l_price) TextView cloudButtonLPrice;

    /**
     * Null until the first successful price response; fillInViews and showMonthsDialog dereference
     * it, so they must run only after onSuccess has set it.
     */
    private ProductTemplateDetailsModel product;

    private Unbinder unbinder;

    /**
     * New-system mode: only a seed is passed, so database stays null and every size plus the free
     * option is offered.
     */
    public static PurchaseCloudSizesFragment newInstanceForNew(String seed) {
        PurchaseCloudSizesFragment fragment = new PurchaseCloudSizesFragment();

        Bundle arguments = new Bundle();
        arguments.putString("seed", seed);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Renew mode: onAttach throws if the named database cannot be resolved, and onCreateView
     * builds no view, so the months dialog is the only UI.
     */
    public static PurchaseCloudSizesFragment newInstanceForRenew(Database database) {
        PurchaseCloudSizesFragment fragment = new PurchaseCloudSizesFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("renew", true);
        arguments.putString("dbName", database.name);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Upgrade mode: same dbName argument as renew but without the flag, so the full size chooser
     * is shown.
     */
    public static PurchaseCloudSizesFragment newInstanceForUpgrade(Database database) {
        PurchaseCloudSizesFragment fragment = new PurchaseCloudSizesFragment();

        Bundle arguments = new Bundle();
        arguments.putString("dbName", database.name);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The next three fields are filled in onAttach from the arguments and read by every later
     * step.
     */
    private Database database = null;
    private String seed = null;
    private boolean isRenew = false;



    public PurchaseCloudSizesFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getArguments is dereferenced directly, so the fragment must be built through one of the
        // factory methods rather than the empty constructor.
        String dbName = getArguments().getString("dbName");
        if(dbName != null) {
            this.database = DatabaseManager.getDatabase(context, dbName);
        }

        // Seed source depends on the database: a local one reads SEED from its sync settings, a
        // cloud one uses its cloudSeed, and with no database the seed argument is used.
        if(this.database != null) {
            if(this.database.local) {
                seed = this.database.syncone(requireContext()).getSynconeSettings().optString("SEED");
            } else {
                seed = this.database.cloudSeed;
            }
        } else {
            seed = getArguments().getString("seed");
        }

        // Renew needs the current database and its cloud size to price the renewal, so a missing
        // database is rejected here rather than failing later in onSuccess.
        isRenew = getArguments().getBoolean("renew", false);
        if(isRenew) {
            if(database == null) {
                throw new RuntimeException();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning no view means getView() stays null, which showMonthsDialog uses to detect
        // renew mode; unbinder also stays null, which is why onDestroyView checks it.
        if(isRenew) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_purchase_cloud_sizes, container, false);
        unbinder = ButterKnife.bind(this, view);

        cloudButton0Text = view.findViewById(R.id.prova_gratis_text);
        if(cloudButton0Text == null) {
            cloudButton0Text = view.findViewById(R.id.prova_gratis_text_single_line);
            cloudButton0TextSingleLine = true;
        }

        // Upgrade box: a local database shows the image and upgrade text, plus the info link
        // unless the build is white label; a cloud database hides the box; new mode shows bold
        // text with no image or link.
        if(database != null) {
            if(database.local) {
                ViewUtils.setVisibility(upgradeBox, true);
                ViewUtils.setVisibility(upgradeBoxImage, true);

                final boolean hasCloudInfoUrl = !getResources().getBoolean(R.bool.config_white_label);
                ViewUtils.setVisibility(upgradeBoxLink, hasCloudInfoUrl);

                upgradeBoxText.setText(R.string.PURCHASE_UPGRADE_TEXT);
            } else {
                ViewUtils.setVisibility(upgradeBox, false);
            }
        } else {
            ViewUtils.setVisibility(upgradeBox, true);
            ViewUtils.setVisibility(upgradeBoxImage, false);
            ViewUtils.setVisibility(upgradeBoxLink, false);

            upgradeBoxText.setText(R.string.NEW_CLOUD_SISTEMA);
            upgradeBoxText.setTypeface(null, Typeface.BOLD);
        }

        Picasso.with(inflater.getContext())
                .load(R.drawable.sfondo_astronauta)
                .fit().centerCrop()
                .into(upgradeBoxBackground);

        // Hidden views keep their space while waiting for product data
        cloudButton0.setVisibility(View.INVISIBLE);
        cloudButton0Or.setVisibility(View.INVISIBLE);
        cloudButtonS.setVisibility(View.INVISIBLE);
        cloudButtonM.setVisibility(View.INVISIBLE);
        cloudButtonL.setVisibility(View.INVISIBLE);

        // All four size buttons share one listener, the fragment itself, and onClick tells them
        // apart by reference.
        cloudButton0.setOnClickListener(this);
        cloudButtonS.setOnClickListener(this);
        cloudButtonM.setOnClickListener(this);
        cloudButtonL.setOnClickListener(this);

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so prices are fetched again each time the fragment becomes visible,
        // for example when returning from another activity.
        requestPrices();
    }


    private void requestPrices() {
        // The request carries the seed and the device currency code; the database name is added
        // only when renewing a cloud database.
        Map<String, String> requestData = new HashMap<>();
        requestData.put("seed", seed);
        requestData.put("currency", PurchaseUtils.getCurrencyCode());

        if(isRenew && database != null && !database.local) {
            requestData.put("db", database.name);
        }

        Request.EventListener<JSONObject> l = new Request.EventListener<JSONObject>() {
            @Override
            public void onSuccess(String id, JSONObject data) {
                product = new Gson().fromJson(String.valueOf(data.optJSONObject("product")), ProductTemplateDetailsModel.class);
                if(isRenew) {
                    double rsAmount, rsAmountInDefaultCurrency;

                    // Renew pricing prefers the discount price over the list price for the
                    // database's current size. For example, with discount_cloud_m 8.0 and cloud_m
                    // 10.0, a size "m" database renews at 8.0 a month. If both are null, unboxing
                    // the cast throws.
                    ProductTemplateDetailsCloudPricesModel c = product.prices_cloud;
                    if(StringUtils.equalsIgnoreCase(database.cloudSize, "s")) {
                        rsAmount = (Double)ObjectUtils.firstNonNull(c.discount_cloud_s, c.cloud_s);
                        rsAmountInDefaultCurrency = (Double)ObjectUtils.firstNonNull(c.discount_cloud_s_default, c.cloud_s_default);
                    } else if(StringUtils.equalsIgnoreCase(database.cloudSize, "m")) {
                        rsAmount = (Double)ObjectUtils.firstNonNull(c.discount_cloud_m, c.cloud_m);
                        rsAmountInDefaultCurrency = (Double)ObjectUtils.firstNonNull(c.discount_cloud_m_default, c.cloud_m_default);
                    } else if(StringUtils.equalsIgnoreCase(database.cloudSize, "l")) {
                        rsAmount = (Double)ObjectUtils.firstNonNull(c.discount_cloud_l, c.cloud_l);
                        rsAmountInDefaultCurrency = (Double)ObjectUtils.firstNonNull(c.discount_cloud_l_default, c.cloud_l_default);
                    } else {
                        // Any size other than s, m or l, including "0", has no renewal price and
                        // aborts here.
                        throw new RuntimeException("Cannot get price for size \""+database.cloudSize+"\" to renew database \""+database.name+"\"");
                    }

                    showMonthsDialog(database.cloudSize, rsAmount, rsAmountInDefaultCurrency);
                } else {
                    fillInViews();
                }
            }

            @Override
            public void onError(String id, String errorCode, String errorString) {
                // The response can arrive after the fragment has left its activity, in which case
                // there is nothing to show the error on.
                PurchaseCloudBaseActivity activity = (PurchaseCloudBaseActivity)getActivity();
                if(activity == null) {
                    // Too bad
                    return;
                }

                // A connection error offers a retry, which repeats the whole request, or a cancel
                // that closes the purchase activity. Any other error is logged with the seed (or
                // "(no seed)") and the database info, then ends the activity with an error.
                if(errorCode.equals("connection_error")) {
                    AlertDialog.Builder d = new AlertDialog.Builder(activity);
                    d.setTitle(R.string.CONNECTION_ERROR);
                    d.setMessage(R.string.CONNECTION_ERROR_TIP);
                    d.setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPrices();
                        }
                    });
                    d.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    });
                    d.show();
                } else {
                    Crashlytics.logException(new Exception("WS error before purchase: " + errorCode + ": " + errorString + " / " + ((String) StringUtils.defaultIfBlank(seed, "(no seed)")) + " / " + activity.getDBIdentificationInfo()));

                    activity.finishWithError("WS "+errorCode+": "+errorString);
                }
            }
        };
        new MasterWS(requireContext(), true, false, true).addEventListener(l).request("product_template_details", requestData);
    }


    @OnClick(R.id.upgrade_box_link)
    void upgradeBoxLink() {
        // This link is visible only for local databases in non white-label builds, the only case
        // where onCreateView shows it.
        Uri.Builder urlBuilder = Uri.parse(getString(R.string.config_cloud_info_url)).buildUpon();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlBuilder.build());
        startActivity(browserIntent);
    }


    /**
     * Monthly amounts written by fillInViews and read by onClick. The upgrade path sets only the
     * target sizes and none of the default-currency values, so the others keep their previous
     * values (0 at first).
     */
    private double amountS, amountSInDefaultCurrency, amountM, amountMInDefaultCurrency, amountL, amountLInDefaultCurrency;

    private void fillInViews() {
        if(!isAdded() || !isVisible()) {
            // The views may already be gone when the response arrives
            return;
        }

        // Show / hide options
        ViewUtils.setVisibility(cloudButton0, database == null || database.local);
        // Only sizes larger than the current cloud size are offered. For example, a cloud database
        // of size "s" hides the free option and S and shows M and L; size "0" shows S, M and L.
        // New and local databases see every option, and the "or" separator follows the free
        // button's visibility.
        ViewUtils.setVisibility(cloudButton0Or, cloudButton0.getVisibility() == View.VISIBLE);
        ViewUtils.setVisibility(cloudButtonS, database == null || database.local || StringUtils.equalsAnyIgnoreCase(database.cloudSize, "0"));
        ViewUtils.setVisibility(cloudButtonM, database == null || database.local || StringUtils.equalsAnyIgnoreCase(database.cloudSize, "0", "s"));
        ViewUtils.setVisibility(cloudButtonL, database == null || database.local || StringUtils.equalsAnyIgnoreCase(database.cloudSize, "0", "s", "m"));

        ProductTemplateDetailsCloudPricesModel c = product.prices_cloud;

        // Free trial text
        if(product.zero_expire) {
            cloudButton0Text.setText(cloudButton0TextSingleLine ?
                    R.string.PURCHASE_CLOUD_PROVA_GRATIS_SINGLE_LINE :
                    R.string.PURCHASE_CLOUD_PROVA_GRATIS);
        } else {
            cloudButton0Text.setText(cloudButton0TextSingleLine ?
                    R.string.PURCHASE_CLOUD_PROVA_GRATIS_NO_EXPIRE_SINGLE_LINE :
                    R.string.PURCHASE_CLOUD_PROVA_GRATIS_NO_EXPIRE);
        }

        // Feature lists
        cloudButtonSTitle.setText(getString(R.string.PURCHASE_CLOUD_SIZE, "S"));
        cloudButtonMTitle.setText(getString(R.string.PURCHASE_CLOUD_SIZE, "M"));
        cloudButtonLTitle.setText(getString(R.string.PURCHASE_CLOUD_SIZE, "L"));
        // Feature lists come as arrays and are shown one feature per line.
        cloudButtonSFeatures.setText(StringUtils.join(c.features_cloud_s, "\n"));
        cloudButtonMFeatures.setText(StringUtils.join(c.features_cloud_m, "\n"));
        cloudButtonLFeatures.setText(StringUtils.join(c.features_cloud_l, "\n"));

        // Prices
        if(database != null && !database.local && !database.cloudSize.equals("0")) {
            if(database.cloudSize.equalsIgnoreCase("s")) {
                amountM = (Double)ObjectUtils.firstNonNull(c.upg_cloud_s_cloud_m, c.cloud_m);
                amountL = (Double)ObjectUtils.firstNonNull(c.upg_cloud_s_cloud_l, c.cloud_l);
            } else if(database.cloudSize.equalsIgnoreCase("m")) {
                amountL = (Double)ObjectUtils.firstNonNull(c.upg_cloud_m_cloud_l, c.cloud_l);
            }
        } else {
            amountS = (Double)ObjectUtils.firstNonNull(c.discount_cloud_s,          c.cloud_s);
            amountSInDefaultCurrency = (Double)ObjectUtils.firstNonNull(c.discount_cloud_s_default, c.cloud_s_default);
            amountM = (Double)ObjectUtils.firstNonNull(c.discount_cloud_m,          c.cloud_m);
            amountMInDefaultCurrency = (Double)ObjectUtils.firstNonNull(c.discount_cloud_m_default, c.cloud_m_default);
            amountL = (Double)ObjectUtils.firstNonNull(c.discount_cloud_l,          c.cloud_l);
            amountLInDefaultCurrency = (Double)ObjectUtils.firstNonNull(c.discount_cloud_l_default, c.cloud_l_default);
        }

        // Amounts are formatted with the device locale's layout but the product's currency. For
        // example, 9.5 with price_currency "EUR" on a US-locale device shows €9.50.
        NumberFormat priceFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        priceFormatter.setCurrency(Currency.getInstance(product.price_currency));
        cloudButtonSPrice.setText(priceFormatter.format(amountS));
        cloudButtonMPrice.setText(priceFormatter.format(amountM));
        cloudButtonLPrice.setText(priceFormatter.format(amountL));
    }


    @Override
    public void onClick(View v) {
        PurchaseCloudActivity activity = (PurchaseCloudActivity)requireActivity();

        // The free button starts a zero plan. New, local and size-"0" databases choose a number of
        // months first. Larger cloud databases go straight to an upgrade purchase with just the
        // target size letter.
        if(v == cloudButton0) {
            activity.startCreateZero(seed);
        } else if(database == null || database.local || database.cloudSize.equals("0")) {
            if(v == cloudButtonS) {
                showMonthsDialog("s", amountS, amountSInDefaultCurrency);
            } else if(v == cloudButtonM) {
                showMonthsDialog("m", amountM, amountMInDefaultCurrency);
            } else if(v == cloudButtonL) {
                showMonthsDialog("l", amountL, amountLInDefaultCurrency);
            }
        } else {
            if(v == cloudButtonS) {
                activity.startPurchaseUpgradeCloudNonZero("s");
            } else if(v == cloudButtonM) {
                activity.startPurchaseUpgradeCloudNonZero("m");
            } else if(v == cloudButtonL) {
                activity.startPurchaseUpgradeCloudNonZero("l");
            }
        }
    }


    /**
     * Builds a dialog with one row per month choice, each showing monthlyAmount times the months
     * in the product currency. A tap starts the purchase with the default-currency total. For
     * example, with monthlyAmount 5.0 and monthlyAmountInDefaultCurrency 4.0, the 6-month row
     * shows 30.00 and passes 24.0 with price_currency_default.
     */
    private void showMonthsDialog(final String size, final double monthlyAmount, final double monthlyAmountInDefaultCurrency) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final View monthsView = LayoutInflater.from(requireContext()).inflate(R.layout.include_purchase_month_choices_container, null);
        builder.setView(monthsView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        if(getView() == null) {
            // Without a view (renew mode) closing the dialog closes the activity
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requireActivity().finish();
                }
            });
        }

        View.OnClickListener monthClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the month count stored on the row in the loop below.
                int months = (Integer)view.getTag();

                PurchaseCloudActivity activity = (PurchaseCloudActivity)requireActivity();

                activity.startPurchase(seed, size, months, monthlyAmountInDefaultCurrency * months, product.price_currency_default);
                // The dismiss listener is cleared first so that, in renew mode, dismissing after a
                // choice does not also finish the activity while the purchase is starting.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        };

        LinearLayout months = monthsView.findViewById(R.id.months);
        NumberFormat priceFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        priceFormatter.setCurrency(Currency.getInstance(product.price_currency));
        // Clears whatever the container layout inflated before the choice rows are added.
        months.removeAllViews();
        for(int m : PurchaseCloudActivity.MONTH_CHOICES) {
            // The 12-month choice is not offered for local databases.
            if(m == 12 && database != null && database.local) {
                continue;
            }

            View month = LayoutInflater.from(requireContext()).inflate(R.layout.item_purchase_month_choice, months, false);
            TextView monthLabel = month.findViewById(R.id.label);
            // The month count serves both as the plural quantity and as the format argument.
            monthLabel.setText(getResources().getQuantityString(R.plurals.PURCHASE_CLOUD_MONTHS_d, m, m));
            TextView monthPrice = month.findViewById(R.id.price);
            monthPrice.setText(priceFormatter.format(monthlyAmount * (double)m));
            month.setTag(m);
            month.setOnClickListener(monthClickListener);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            months.addView(month, new LinearLayout.LayoutParams(-1, -2));
        }

        dialog.show();
    }


    /**
     * In renew mode no views were bound, so there is nothing to unbind.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(unbinder != null) {
            unbinder.unbind();
        }
    }


    /**
     * Gson target for the "product" object of the response; field names match the JSON keys.
     */
    public static class ProductTemplateDetailsModel {
        public boolean zero_expire = true;

        public String price_currency, price_currency_default;

        public ProductTemplateDetailsCloudPricesModel prices_cloud;
    }

    /**
     * Prices per size: list, upgrade and discount prices, each paired with a _default value in
     * price_currency_default. They are boxed Doubles so that absent keys stay null, which lets
     * firstNonNull fall back from discount or upgrade prices to the list price.
     */
    public static class ProductTemplateDetailsCloudPricesModel {
        public String[] features_cloud_s;
        public String[] features_cloud_m;
        public String[] features_cloud_l;

        public Double cloud_s;
        public Double cloud_s_default;
        public Double cloud_m;
        public Double cloud_m_default;
        public Double cloud_l;
        public Double cloud_l_default;

        public Double upg_cloud_s_cloud_m;
        public Double upg_cloud_s_cloud_m_default;
        public Double upg_cloud_s_cloud_l;
        public Double upg_cloud_s_cloud_l_default;
        public Double upg_cloud_m_cloud_l;
        public Double upg_cloud_m_cloud_l_default;

        public Double discount_cloud_s;
        public Double discount_cloud_s_default;
        public Double discount_cloud_m;
        public Double discount_cloud_m_default;
        public Double discount_cloud_l;
        public Double discount_cloud_l_default;
    }
}
