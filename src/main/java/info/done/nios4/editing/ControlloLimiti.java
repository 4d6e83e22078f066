/*
 * Applies a record limit to database tables and offers purchase options when it is reached.
 * controllaTabella returns null, meaning no check, when limits are off in config, when unlocking
 * is enabled but Play Billing is unavailable in the country, or when the unlock is purchased.
 * Otherwise it counts rows with eli 0 across all tables of the table's limit group, or in the
 * single table, and compares the count with that group's limit. The two dialog methods show a
 * warning plus one neutral purchase or shop button chosen by configuration.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUnlockActivity;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTable;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe di utilita' per la gestione dei limiti di record delle tabelle del database.
 */
public final class ControlloLimiti {

    /**
     * Usage result: utilizzato is the rows counted, limite the allowed maximum, and valido is true
     * when the count does not exceed the limit or no count was obtained.
     */
    public static class InfoLimite {

        private int utilizzato = 0;
        private int limite = 0;
        private boolean valido = false;
        private String gruppo;

        public InfoLimite(String gruppoTabella) {
            this.gruppo = gruppoTabella;
        }

        public int getUtilizzato() {
            return utilizzato;
        }

        public int getLimite() {
            return limite;
        }

        public boolean isValido() {
            return valido;
        }
    }

    public static InfoLimite controllaTabella(Context context, Syncone database, SynconeTable table) {
        if (!context.getResources().getBoolean(R.bool.config_enable_db_limits))
            return null;
        if (PurchaseUnlock.isEnabled(context) && !PurchaseUtils.isPlayBillingAvailableInCountry())
            return null;
        if (PurchaseUnlock.isPurchased(context))
            return null;

        // The flag decides the close at the end, so only a database reported as opened here is
        // closed.
        boolean closeDatabaseAtTheEnd = database.openDatabase();
        JSONObject de = new JSONObject();
        try {
            // The LIM setting is decrypted and parsed. If parsing fails the object stays empty, so
            // every group falls back to the default limit.
            de = new JSONObject(Syncone.decrypt(database.getSynconeSettings().getString("LIM")));
        } catch (JSONException e) {
            // - no json exc
        }

        InfoLimite infoLimite = new InfoLimite(table.getLimitGroup());
        infoLimite.valido = false;
        // With LIM {"A":500}, group "A" gets 500 and group "B" gets 2000.
        infoLimite.limite = de.optInt(infoLimite.gruppo, 2000);

        // The group is used as a LIKE pattern over so_tables, with a null group replaced by an
        // empty pattern.
        List<ContentValues> tabelle = database.modelForTable("so_tables", new String[]{"DISTINCT tablename AS tablename"}, null, "lgroup LIKE ?", new String[]{ObjectUtils.defaultIfNull(infoLimite.gruppo, "")});
        // The group total is used only for a non-blank group with at least one matching table.
        // Otherwise only the given table is counted against the group's limit.
        if (StringUtils.isNotBlank(infoLimite.gruppo) && tabelle.size() > 0) {
            for (ContentValues tabella : tabelle) {
                Integer utilizzatiTabella = contaTabella(database, tabella.getAsString("tablename"));
                if (utilizzatiTabella != null) {
                    infoLimite.utilizzato += utilizzatiTabella;
                }
            }

            // The limit itself is allowed: with limit 2000, 2000 rows are valid and 2001 are not.
            if (infoLimite.utilizzato <= infoLimite.limite) {
                infoLimite.valido = true;
            }
        } else {
            Integer utilizzatiTabella = contaTabella(database, table.getNomeTabella());
            if (utilizzatiTabella == null) {
                // When no count row comes back, the result is valid with usage 0.
                infoLimite.valido = true;
            } else {
                infoLimite.utilizzato = utilizzatiTabella;
                if (infoLimite.utilizzato <= infoLimite.limite) {
                    infoLimite.valido = true;
                }
            }
        }

        if (closeDatabaseAtTheEnd) {
            database.closeDatabase();
        }

        return infoLimite;
    }


    private static Integer contaTabella(Syncone database, String nomeTabella) {
        List<ContentValues> counts = database.modelForTable(nomeTabella, new String[] { "COUNT(*) AS c" }, null, "eli = 0", null);
        // Returns null only when the query yields no row.
        return counts.size() == 0 ? null : counts.get(0).getAsInteger("c");
    }


    public static void mostraDialogLimiteRaggiunto(final Context c, String nomeTabella) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(c);
        // The table name, when not blank, is placed before the message as " - name".
        builder.setMessage((StringUtils.isNotBlank(nomeTabella)? " - " + nomeTabella : "") + c.getString(R.string.LIMITE_TABELLE_FINITO));
        mostraDialogAggiungiPulsanteAcquisto(c, builder);
        builder.setPositiveButton(R.string.DISMISS, null);
        builder.show();
    }

    public static void mostraDialogLimiteQuasiRaggiunto(final Context c) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(R.string.LIMITE_TABELLE_QUASI_FINITO);
        mostraDialogAggiungiPulsanteAcquisto(c, builder);
        builder.setPositiveButton(R.string.DISMISS, null);
        builder.show();
    }

    private static void mostraDialogAggiungiPulsanteAcquisto(final Context c, final AlertDialog.Builder builder) {
        boolean enableDbLimits = c.getResources().getBoolean(R.bool.config_enable_db_limits);
        boolean purchaseCloud = c.getResources().getBoolean(R.bool.config_enable_db_limits_offer_cloud);
        final Database currentDb = DatabaseManager.getCurrentDatabase(c);

        // The unlock button appears when limits are on, the cloud offer is off, unlocking is
        // enabled and not yet bought. The upgrade button appears when limits are on, the cloud
        // offer is on and a current database exists. Every other case, including limits off, links
        // to the shop site.
        if (enableDbLimits && !purchaseCloud && PurchaseUnlock.isEnabled(c) && !PurchaseUnlock.isPurchased(c)) {
            builder.setNeutralButton(R.string.UNLOCK_PURCHASE_BUTTON, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    c.startActivity(new Intent(c, PurchaseUnlockActivity.class));
                }
            });
        } else if (enableDbLimits && purchaseCloud && currentDb != null) {
            builder.setNeutralButton(R.string.PURCHASE_UPGRADE_BUTTON, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    c.startActivity(PurchaseCloudActivity.getIntentForUpgrade(c, currentDb.name));
                }
            });
        } else {
            builder.setNeutralButton(R.string.LIMITE_TABELLE_LINK_SITO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(R.string.config_shop_url))));
                }
            });
        }
    }

}
