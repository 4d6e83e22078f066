/*
 * Collects helpers for the home screen that read the current Syncone database and the logged-in
 * user. One group queries so_forms and so_tables rows and filters them by the user's permission
 * bits and the device type, giving the forms the user can open and the help URL of each table.
 * Another reads database settings for the accent color and decides whether the sync and reminder
 * icons show. The launch methods build a redirect URL from a parameter map through PurchaseUtils
 * and open it with ACTION_VIEW. launchCloudQuotaInfo fetches the cloud quota over the network and
 * shows it in a dialog or an error alert.
 */
package info.done.nios4.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sellavo.utils.ProgressOverlay;
import com.sellavo.utils.Request;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Utilità per la schermata principale.
 */
public final class HomeUtils {

    /**
     * Returns the forms the current user may see, or an empty list when syncone is null. The query
     * keeps rows with eli equal to 0 whose displayable mask shares a bit with the user's
     * categories and whose clienttype matches this device. For example, categories 2 and
     * displayable 6 give 6 & 2 = 2, so the form passes.
     */
    @NonNull
    public static List<ContentValues> getModuliVisualizzabili(@Nullable Syncone syncone) {
        List<ContentValues> fogli = new ArrayList<>();

        if (syncone != null) {
            boolean openedDb = syncone.openDatabase();
            Long gruppoUtente = syncone.getUserInfo().getAsLong("categories");

            List<ContentValues> moduli = syncone.modelForTable(
                    "so_forms",
                    null,
                    "ind",
                    true,
                    String.format(Locale.US,
                                  "eli = 0 AND (displayable & %d != 0) AND (" + getModuloClientTypePredicate(syncone.getContext()) + ")",
                                  gruppoUtente),
                    null
            );

            // Table-backed form types pass only when their so_tables row is found and that row's
            // displayable value allows the user. Every other form type is kept as the query
            // already filtered it.
            for (ContentValues modulo : moduli) {
                int moduloFormType = modulo.getAsInteger("formtype");
                switch (moduloFormType) {
                    case ModuloFragment.TIPO_ANAGRAFICA:
                    case ModuloFragment.TIPO_AGENDA:
                    case ModuloFragment.TIPO_DOCUMENTO:
                    case ModuloFragment.TIPO_MAPPA:
                    case ModuloFragment.TIPO_TABELLA:
                        // Controlla se la tabella associata permette la visualizzazione
                        ContentValues tabella = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename LIKE ?", new String[]{modulo.getAsString("tablename")}));
                        if (tabella != null && syncone.isUserAllowed(tabella.getAsLong("displayable"))) {
                            fogli.add(modulo);
                        }
                        break;
                    default:
                        fogli.add(modulo);
                }
            }

            // The database is closed only when openDatabase returned true at the start of this
            // method, so the close is paired with that open.
            if (openedDb) {
                syncone.closeDatabase();
            }
        }

        return fogli;
    }

    /**
     * Builds a SQL fragment that accepts forms whose clienttype has bit 4 set or has the device
     * bit, which is 16 on tablets and 8 otherwise. For example, clienttype 12 (8 + 4) passes on
     * both kinds of device, while clienttype 8 passes on phones only. The result is concatenated
     * into the so_forms filter.
     */
    @NonNull
    public static String getModuloClientTypePredicate(Context context) {
        int clientTypeFlag = context.getResources().getBoolean(R.bool.is_tablet)
                ? 16
                : 8;

        return "((clienttype & 4 != 0) OR (clienttype & " + clientTypeFlag + " != 0))";
    }

    /**
     * Maps each table the user may view to its help URL and skips tables without one.
     * ListOrderedMap keeps insertion order, so entries come out in the order the so_tables rows
     * are returned. A null syncone yields an empty map.
     */
    @NonNull
    public static ListOrderedMap<SynconeTable, String> getURLsGuideTabelle(@Nullable Syncone syncone) {
        ListOrderedMap<SynconeTable, String> mappaURLsGuideTabelle = new ListOrderedMap<>();

        if (syncone != null) {
            List<ContentValues> tabelle = syncone.modelForTable("so_tables", null, "tablelabel", true, null, null);

            for (ContentValues rawTabella : tabelle) {
                SynconeTable tabella = new SynconeTable(rawTabella);

                if (syncone.isUserAllowed(tabella.getPermessiVisualizzazione())) {
                    String urlGuidaTabella = getURLGuidaTabella(tabella);
                    if (urlGuidaTabella != null) {
                        mappaURLsGuideTabelle.put(tabella, urlGuidaTabella);
                    }
                }
            }
        }

        return mappaURLsGuideTabelle;
    }

    /**
     * Reads the HELPM entry of the table's parameters. optString gives an empty string when the
     * key is absent, and any blank value becomes null, so a missing guide always comes back as
     * null.
     */
    @Nullable
    public static String getURLGuidaTabella(@NonNull SynconeTable tabella) {
        String urlGuidaTabella = tabella.getParametriOrEmpty().optString("HELPM");
        return !StringUtils.isNotBlank(urlGuidaTabella) ? null : urlGuidaTabella;
    }

    /**
     * Uses the database's CSDB setting as the color. It falls back to the default sidebar color
     * when no database is given or when optInt finds no integer under that key.
     */
    @ColorInt
    public static int getDatabaseColor(Context context, @Nullable Database database) {
        if (database == null) {
            return getDatabaseDefaultColor(context);
        }

        return database.syncone(context).getSynconeSettings().optInt("CSDB", getDatabaseDefaultColor(context));
    }

    @ColorInt
    public static int getDatabaseDefaultColor(Context context) {
        return ContextCompat.getColor(context, R.color.sidebar_dark_background);
    }

    /**
     * Remote databases always show the sync and reminder icons. A local one shows them only where
     * Play Billing is available in the user's country, and a null database shows none.
     */
    public static boolean isSyncAndRemindersIconsVisible(@Nullable Database database) {
        return database != null && (!database.local || PurchaseUtils.isPlayBillingAvailableInCountry());
    }

    /**
     * Opens the upgrade page for a new storage size. The seed comes from the database's cloudSeed,
     * or from the SEED setting when that is blank. upgrade_from and upgrade_to put cloud_ before
     * the sizes, so a blank current size sends just cloud_. The token is empty when no user is
     * logged in.
     */
    public static void launchCloudUpgradeWebPage(Context c, Database db, String cloudSizeChosen) {
        User user = UserLoginManager.getUser(c);
        c.startActivity(new Intent(Intent.ACTION_VIEW, PurchaseUtils.buildProductRedirectUrl(c, new HashMap<String, String>() {
            {
                put("seed", StringUtils.defaultIfBlank(db.cloudSeed, db.syncone(c).getSynconeSettings().optString("SEED", "")));
                put("cloud", "1");
                put("upgrade_from", "cloud_" + StringUtils.defaultIfBlank(db.cloudSize, ""));
                put("upgrade_to", "cloud_" + cloudSizeChosen);
                put("db", StringUtils.defaultIfBlank(db.name, ""));
                put("dblabel", StringUtils.defaultIfBlank(db.label, ""));
                put("token", user != null ? user.token : "");
                put("currency", PurchaseUtils.getCurrencyCode());
            }
        })));
    }

    /**
     * Same page as the size upgrade, but from and to are both cloud_users, and the chosen user
     * count travels in the users parameter.
     */
    public static void launchCloudUpgradeUsersWebPage(Context c, Database db, int usersChosen) {
        User user = UserLoginManager.getUser(c);
        c.startActivity(new Intent(Intent.ACTION_VIEW, PurchaseUtils.buildProductRedirectUrl(c, new HashMap<String, String>() {
            {
                put("seed", StringUtils.defaultIfBlank(db.cloudSeed, db.syncone(c).getSynconeSettings().optString("SEED", "")));
                put("cloud", "1");
                put("users", String.valueOf(usersChosen));
                put("upgrade_from", "cloud_users");
                put("upgrade_to", "cloud_users");
                put("db", StringUtils.defaultIfBlank(db.name, ""));
                put("dblabel", StringUtils.defaultIfBlank(db.label, ""));
                put("token", user != null ? user.token : "");
                put("currency", PurchaseUtils.getCurrencyCode());
            }
        })));
    }

    /**
     * Renewal sends renew=1 with the database's identity and no size parameters.
     */
    public static void launchCloudRenewWebPage(Activity a, Database db) {
        User user = UserLoginManager.getUser(a);
        a.startActivity(new Intent(Intent.ACTION_VIEW, PurchaseUtils.buildProductRedirectUrl(a, new HashMap<String, String>() {
            {
                put("seed", StringUtils.defaultIfBlank(db.cloudSeed, db.syncone(a).getSynconeSettings().optString("SEED", "")));
                put("cloud", "1");
                put("renew", "1");
                put("db", StringUtils.defaultIfBlank(db.name, ""));
                put("dblabel", StringUtils.defaultIfBlank(db.label, ""));
                put("token", user != null ? user.token : "");
                put("currency", PurchaseUtils.getCurrencyCode());
            }
        })));
    }

    /**
     * For a cloud that does not exist yet, no db name is sent. The caller supplies the seed and
     * the size, and the size is sent as cloud_ followed by its value.
     */
    public static void launchCloudNewWebPage(Activity a, String seed, String size, String label) {
        User user = UserLoginManager.getUser(a);
        a.startActivity(new Intent(Intent.ACTION_VIEW, PurchaseUtils.buildProductRedirectUrl(a, new HashMap<String, String>() {
            {
                put("seed", seed);
                put("cloud", "1");
                put("new_cloud", "cloud_" + size);
                put("dblabel", StringUtils.defaultIfBlank(label, ""));
                put("token", user != null ? user.token : "");
                put("currency", PurchaseUtils.getCurrencyCode());
            }
        })));
    }

    /**
     * Requests the quota endpoint of the database's Syncone server and reacts through the listener
     * callbacks. A progress overlay is shown when the request starts and dismissed when it
     * completes. A result of OK opens CloudQuotaDialogFragment with the full response, and any
     * other result becomes an error alert.
     */
    public static void launchCloudQuotaInfo(AppCompatActivity a, Database db) {
        new Request.JSON().addEventListener(new Request.EventListener<JSONObject>() {
            // Holds the overlay between onRequest and onComplete. It is cleared after dismissal,
            // so a repeated onComplete does nothing.
            public ProgressDialog progress = null;

            @Override
            public void onRequest(String url) {
                progress = ProgressOverlay.show(a);
            }

            @Override
            public void onComplete(String url) {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
            }

            @Override
            public void onSuccess(String url, JSONObject json) {
                if (json.optString("result").equals("OK")) {
                    try {
                        CloudQuotaDialogFragment.newInstance(db, json).show(a.getSupportFragmentManager(), null);
                    } catch (IllegalStateException e) {
                        // Il dialog non può essere mostrato in questo stato dell'activity, si ignora.
                    }
                } else {
                    // A response without an error field is treated as error code 500. The code is
                    // turned into a localized message and routed through onError, so server errors
                    // and transport failures end in the same alert.
                    SynconeEvents.Error error = new SynconeEvents.Error(json.optInt("error", 500));
                    onError(url, String.valueOf(error.getErrorCode()), error.getErrorMessage(a));
                }
            }

            @Override
            public void onError(String url, String errorCode, String errorMessage) {
                // Logs the failure and shows an alert whose only OK button just closes it.
                Timber.e(errorCode + ": " + errorMessage);
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(a);
                errorBuilder.setTitle(R.string.GENERIC_ERROR);
                errorBuilder.setMessage(errorMessage);
                errorBuilder.setPositiveButton(R.string.OK, null);
                errorBuilder.show();
            }
        }).send(db.syncone(a).prepareURL("quota").build().toString());
    }


}
