package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.master.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Provides cached access to the elenchi of the current database.
 */

public class SynconeElencoProvider {

    // region Propriet√†
    private static SynconeElencoProvider instance;

    /**
     * Cleared only when a sync reports changes to so_lists.
     */
    private Map<String, List<Item>> modelByElencoGguid = new HashMap<>();
    /**
     * Per table name, this maps field name to list GGUID; it is cleared when a sync updates
     * so_fields.
     */
    private Map<String, Map<String, String>> soFieldElenchiByNometabella = new HashMap<>();

    // endregion

    // region Costruzione

    public static SynconeElencoProvider get() {

        if (instance == null) {
            instance = new SynconeElencoProvider();
        }

        return instance;
    }

    private SynconeElencoProvider() {
        EventBus.getDefault().register(this);
    }

    // endregion

    // region Eventi esterni

    @Subscribe
    public void onDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event) {
        // On a database switch this instance stops receiving events and drops itself, so the next
        // get() builds one with empty caches.
        Timber.i("Instance disposed.");
        EventBus.getDefault().unregister(this);
        // The identity check keeps an old, already replaced instance from clearing the current
        // one.
        if (this == instance) instance = null;
    }

    @Subscribe
    public void onSynconeDidUpdate(SynconeEvents.DidUpdate event) {
        // Only the cache whose table changed is dropped.
        if (event.didUpdateTable("so_lists")) {
            Timber.i("Lists buffer cleared.");
            modelByElencoGguid.clear();
        }
        if (event.didUpdateTable("so_fields")) {
            Timber.i("Lists GGUIDs by fiels disposed.");
            soFieldElenchiByNometabella.clear();
        }
    }

    // endregion

    // region Elenchi

    /**
     * Trova il GGUID dell'elenco associato ad un campo. Gli elenchi vengono letti
     * solo quando il campo viene indirizzato a questi.
     *
     * @param context
     * @param nomeCampo
     * @param nometabella
     * @return
     */
    public String elencoGguidForNomeCampo(Context context, String nomeCampo, String nometabella) {

        Map<String, String> elenchiCampo = soFieldElenchiByNometabella.get(nometabella);
        // Null means the table was never loaded. An empty map is a cached "no list fields" result.
        if (elenchiCampo == null) {

            Syncone database = DatabaseManager.getCurrentSyncone(context);
            if (database != null) {
                Timber.i("Loading lists GGUIDs for table: %s", nometabella);
                // The session is closed below only when this open returned true.
                boolean completedOpenSession = database.openDatabase();
                // Only fields with eli == 0 and type 12, 31 or 27 are read. The table is matched
                // with LIKE, so % and _ in nometabella act as wildcards.
                List<ContentValues> soFieldList = database
                    .modelForTable(
                        "so_fields",
                        new String[]{
                            "fieldname",
                            "param"
                        },
                        null,
                        "eli == 0 AND (fieldtype == ? OR fieldtype == ? OR fieldtype == ?) AND tablename LIKE ?",
                        new String[]{
                            String.valueOf(12),
                            String.valueOf(31),
                            String.valueOf(27),
                            nometabella
                        });
                elenchiCampo = new HashMap<>();
                for (ContentValues campo : soFieldList) {
                    // Estrai e applica parametri
                    try {
                        // A field whose param is not JSON or has no "glist" is skipped; the other
                        // fields still load.
                        final JSONObject parametri = new JSONObject(campo.getAsString("param"));
                        elenchiCampo.put(
                            campo.getAsString("fieldname"),
                            parametri.getString("glist"));
                    }
                    catch (JSONException ignore) { }

                }
                // Cached even when empty, so a table without list fields is not queried again.
                // With no current database nothing is cached and the next call retries.
                soFieldElenchiByNometabella.put(nometabella, elenchiCampo);

                if (completedOpenSession) {
                    database.closeDatabase();
                }
            }
        }
        return elenchiCampo != null ? elenchiCampo.get(nomeCampo) : null;
    }

    /**
     * Carica l'elenco con il GGUID fornito da so_lists.
     *
     * @param elencoGguid
     * @return
     */
    public List<Item> listForElenco(Context context, String elencoGguid) {

        List<Item> elenco = modelByElencoGguid.get(elencoGguid);
        if (elenco == null) {

            Syncone database = DatabaseManager.getCurrentSyncone(context);
            if (database != null) {
                boolean completedOpenSession = database.openDatabase();
                ContentValues recordElenco = database.modelForTable("so_lists", elencoGguid);
                // The list is cached even when the record is missing or its JSON fails. An unknown
                // GGUID therefore yields an empty list until a sync updates so_lists.
                elenco = new ArrayList<>();
                if (recordElenco != null) {

                    // Estrai valori elenco
                    try {
                        Timber.i("Loading list \"%s\" with GGUIDs: %s", recordElenco.getAsString("listname"), elencoGguid);
                        if (recordElenco.containsKey("listvalue")) {
                            JSONArray elencoArray = new JSONArray(recordElenco.getAsString("listvalue"));
                            // A malformed entry ends parsing there; items read before it are kept.
                            for (int i = 0; i < elencoArray.length(); i++) {
                                JSONObject elencoItem = elencoArray.getJSONObject(i);
                                // A missing "v" becomes "" and a missing "c" becomes 0.
                                elenco.add(new Item(elencoItem.optString("v"), elencoItem.optInt("c")));
                            }
                        }
                    }
                    catch (JSONException ignore) { }
                }
                if (completedOpenSession) {
                    database.closeDatabase();
                }
                modelByElencoGguid.put(elencoGguid, elenco);
            }
        }

        return elenco;
    }

    /**
     * Recupera l'item di un elenco dato il suo valore, cercandolo nell'elenco
     * con il GGUID indicato.
     *
     * @param context
     * @param elencoGguid Il GGUID dell'elenco di appartenenza.
     * @param valore    Il valore dell'item.
     * @return
     */
    public Item itemForElencoByValore(Context context, String elencoGguid, String valore) {

        List<Item> elenco = listForElenco(context, elencoGguid);

        if (elenco != null) {
            return itemForElencoByValore(elenco, valore);
        }

        return null;
    }

    /**
     * Recupera l'item di un elenco dato il suo valore, cercandolo nell'elenco
     * associato al campo indicato.
     *
     * @param context
     * @param nomeCampo
     * @param nometabella
     * @param valore
     * @return
     */
    public Item itemForElencoByValore(Context context, String nomeCampo, String nometabella, String valore) {

        String elencoGguid = elencoGguidForNomeCampo(context, nomeCampo, nometabella);
        if (elencoGguid != null) {
            return itemForElencoByValore(context, elencoGguid, valore);
        }

        return null;
    }

    /**
     * Recupera l'item di un elenco dato il suo valore.
     *
     * @param elenco
     * @param valore
     * @return
     */
    public static Item itemForElencoByValore(List<Item> elenco, String valore) {
        for (Item i : elenco) {
            // getValue turns null or blank into "", so a null valore never matches. The first of
            // duplicate values wins.
            if (i.getValue().equals(valore)) {
                return i;
            }
        }
        return null;
    }

    // endregion

    // region Stato documento

    /**
     * Ottiene una lista di item che rappresentano le singole opzioni del tipo campo STATO
     * del documento.
     *
     * @param campo
     */
    public static List<Item> listForStatoDocumento(SynconeCampo campo) {

        List<Item> risultato = new ArrayList<>();

        // Only field type 21 carries states; any other type gives an empty list.
        if (campo.getTipoCampo() == SynconeCampo.TIPO_STATO_DOCUMENTO) {
            JSONArray statiArray = campo.getJsonParametriOrEmpty().optJSONArray("state");
            if (statiArray != null) {
                for (int i = 0; i < statiArray.length(); i++) {
                    JSONObject statoObject = statiArray.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (statoObject != null) {
                        risultato.add(new Item(
                            statoObject.optString("statename"),
                            statoObject.optInt("statecolor", 0)));
                    }
                }
            }
        }

        return risultato;
    }

    // endregion

    // region Item

    public static class Item {

        private String value;
        private Integer color;

        public Item(String value, Integer color) {
            this.value = value;
            this.color = color;
        }

        public String getValue() {
            // Whitespace-only values also read as "".
            return StringUtils.defaultIfBlank(this.value, "");
        }

        public int getColor() {
            return color == null ? 0 : color;
        }
    }

    // endregion
}
