/*
 * Prepares the data for copying a record. getTabelleDuplicazione lists the tables a record of a
 * given table may be duplicated into. duplicaRecord reduces one record's fields to plain values
 * that the target table can take. duplicaTabelleAggiuntive applies duplicaRecord to every row of
 * each attached grid and keys the copies by target-side table name. Each method that opens the
 * Syncone database closes it at the end only if its own openDatabase call returned true.
 */
package info.done.nios4.editing;

import android.content.ContentValues;

import info.done.nios4.editing.grid.GridManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe di supporto per l'esecuzione delle duplicazioni
 */

public final class Duplicazione {

    /**
     * The name list always starts with the source table itself. Each name from the
     * duplications_tables parameter is then appended once, skipping repeats. For example, source
     * "a" with duplications_tables ["b","a"] gives the names a, b. Each name is then looked up in
     * so_tables and kept only if a row exists and the user may edit that table.
     */
    public static List<SynconeTable> getTabelleDuplicazione(Syncone syncone, String tabella, JSONObject parametriTabella) {

        List<String> nomiTabelle = new ArrayList<>();
        nomiTabelle.add(tabella);

        JSONArray duplications_tables_json = parametriTabella.optJSONArray("duplications_tables");
        if (duplications_tables_json != null && duplications_tables_json.length() > 0) {
            boolean opened = syncone.openDatabase();
            for (int i = 0; i < duplications_tables_json.length(); i++) {
                // An absent entry yields an empty name, which is added and looked up like any
                // other.
                String tab = duplications_tables_json.optString(i, "");
                if (!nomiTabelle.contains(tab)) {
                    nomiTabelle.add(tab);
                }
            }
            if (opened) {
                syncone.closeDatabase();
            }
        }

        List<SynconeTable> out_tabelle = new ArrayList<>();

        for (String nomeTabella : nomiTabelle) {
            // The lookup uses LIKE, so any % or _ in a name act as wildcards. getFirst keeps only
            // the first matching row.
            ContentValues table_contentValues = Syncone.getFirst(syncone.modelForTable("so_tables", null, null,
                    "tablename LIKE ?", new String[]{nomeTabella}));
            if (table_contentValues != null) {
                info.done.syncone.SynconeTable table = new SynconeTable(table_contentValues);
                // Tables the current user may not edit are dropped, so the result can be empty
                // even though the source table is always in the name list.
                if (syncone.isUserAllowed(table.getPermessiEditazione())) {
                    out_tabelle.add(table);
                }
            }
        }

        return out_tabelle;
    }

    /**
     * Keys that duplicaRecord never copies into its result, whatever the target table or their
     * type.
     */
    private static final String[] CAMPI_ESCLUSI = new String[]{
            "gguid",
            "gguidp",
            "tid",
            "tidc",
            "ind",
            "ut",
            "utc",
            "uta",
            "exp",
            "tap",
            "eli",
            "arc",
            "dsp",
            "dsc",
            "dsq1",
            "dsq2"
    };

    /**
     * Duplica un record
     */
    public static Map<String, Object> duplicaRecord(Syncone syncone, String tableName, Map<String, SynconeCampo> campi) {

        // Opens the database for the so_fields lookup below; it is closed before returning only if
        // this call opened it.
        boolean opened = syncone.openDatabase();

        Map<String, Object> out_campi = new HashMap<>();

        // campi_tabella maps each target-table field name to its definition. It also gets one
        // extra entry per sub-column of composite types. CAMPI_COMPOSTI gives prefix-to-type pairs
        // for a field type, and each prefix is put before the field name, so a prefix "p_" on
        // field "pos" adds "p_pos" with the paired type.
        Map<String, SynconeCampo> campi_tabella = new HashMap<>();
        for (ContentValues def : syncone.modelForTable("so_fields", null, null,
                "tablename LIKE ?", new String[]{tableName})) {
            SynconeCampo campo = new SynconeCampo(def, null, null, null);
            campi_tabella.put(campo.getNomeCampo(), campo);
            Map<String, Integer> campi_compositi = SynconeCampo.CAMPI_COMPOSTI.get(campo.getTipoCampo());
            if (campi_compositi != null) {
                for (Map.Entry<String, Integer> entry : campi_compositi.entrySet()) {
                    String camponame = entry.getKey() + campo.getNomeCampo();
                    int campotype = entry.getValue();
                    SynconeCampo co = new SynconeCampo(camponame, campotype, null, null, null);
                    // The sub-column takes the parent field's table name.
                    co.setNomeTabella(campo.getNomeTabella());
                    campi_tabella.put(co.getNomeCampo(), co);
                }
            }
        }

        // A source key reaches the output only if it is not in CAMPI_ESCLUSI, maps to a non-null
        // field, is not a global counter, and is not the dat_ companion of a document-status
        // field.
        for (String key : campi.keySet()) {
            if (ArrayUtils.contains(CAMPI_ESCLUSI, key)) {
                continue;
            }
            SynconeCampo campo = campi.get(key);
            if (campo == null) {
                continue;
            }
            if (campo.getTipoCampo() == SynconeCampo.TIPO_CONTATORE_GLOBALE) {
                continue;
            }
            // For a key such as dat_stato, the field stato is looked up in the same source map. If
            // it is a document-status field, the dat_ companion is not copied.
            if (StringUtils.startsWith(key, "dat_")) {
                SynconeCampo datCampo = campi.get(key.substring(4));
                if (datCampo != null && datCampo.getTipoCampo() == SynconeCampo.TIPO_STATO_DOCUMENTO) {
                    continue;
                }
            }
            // Keys listed in Syncone's overall or per-table required keys bypass both the
            // target-field check and the type check below.
            boolean essenziale = ArrayUtils.contains(Syncone.OVERALL_REQUIRED_KEYS, key) ||
                    ArrayUtils.contains(Syncone.TABLES_REQUIRED_KEYS, key);
            if (essenziale || campi_tabella.containsKey(key)) {
                SynconeCampo co = campi_tabella.get(key);
                // A non-essential key needs a target field whose type group is compatible with the
                // source type. co is null only for an essential key the target table lacks, which
                // is still copied.
                if (essenziale || co == null || SynconeCampo.isGruppoTipoCompatibile(campo.getTipoCampo(), co.getTipoCampo())) {
                    // The plain value from getObj is stored rather than the SynconeCampo, so the
                    // result maps names to raw values.
                    out_campi.put(key, campo.getObj());
                }
            }
        }

        if (opened) {
            syncone.closeDatabase();
        }

        return out_campi;
    }

    /**
     * Duplica le tabelle aggiuntive
     */
    public static Map<String, List<Map<String, Object>>> duplicaTabelleAggiuntive(Syncone syncone, String tabellaPrincipale, String tabellaNuovoRecord,
                                                                                  Map<String, GridManager> tabelleAggiuntive) {
        // Maps each target-side table name to copies of its grid rows. Tables not found in
        // so_tables get no entry at all.
        Map<String, List<Map<String, Object>>> out_records = new HashMap<>();

        boolean opened = syncone.openDatabase();

        for (String nomeTabella : tabelleAggiuntive.keySet()) {
            GridManager gridManager = tabelleAggiuntive.get(nomeTabella);

            // Only the main table's own rows table is renamed. With tabellaPrincipale "a" and
            // tabellaNuovoRecord "b", the key "a_rows" becomes "b_rows", while any other key keeps
            // its name.
            if (nomeTabella.equals(tabellaPrincipale + "_rows")) {
                nomeTabella = tabellaNuovoRecord + "_rows";
            }

            // The possibly renamed name must exist in so_tables; otherwise that grid is not
            // carried over.
            if (syncone.modelHasRecords("so_tables", "tablename LIKE ?",
                    new String[]{nomeTabella})) {
                ArrayList<Map<String, Object>> tabellaNuovoRecordElencoRecords = new ArrayList<>();
                // A null grid still gives an entry with an empty row list, so the table appears in
                // the output.
                if (gridManager != null) {
                    for (Map<String, SynconeCampo> riga : gridManager.getRows()) {
                        // Each row is filtered against the fields of the target-side table, not
                        // the table it came from.
                        Map<String, Object> out_record = duplicaRecord(syncone, nomeTabella, riga);
                        // duplicaRecord dropped gguidp and tap as excluded keys. They are put back
                        // as explicit nulls, so every copied row carries both keys with no value.
                        out_record.put("gguidp", null);
                        out_record.put("tap", null);
                        tabellaNuovoRecordElencoRecords.add(out_record);
                    }
                }
                out_records.put(nomeTabella, tabellaNuovoRecordElencoRecords);
            }
        }

        if (opened) {
            syncone.closeDatabase();
        }

        return out_records;
    }

}
