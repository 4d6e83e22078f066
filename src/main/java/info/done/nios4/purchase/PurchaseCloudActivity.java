/*
 * Runs the purchase of a cloud plan for a new database, a renewal or an upgrade. It picks the
 * first fragment from the intent extras, then sends 12-month plans to the website and buys shorter
 * plans through Google Play Billing. The billing path is startPurchase, startBillingClient,
 * onBillingSetupFinished, onSkuDetailsResponse and onPurchasesUpdated. That last step consumes the
 * item and builds the JSON for the master web service, or stores it until after login. Purchase
 * fields survive recreation through the generated Icepick helper. Failures go through
 * finishWithError, which closes the progress UI and hands the collected details to PurchaseUtils.
 */
package info.done.nios4.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.sellavo.utils.ProgressOverlay;

import icepick.Icepick;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.utils.hash.HashUtils;
import info.done.nios4.welcome.CreateDatabaseNameFragment;
import info.done.nios4.welcome.CreateDatabaseTemplateWebFragment;
import info.done.nios4.welcome.WelcomeLoginFragment;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseCloudActivity extends PurchaseCloudBaseActivity
    implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

  /**
   * Month counts offered: startPurchase sends 12 to the website and every other value to in-app
   * billing.
   */
  public static int[] MONTH_CHOICES = { 1, 2, 12 };


  // INTENTS

  public static Intent getIntentForNew(Context context) {
    Intent intent = new Intent(context, PurchaseCloudActivity.class);
    return intent;
  }

  public static Intent getIntentForNew(Context context, String dbSeed) {
    Intent intent = new Intent(context, PurchaseCloudActivity.class);
    intent.putExtra("dbSeed", dbSeed);
    return intent;
  }

  public static Intent getIntentForNew(Context context, String dbSeed, String dbLabel) {
    Intent intent = new Intent(context, PurchaseCloudActivity.class);
    intent.putExtra("dbSeed", dbSeed);
    intent.putExtra("dbLabel", dbLabel);
    return intent;
  }

  /**
   * Only renewal sets the renew flag. Upgrade intents carry just the database name and
   * new-database intents carry no name, so onCreate tells the three apart by whether a database
   * was loaded and by that flag.
   */
  public static Intent getIntentForRenew(Context context, String dbName) {
    Intent intent = new Intent(context, PurchaseCloudActivity.class);
    intent.putExtra("renew", true);
    intent.putExtra("dbName", dbName);
    return intent;
  }

  public static Intent getIntentForUpgrade(Context context, String dbName) {
    Intent intent = new Intent(context, PurchaseCloudActivity.class);
    intent.putExtra("dbName", dbName);
    return intent;
  }


  // FIELDS

  private boolean isRenew = false;

  /**
   * These six fields are saved and restored by the generated Icepick helper. isRenew is not,
   * because onCreate rereads it from the intent each time.
   */
  String purchaseSize = null;      // v
  int purchaseMonths = 1;          // months
  double purchaseAmount = 0;       // in-app price
  String purchaseSku = null;       // google play store product id

  /**
   * Set on the first successful purchase update, so a repeated callback does not consume or submit
   * the purchase twice.
   */
  boolean purchaseCompleted = false;
  String purchaseOrderID = null;


  // GOOGLE PLAY BILLING

  private BillingClient billingClient = null;


  // ACTIVITY LIFECYCLE

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_purchase_cloud);
    // Restores the fields listed in the Icepick helper. The intent extras below are applied
    // afterwards.
    Icepick.restoreInstanceState(this, savedInstanceState);

    // Estrai intent
    String dbName = getIntent().getStringExtra("dbName");
    if (dbName != null)  this.database = DatabaseManager.getDatabase(this, dbName);
    this.isRenew = getIntent().getBooleanExtra("renew", false);
    this.purchaseSeed = getIntent().getStringExtra("dbSeed");
    this.purchaseDatabaseLabel = getIntent().getStringExtra("dbLabel");

    PurchaseUtils.lockActivityRotationPreOreo(this);

    // Fragments are chosen only on first creation; after recreation none is loaded here.
    if (savedInstanceState == null) {
      overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
      // Without a database the flow creates one, skipping the template and name steps that the
      // extras already answer. With a database it renews or upgrades.
      if (database == null) {
        if (purchaseSeed != null && purchaseDatabaseLabel != null) {
          // Nuovo DB con seed e label: salta selezione seed e label, vai a selezione taglia cloud
          loadFragment(
              PurchaseCloudSizesFragment.newInstanceForNew(purchaseSeed),
              true);
        } else if (purchaseSeed != null) {
          // Nuovo DB, ma con seed: vai alla scelta ed inserimento label
          loadFragment(
              CreateDatabaseNameFragment.newInstance(purchaseSeed, true),
              true);
        } else {
          // Nuovo DB: vai alla scelta seed
          loadFragment(
              CreateDatabaseTemplateWebFragment.newInstance(), true);
        }
      } else if (isRenew) {
        loadFragment(
            PurchaseCloudSizesFragment.newInstanceForRenew(database),
            true);
      } else {
        loadFragment(
            PurchaseCloudSizesFragment.newInstanceForUpgrade(database),
            true);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    ((App) getApplication()).analyticsSendScreen("Acquisto cloud");
  }


  @Override
  public void choseLabel(String label) {
    // Once a new database has a name, the flow continues to the size choice for the seed already
    // stored.
    super.choseLabel(label);
    loadFragment(PurchaseCloudSizesFragment.newInstanceForNew(purchaseSeed));
  }


  // PURCHASE

  public void startPurchase(String seed, String size, int months,
                            double amount, String purchaseSuffix) {
    this.purchaseSeed = seed;
    this.purchaseSize = size;
    this.purchaseMonths = months;
    this.purchaseAmount = amount;
    // The SKU encodes the price in hundredths, converted to an int, plus the lowercased suffix.
    // For example, amount 5.0 with suffix "M" gives 500 and "cloud_500_m". It must match a Play
    // Store product id, or onSkuDetailsResponse fails.
    this.purchaseSku = "cloud_" + Double.valueOf(this.purchaseAmount * 100.0).intValue() + "_" + purchaseSuffix.toLowerCase();

    // Twelve-month plans are bought on the website. An existing database gets the renew or upgrade
    // page, and a new one needs both a seed and a size. Any other case ends in finishWithError.
    if (purchaseMonths == 12) {
      if (database != null) {
        if (isRenew) {
          HomeUtils.launchCloudRenewWebPage(this, database);
        } else {
          HomeUtils.launchCloudUpgradeWebPage(this, database, size);
        }
        finish();
      } else if (!isRenew && this.purchaseSeed != null && this.purchaseSize != null) {
        HomeUtils.launchCloudNewWebPage(this, this.purchaseSeed, this.purchaseSize, purchaseDatabaseLabel);
        finish();
      } else {
        finishWithError("Unable to proceed with 12-months purchase on website.");
      }
    } else {
      // Se potrebbe appartenere a chi paga il cloud, e non è ancora in cloud, chiedo accettazione tos
      if (database == null || database.local) {
        // Billing starts from the onAccepted callback.
        showCloudTerms(new CloudTermsListener() {
          @Override
          public void onAccepted() {
            startBillingClient();
          }
        });
      } else {
        startBillingClient();
      }
    }
  }


  public void startPurchaseUpgradeCloudNonZero(String size) {
    // Valid only for an existing database, because the upgrade page is built from it.
    if (database == null)  throw new RuntimeException();
    HomeUtils.launchCloudUpgradeWebPage(this, database, size);
    finish();
  }


  // GPB: START

  private void startBillingClient() {
    // Any previous client is disconnected first, so only one connection reports to this activity's
    // listeners.
    if (billingClient != null)  billingClient.endConnection();

    // The overlay stays up until onPurchasesUpdated succeeds, finishWithError dismisses it, or the
    // activity finishes.
    progress = ProgressOverlay.show(this);

    // Lancia acquisto su play store, ma prima ottieni dettagli SKU
    billingClient = BillingClient.newBuilder(this).setListener(this).build();
    // The setup result arrives in onBillingSetupFinished, and purchase results go to
    // onPurchasesUpdated.
    billingClient.startConnection(this);
  }

  @Override
  public void onBillingSetupFinished(int responseCode) {
    // Queries details for the single in-app SKU built in startPurchase. forceConsume also
    // re-enters here to restart the purchase after clearing an unconsumed one.
    if (responseCode == BillingClient.BillingResponse.OK) {
      List<String> skuList = Collections.singletonList(purchaseSku);
      SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
      billingClient.querySkuDetailsAsync(skuDetailsParams, this);
    } else {
      finishWithError("GPB response: " + responseCode);
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    // A dropped connection ends the purchase instead of reconnecting.
    finishWithError(getString(R.string.ERR_CONNECTION_LOST));
  }

  @Override
  public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
    // Only the first returned detail is used, because the query asked for one SKU.
    if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
      // Lancia billing flow
      SkuDetails skuDetails = skuDetailsList.get(0);

      // Se loggato, usa account id come hash md5 del token (senza sale)
      User masterUser = UserLoginManager.getUser(this);
      // Stays null when nobody is logged in, so null is passed as the account id.
      String accId = null;
      if (masterUser != null) {
        accId = HashUtils.md5(masterUser.token);
      }

      BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
          .setSku(skuDetails.getSku()).setType(skuDetails.getType())
          .setAccountId(accId)
          .build();
      billingClient.launchBillingFlow(this, billingFlowParams);
    } else {
      // Send exception to Crashlytics
      RuntimeException e = new IllegalArgumentException(
          "Missing SKU in Play Store: " + StringUtils.defaultIfBlank(purchaseSku, "(blank)") + " (response code: " + responseCode + ")");
      // The missing SKU is reported with its id and response code before the activity fails.
      Crashlytics.logException(e);

      finishWithError("Empty SKU list, GBP response code: " + responseCode);
    }
  }

  @Override
  public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    // A success with a null or empty list falls through to the last branch and fails with the
    // response code.
    if (responseCode == BillingClient.BillingResponse.OK && purchases != null && purchases.size() > 0) {
      dismissProgress();

      // Controlla che acquisto non sia duplicato
      if (purchaseCompleted)  return;
      purchaseCompleted = true;

      // Consuma acquisto inapp
      final Purchase purchase = purchases.get(0);
      // Consuming the in-app item is what allows the same SKU to be bought again later.
      billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(int responseCode, String purchaseToken) {
        }
      });

      // Prepara JSON per il server
      try {

        JSONObject root = new JSONObject();
        // putOpt omits the key when the value is null.
        root.putOpt("seed", purchaseSeed);

        JSONObject options = new JSONObject();
        // For example, size "M" gives "cloud_m". Renewals add only db. Upgrades add db, dblabel
        // and the current plan ("gratis" for a local database, else "cloud_" plus its size). New
        // databases add dblabel when it is not blank.
        options.put("v", "cloud_" + purchaseSize.toLowerCase());
        if (database == null) {
          if (StringUtils.isNotBlank(purchaseDatabaseLabel)) {
            options.put("dblabel", purchaseDatabaseLabel);
          }
        } else {
          if (isRenew) {
            // Rinnovo cloud
            options.put("db", database.name);
          } else {
            // Upgrade cloud
            options.put("upgrade", database.local ? "gratis" : "cloud_" + database.cloudSize.toLowerCase());
            options.put("db", database.name);
            options.put("dblabel", database.label);
          }
        }
        options.put("months", purchaseMonths);
        root.put("options", options);

        JSONObject purchaseData = new JSONObject();
        purchaseData.putOpt("order_id", purchase.getOrderId());
        purchaseData.putOpt("package_name", purchase.getPackageName());
        purchaseData.putOpt("purchase_token", purchase.getPurchaseToken());
        purchaseData.putOpt("purchase_time", purchase.getPurchaseTime());
        purchaseData.putOpt("signature", purchase.getSignature());
        purchaseData.putOpt("sku", purchase.getSku());
        root.put("purchase", purchaseData);

        // Kept so that finishWithError reports this order id from here on.
        purchaseOrderID = purchase.getOrderId();

        // Invia JSON al server
        if (UserLoginManager.isLogged(this)) {
          // When logged out, the request is stored in the base class fields and a login fragment
          // is shown instead of sending now.
          sendPurchaseToMasterWS("purchase_inapp_cloud", root, false);
        } else {
          suspendedMasterWSRequestAction = "purchase_inapp_cloud";
          suspendedMasterWSRequestBody = root.toString();
          loadFragment(WelcomeLoginFragment.newInstance());
        }

      } catch (JSONException e) {
        // A JSON error ends the activity with its message, even though the purchase has already
        // been consumed.
        finishWithError(e.getMessage());
      }

    } else if (responseCode == 7 && !triedForceConsume) {
      // Errore "7": l'acquisto di questa SKU risulta già eseguito perché non è stato consumato.
      // Tenta una volta di consumarlo forzatamente
      this.triedForceConsume = true;
      // Looks for the earlier purchase of the same SKU and, if found, consumes it and reruns the
      // SKU query.
      startForceConsume();

    } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
      finish();

    } else {
      finishWithError("GPB response: " + responseCode);
    }
  }

  /**
   * Not saved by Icepick, so the single force-consume attempt is allowed again after recreation.
   */
  private boolean triedForceConsume = false;


  public void startForceConsume() {
    // Checks the locally cached unconsumed purchases synchronously first, then falls back to the
    // asynchronous history query.
    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
    Purchase purchaseForConsume = searchPurchasesListForConsume(result.getResponseCode(), result.getPurchasesList());
    if (purchaseForConsume != null) {
      // se l'acquisto è presente nella lista di acquisti non consumati lo consumo
      forceConsume(purchaseForConsume);

    } else {
      // altrimenti lo cerco nello storico acquisti
      billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
          Purchase purchaseForConsume = searchPurchasesListForConsume(responseCode, purchasesList);
          if (purchaseForConsume != null) {
            // se l'acquisto è presente nello storico acquisti lo consumo
            forceConsume(purchaseForConsume);

          } else {
            // l'acquisto non è stato trovato in nessuna lista
            finishWithError("GPB response: 7 (but can't find original purchase)");
          }
        }
      });
    }
  }


  private void forceConsume(Purchase purchase) {
    // Whatever the consume result, the SKU query is rerun as if setup had just succeeded, which
    // relaunches the billing flow.
    billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(int responseCode, String purchaseToken) {
        // processa l'acquisto di nuovo
        onBillingSetupFinished(BillingClient.BillingResponse.OK);
      }
    });
  }

  /**
   * Returns the first purchase whose SKU equals purchaseSku ignoring case, or null for a non-OK
   * response or no match.
   */
  public Purchase searchPurchasesListForConsume (int responseCode, List<Purchase> list) {
    if (responseCode == BillingClient.BillingResponse.OK) {
      for (Purchase purchase : list) {
        if (StringUtils.equalsIgnoreCase(purchase.getSku(), purchaseSku)) {
          return purchase;
        }
      }
    }
    return null;
  }



  // FAILURE

  @Override
  public void finishWithError(String errorMessage) {
    // Both progress UIs are closed first. PurchaseUtils then receives whatever purchase details
    // are set so far, nulls included.
    dismissProgress();
    dismissProgressDialog();
    PurchaseUtils.finishWithError(this, purchaseOrderID, purchaseSku, purchaseSeed, purchaseSize, purchaseMonths, errorMessage);
  }


  // ICEPICK

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the Icepick fields after the base state.
    Icepick.saveInstanceState(this, outState);
  }



  // ACTIVITY LIFECYCLE

  @Override
  protected void onDestroy() {
    // Disconnect Billing Client
    if (billingClient != null)  billingClient.endConnection();

    // The billing connection is ended before teardown, so the client's service connection does not
    // outlive the activity.
    super.onDestroy();
  }
}
