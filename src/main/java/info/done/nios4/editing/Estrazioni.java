/*
 * Runs the extractions configured on a table. For a saved record, rows of a source table (FROM)
 * with the record's gguid as gguidp are read, optionally grouped and summed. They are then written
 * as rows of a destination table (TO) under the same parent. The first esegui walks the
 * extractions parameter array and calls the second for each object entry. pulisci walks the same
 * array and deletes the destination rows of a given parent. Every write is followed by
 * flagAutoSync, and each method closes the database only if its own openDatabase call returned
 * true.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class Estrazioni {

    /**
     * Non-object entries are skipped silently. A JSONException from one entry is logged and does
     * not stop the later entries.
     */
    public static void esegui(Syncone syncone, SynconeTable synconeTable, ContentValues recordValues) {
        JSONArray extractions = synconeTable.getParametriOrEmpty().optJSONArray("extractions");
        if (extractions == null || extractions.length() <= 0) {
            return;
        }

        boolean opened = syncone.openDatabase();
        for (int i = 0; i < extractions.length(); i++) {
            JSONObject params = extractions.optJSONObject(i);
            if (params != null) {
                try {
                    esegui(syncone, synconeTable, recordValues, params);
                } catch (JSONException e) {
                    Timber.w(e);
                }
            }
        }
        if (opened) {
            syncone.closeDatabase();
        }
    }

    /**
     * params must hold FROM, TO and ABBI, where ABBI is a list of mappings with FROM, TO and an
     * optional f. getString and getJSONArray throw JSONException when these are missing.
     */
    public static void esegui(Syncone syncone, SynconeTable synconeTable, ContentValues recordValues, JSONObject params) throws JSONException {
        boolean opened = syncone.openDatabase();
        String tabellaDa = params.getString("FROM");
        String tabellaA = params.getString("TO");
        Set<String> campiTabellaDa = syncone.tableInfo(tabellaDa).keySet();
        Set<String> campiTabellaA = syncone.tableInfo(tabellaA).keySet();
        // Nothing is done when tableInfo reports no columns for either table.
        if (!campiTabellaDa.isEmpty() && !campiTabellaA.isEmpty()) {
            String recordGguidPadre = recordValues.getAsString("gguid");
            // With R truthy, every destination row of this parent is deleted first. The
            // existing-row check further down is then skipped.
            boolean svuotaTabellaA = SynconeJSONUtils.optTruthy(params, "R", false);
            if (svuotaTabellaA) {
                List<ContentValues> vecchieRighe = syncone.modelForTable(tabellaA, null, null,
                        "gguidp = ?", new String[]{recordGguidPadre});
                if (vecchieRighe.size() > 0) {
                    syncone.killRecords(tabellaA, vecchieRighe);
                    syncone.flagAutoSync();
                }
            }
            Set<String> campiTabellaDaAggiunti = new HashSet<>();
            JSONArray abbi = params.getJSONArray("ABBI");
            List<String[]> abbinamenti = new ArrayList<>();
            List<String[]> abbinamenti_gruppo = new ArrayList<>();
            List<String[]> abbinamenti_somma = new ArrayList<>();
            StringBuilder selectFields = new StringBuilder();
            StringBuilder groupBy = new StringBuilder();
            // Only mappings whose source and destination columns both exist join the query. A SUM
            // mapping selects SUM(col) AS sommacol. Any other mapping selects the column and adds
            // it to GROUP BY. campiTabellaDaAggiunti stops a column being added to the query
            // twice.
            for (int j = 0; j < abbi.length(); j++) {
                JSONObject abb = abbi.getJSONObject(j);
                String expValue = Operazionale.nomeCampoInChiaveEspressione(abb.optString("FROM"));
                String fieldValue = Operazionale.nomeCampoInChiaveEspressione(abb.optString("TO"));
                if (campiTabellaDa.contains(expValue) && campiTabellaA.contains(fieldValue)) {
                    String function = abb.optString("f", "");
                    if (function.equalsIgnoreCase("SUM")) {
                        if (!campiTabellaDaAggiunti.contains(expValue)) {
                            selectFields.append("SUM(`" + expValue + "`) AS `somma" + expValue + "`, ");
                        }
                        // The source key is the alias, because the query result holds the total
                        // under sommaX, not under X.
                        String[] tempArray = new String[]{"somma" + expValue, fieldValue};
                        abbinamenti.add(tempArray);
                        abbinamenti_somma.add(tempArray);
                    } else {
                        if (!campiTabellaDaAggiunti.contains(expValue)) {
                            selectFields.append("`" + expValue + "`, ");
                            groupBy.append("`" + expValue + "`, ");
                        }
                        abbinamenti.add(new String[]{expValue, fieldValue});
                    }
                    // GRUP mappings are plain grouped columns, added above, and also the keys used
                    // to find an existing destination row to merge into.
                    if (function.equalsIgnoreCase("GRUP")) {
                        abbinamenti_gruppo.add(new String[]{expValue, fieldValue});
                    }
                    campiTabellaDaAggiunti.add(expValue);
                }
            }
            // gguidp ends both lists and absorbs the trailing comma. For example, mappings price
            // SUM to total and code to code give SELECT SUM(`price`) AS `sommaprice`, `code`,
            // gguidp FROM src WHERE gguidp = '...' GROUP BY `code`, gguidp ORDER BY ind ASC.
            selectFields.append("gguidp");
            groupBy.append("gguidp");
            String query = "SELECT " + selectFields.toString() + " FROM " + tabellaDa + " WHERE gguidp = " +
                    DatabaseUtils.sqlEscapeString(recordGguidPadre) + " GROUP BY " + groupBy.toString() + " ORDER BY ind ASC";
            List<ContentValues> recordList = syncone.modelForQuery(query);
            List<ContentValues> daInserire = new ArrayList<>();
            List<ContentValues> tabellaADefs = null;
            // index numbers the inserted rows 1, 2, … in query order and becomes their ind. Rows
            // merged into existing ones use no number.
            int index = 1;
            for (ContentValues recordValuesTabellaDa : recordList) {
                boolean inserisci = true;
                // When old rows were kept and GRUP mappings exist, each result row is matched
                // against this parent's destination rows by the GRUP values. A null source value
                // is compared as the empty string.
                if (!svuotaTabellaA && abbinamenti_gruppo.size() > 0) {
                    List<String> conditions = new ArrayList<>();
                    List<String> args = new ArrayList<>();
                    for (String[] abbinamento : abbinamenti_gruppo) {
                        if (recordValuesTabellaDa.containsKey(abbinamento[0])) {
                            conditions.add(abbinamento[1] + " = ?");
                            args.add(ObjectUtils.firstNonNull(recordValuesTabellaDa.getAsString(abbinamento[0]), ""));
                        }
                    }
                    conditions.add("gguidp = ?");
                    args.add(recordGguidPadre);
                    List<ContentValues> righeEsistenti = conditions.isEmpty() ? new ArrayList<ContentValues>() :
                            syncone.modelForTable(tabellaA, null,
                                    null,
                                    TextUtils.join(" AND ", conditions),
                                    args.toArray(new String[args.size()]));
                    // A match means no insert. Each SUM mapping instead adds the new total to the
                    // stored one, treating nulls as 0, on every matching row. For example, stored
                    // 10 plus extracted 5 gives 15. Without SUM mappings a matched row is left
                    // unchanged.
                    inserisci = righeEsistenti.size() == 0;
                    if (!inserisci) {
                        if (!abbinamenti_somma.isEmpty()) {
                            for (ContentValues eroc : righeEsistenti) {
                                for (String[] abbinamento : abbinamenti_somma) {
                                    Double em = ObjectUtils.firstNonNull(eroc.getAsDouble(abbinamento[1]), 0d);
                                    Double tm = ObjectUtils.firstNonNull(recordValuesTabellaDa.getAsDouble(abbinamento[0]), 0d);
                                    eroc.put(abbinamento[1], Double.valueOf(em + tm));
                                }
                            }
                            syncone.updateRecords(tabellaA, righeEsistenti);
                            syncone.flagAutoSync();
                        }
                    }
                }
                if (inserisci) {
                    // The destination field definitions are loaded once, and only when the first
                    // insert is needed.
                    if (tabellaADefs == null) {
                        tabellaADefs = syncone.modelForTable("so_fields", null, null, "tablename LIKE ?", new String[]{tabellaA});
                    }
                    Map<String, Object> tabellaANewRecordValues = new HashMap<>();
                    // New rows copy eli and arc from the parent record, link to it through gguidp,
                    // and record the source table name in tap.
                    tabellaANewRecordValues.put("eli", recordValues.get("eli"));
                    tabellaANewRecordValues.put("arc", recordValues.get("arc"));
                    tabellaANewRecordValues.put("gguidp", recordGguidPadre);
                    tabellaANewRecordValues.put("ind", Integer.valueOf(index++));
                    tabellaANewRecordValues.put("tap", synconeTable.getNomeTabella());
                    // Mapped values are written after the fixed keys, so a mapping whose TO is
                    // eli, arc, gguidp, ind or tap overrides them.
                    for (String[] abbinamento : abbinamenti) {
                        tabellaANewRecordValues.put(abbinamento[1], recordValuesTabellaDa.get(abbinamento[0]));
                    }
                    // buildRecord combines a new gguid from randomGguid, the destination field
                    // definitions and the collected values into one record, which becomes a
                    // ContentValues to insert.
                    daInserire.add(SynconeUtils.recordToContentValues(SynconeUtils.buildRecord(SynconeUtils.randomGguid(),
                            tabellaADefs, tabellaANewRecordValues, null, false, null).values()));
                }
            }
            // All inserts go out in a single updateRecords call after the loop.
            if (!daInserire.isEmpty()) {
                syncone.updateRecords(tabellaA, daInserire);
                syncone.flagAutoSync();
            }
        }
        if (opened) {
            syncone.closeDatabase();
        }
    }

    /**
     * Deletes, for each extraction, every destination row whose gguidp equals gguidPadre, whatever
     * R says. killRecords and flagAutoSync are called even when no row matches.
     */
    public static void pulisci(Syncone syncone, SynconeTable synconeTable, String gguidPadre) {
        JSONArray extractions = synconeTable.getParametriOrEmpty().optJSONArray("extractions");
        if (extractions == null || extractions.length() <= 0) {
            return;
        }
        boolean opened = syncone.openDatabase();
        for (int i = 0; i < extractions.length(); i++) {
            JSONObject params = extractions.optJSONObject(i);
            if (params != null) {
                try {
                    String tabellaA = params.getString("TO");
                    List<ContentValues> vecchieRighe = syncone.modelForTable(tabellaA, null, null,
                            "gguidp = ?", new String[]{gguidPadre});
                    syncone.killRecords(tabellaA, vecchieRighe);
                    syncone.flagAutoSync();
                } catch (JSONException e) {
                    Timber.w(e);
                }
            }
        }
        if (opened) {
            syncone.closeDatabase();
        }
    }
}
