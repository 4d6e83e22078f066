/*
 * Drives the purchase of cloud users, either for a new database or as an upgrade of an existing
 * one. onCreate reads the extras set by the intent factories and, on first creation only, picks
 * the starting fragment. The following steps lead to startPurchase or startPurchaseUpgradeUsers,
 * which open a web page and close the activity. purchaseUsers survives recreation through the
 * Icepick save and restore calls.
 */
package info.done.nios4.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.welcome.CreateDatabaseNameFragment;
import info.done.nios4.welcome.CreateDatabaseTemplateWebFragment;

import java.util.HashMap;

/**
 * Activity per l'acquisto cloud utenti
 */
public class PurchaseCloudUsersActivity extends PurchaseCloudBaseActivity {

  @State
  int purchaseUsers = 1;

  public static Intent getIntentForNew(Context context) {
    return new Intent(context, PurchaseCloudUsersActivity.class);
  }

  public static Intent getIntentForNew(Context context, String purchaseSeed) {
    Intent intent = new Intent(context, PurchaseCloudUsersActivity.class);
    intent.putExtra("dbSeed", purchaseSeed);
    return intent;
  }

  public static Intent getIntentForNew(Context context, String purchaseSeed, String purchaseDatabaseLabel) {
    Intent intent = new Intent(context, PurchaseCloudUsersActivity.class);
    intent.putExtra("dbSeed", purchaseSeed);
    intent.putExtra("dbLabel", purchaseDatabaseLabel);
    return intent;
  }

  /**
   * When the named database is found, onCreate skips straight to the upgrade flow and ignores any
   * seed.
   */
  public static Intent getIntentForUpgrade(Context context, String dbName) {
    Intent intent = new Intent(context, PurchaseCloudUsersActivity.class);
    intent.putExtra("dbName", dbName);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_purchase_cloud_users);
    // Restores purchaseUsers after the layout is set; with a null bundle nothing changes.
    Icepick.restoreInstanceState(this, savedInstanceState);

    String dbName = getIntent().getStringExtra("dbName");
    if (dbName != null) {
      database = DatabaseManager.getDatabase(this, dbName);
    }

    purchaseSeed = getIntent().getStringExtra("dbSeed");
    purchaseDatabaseLabel = getIntent().getStringExtra("dbLabel");

    // Fragments are added only on first creation; on recreation the fragment manager brings back
    // the ones already shown.
    if (savedInstanceState == null) {
      overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
      // Branch order: an existing database wins; otherwise seed plus label goes straight to the
      // user count, a seed alone asks for a label first, and with neither the flow starts from
      // template choice.
      if (database != null) {
        // Upgrade database
        loadFragment(PurchaseCloudUsersFragment.newInstanceForUpgrade(database), true);
      } else if (purchaseSeed != null && purchaseDatabaseLabel != null) {
        // Nuovo database
        loadFragment(PurchaseCloudUsersFragment.newInstanceForNew(purchaseSeed), true);
      } else if (purchaseSeed != null) {
        // Scelta label
        loadFragment(CreateDatabaseNameFragment.newInstance(purchaseSeed, true), true);
      } else {
        // Scelta template
        loadFragment(CreateDatabaseTemplateWebFragment.newInstance(), true);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    ((App) getApplication()).analyticsSendScreen("Acquisto cloud utenti");
  }

  @Override
  public void choseLabel(String label) {
    super.choseLabel(label);
    // Once a label is chosen, the flow moves on to the user-count step for the same seed.
    loadFragment(PurchaseCloudUsersFragment.newInstanceForNew(purchaseSeed));
  }

  /**
   * Redirige all'acquisto degli utenti
   */
  public void startPurchase(String purchaseSeed, int purchaseUsers) {
    this.purchaseSeed = purchaseSeed;
    this.purchaseUsers = purchaseUsers;

    User user = UserLoginManager.getUser(this);
    // The redirect URL carries the seed, the user count and the login token, which is empty when
    // nobody is logged in; a count of 0 or less is sent as 1, e.g. -2 becomes "1".
    startActivity(new Intent(Intent.ACTION_VIEW, PurchaseUtils.buildProductRedirectUrl(this, new HashMap<String, String>() {{
      put("seed", purchaseSeed);
      put("cloud", "1");
      put("new_cloud", "cloud_users");
      put("users", String.valueOf(Math.max(1, purchaseUsers)));
      put("dblabel", purchaseDatabaseLabel);
      put("token", (user != null) ? user.token : "");
      put("currency", PurchaseUtils.getCurrencyCode());
    }})));
    finish();
  }

  /**
   * Redirige all'acquisto degli upgrade users
   */
  public void startPurchaseUpgradeUsers(int purchaseUsers) {
    // Tutto viene fatto sulla pagina web
    if (database == null) {
      // Only the upgrade path calls this, and it needs the database resolved from the dbName
      // extra.
      throw new RuntimeException();
    }
    HomeUtils.launchCloudUpgradeUsersWebPage(this, database, purchaseUsers);
    finish();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Icepick.saveInstanceState(this, outState);
  }

}
