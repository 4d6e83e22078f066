package info.done.nios4.editing;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.utils.sql.SQLUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class Trigger {

    /**
     * campiDisattivati holds targets already filled, and campiTriggerSospesi holds targets waiting
     * for data. Both are changed in place, so the caller must keep the same mutable sets between
     * calls.
     */
    public static void eseguiTriggerLettura(Context context, Syncone syncone, Map<String, SynconeCampo> recordModel, JSONObject paramsTabella,
                                            Operazionale.DataSource dataSource, Set<String> campiDisattivati,
                                            Set<String> campiTriggerSospesi) {
        try {
            // Parameters without "ABBI" throw here; the exception is logged below and no trigger
            // runs.
            JSONArray triggerr = paramsTabella.getJSONArray("ABBI");
            // Once every target has been filled, the conditions and the query are skipped
            // entirely. With an empty "ABBI" the flag stays true, so nothing runs.
            boolean tuttiCambiati = true;
            for (int i = 0; i < triggerr.length(); i++) {
                String to = triggerr.getJSONObject(i).optString("TO", "");
                to = Operazionale.nomeCampoInChiaveEspressione(to);
                if (!campiDisattivati.contains(to)) {
                    tuttiCambiati = false;
                    break;
                }
            }
            if (!tuttiCambiati) {
                // The record is flattened once and reused both for the conditions and for variable
                // substitution in the SQL.
                ContentValues v = SynconeUtils.recordToContentValues(recordModel.values());
                boolean condOk = true;
                JSONArray cond = paramsTabella.optJSONArray("cond");
                if (cond != null) {
                    for (int i = 0; i < cond.length(); i++) {
                        if (!condizione(cond.getJSONObject(i), v)) {
                            condOk = false;
                            break;
                        }
                    }
                }
                if (condOk) {
                    String sql = paramsTabella.optString("sql", "");
                    if (StringUtils.isNotBlank(sql)) {
                        sql = Operazionale.stringByReplacingVariableDescription(context, sql, v, dataSource, null);
                        // Adds a default ordering so that the row used is the lowest ind. The
                        // check is a plain text search, so "order by" anywhere in the text, even
                        // inside a subquery, suppresses it.
                        if (!StringUtils.containsIgnoreCase(sql, "ORDER BY")) {
                            sql += " ORDER BY ind ASC";
                        }
                        List<ContentValues> rows = syncone.modelForQuery(sql);
                        if (rows.size() > 0) {
                            for (ContentValues row : rows) {
                                for (int i = 0; i < triggerr.length(); i++) {
                                    JSONObject triggerrRow = triggerr.getJSONObject(i);
                                    String finalValue = Operazionale.stringByReplacingVariableDescription(context,
                                            triggerrRow.optString("FROM", ""), row, null, null);
                                    String to = triggerrRow.optString("TO", "");
                                    to = Operazionale.nomeCampoInChiaveEspressione(to);
                                    SynconeCampo campo = recordModel.get(to);
                                    if (campo != null) {
                                        campo.setObj(finalValue);
                                        campiDisattivati.add(to);
                                        campiTriggerSospesi.remove(to);
                                    }
                                }
                                // Only the first row is used.
                                break;
                            }
                        } else {
                            for (int i = 0; i < triggerr.length(); i++) {
                                JSONObject triggerrRow = triggerr.getJSONObject(i);
                                String to = triggerrRow.optString("TO", "");
                                to = Operazionale.nomeCampoInChiaveEspressione(to);
                                // A query with no rows marks each target that is not yet filled as
                                // waiting.
                                if (!campiDisattivati.contains(to) && !campiTriggerSospesi.contains(to)) {
                                    campiTriggerSospesi.add(to);
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < triggerr.length(); i++) {
                            JSONObject triggerrRow = triggerr.getJSONObject(i);
                            // Without SQL, FROM is resolved against the record values and
                            // dataSource.
                            String finalValue = Operazionale.stringByReplacingVariableDescription(context, triggerrRow.optString("FROM", ""),
                                    v, dataSource, null);
                            String to = triggerrRow.optString("TO", "");
                            to = Operazionale.nomeCampoInChiaveEspressione(to);
                            SynconeCampo campo = recordModel.get(to);
                            if (campo != null) {
                                campo.setObj(finalValue);
                                campiDisattivati.add(to);
                                campiTriggerSospesi.remove(to);
                            }
                        }
                    }
                } else {
                    // Failed conditions mark every target as waiting, including targets already
                    // filled.
                    for (int i = 0; i < triggerr.length(); i++) {
                        String to = Operazionale.nomeCampoInChiaveEspressione(triggerr.getJSONObject(i).optString("TO", ""));
                        campiTriggerSospesi.add(to);
                    }
                }
            }
        } catch (JSONException ex) {
            Timber.w(ex);
        }
    }

    /**
     * Runs each "triggerw" entry in order inside one database opening. It closes the database only
     * when openDatabase reported that this call opened it. An entry that throws is logged and does
     * not stop the entries after it.
     */
    public static void eseguiTriggerScrittura(Context context, Syncone syncone, SynconeTable table, ContentValues recordChanges,
                                              Operazionale.DataSource dataSource) {
        JSONObject params = table.getParametriOrEmpty();
        JSONArray triggerw = params.optJSONArray("triggerw");
        if (triggerw != null && triggerw.length() > 0) {
            boolean opened = syncone.openDatabase();
            for (int i = 0; i < triggerw.length(); i++) {
                JSONObject triggerRow = triggerw.optJSONObject(i);
                if (triggerRow != null) {
                    try {
                        eseguiTriggerScrittura(context, syncone, recordChanges, triggerRow, dataSource);
                    } catch (JSONException ex) {
                        Timber.w(ex);
                    }
                }
            }
            if (opened) syncone.closeDatabase();
        }
    }

    /**
     * All "cond" entries must hold for the SQL to run. A missing "sql" key throws to the caller.
     */
    public static void eseguiTriggerScrittura(Context context, Syncone syncone, ContentValues recordValues, JSONObject triggerScrittura,
                                              Operazionale.DataSource dataSource) throws JSONException {
        boolean condMet = true;
        JSONArray triggerCond = triggerScrittura.optJSONArray("cond");
        if (triggerCond != null) {
            for (int i = 0; i < triggerCond.length(); i++) {
                if (!condizione(triggerCond.getJSONObject(i), recordValues)) {
                    condMet = false;
                    break;
                }
            }
        }
        if (condMet) {
            String sql = Operazionale.stringByReplacingVariableDescription(context, triggerScrittura.getString("sql"), recordValues, dataSource, null, true);
            if (StringUtils.isNotBlank(sql)) {
                boolean opened = syncone.openDatabase();
                try {
                    // One tid fills the placeholders and is passed to inserisciTidInUpdateSQL.
                    // Rows are then re-read by tid = newtid, so only rows the statement left with
                    // that tid are synced.
                    long newtid = SynconeUtils.getTidNow();
                    sql = sql
                            .replace("*NUSER*", syncone.getUserInfo().getAsString("username"))
                            .replace("*NTID*", String.valueOf(newtid))
                            .replace("*NOW*", String.valueOf(newtid))
                            .replace("*LANG*", context.getString(R.string.LANG));
                    sql = SQLUtils.inserisciTidInUpdateSQL(sql, newtid);
                    syncone.getSQLiteDatabase().execSQL(sql);
                    // The table name is parsed from the executed statement; when none is found,
                    // the statement still runs but nothing is synced.
                    String tablename = SQLUtils.getNomeTabellaFromUpdateSQL(sql);
                    if (StringUtils.isNotBlank(tablename)) {
                        List<ContentValues> records = syncone.modelForTable(tablename, null, null, "tid = ?", new String[]{String.valueOf(newtid)});
                        syncone.updateRecords(tablename, records);
                        syncone.flagAutoSync();
                    }
                } catch (Exception ex) {
                    // Any failure is logged, and the database is still closed below when this call
                    // opened it.
                    Timber.w(ex);
                }
                if (opened) syncone.closeDatabase();
            }
        }
    }

    /**
     * CO codes: 1 is equal and 2 is not equal, compared numerically within 0.0001 when the record
     * value is a Number and as strings otherwise. 3 is <, 4 is ≤, 5 is > and 6 is ≥. 7 is inside
     * [V1, V2], 8 is outside it and 9 is a substring match. A NaN operand makes the comparisons in
     * 3–7 false and 8 true.
     */
    protected static boolean condizione(JSONObject condJSON, ContentValues recordValues) throws JSONException {
        int kind = condJSON.getInt("CO");
        String field = Operazionale.nomeCampoInChiaveEspressione(condJSON.getString("C"));
        switch (kind) {
            case 1:
            case 2:
                boolean eguale;
                if (recordValues.get(field) instanceof Number) {
                    eguale = Math.abs(toDoubleOrNaN(recordValues.get(field)) - toDoubleOrNaN(condJSON.opt("V1"))) < 0.0001;
                } else {
                    eguale = StringUtils.equals(recordValues.getAsString(field), condJSON.optString("V1"));
                }
                if (kind == 1) return eguale;
                else return !eguale;
            case 0x03:
                // The tolerance means near-equal values are not "less": 4.99995 + 0.0001 =
                // 5.00005, which is not < 5.
                return toDoubleOrNaN(recordValues.get(field)) + 0.0001 < toDoubleOrNaN(condJSON.opt("V1"));
            case 0x04:
                // Near-equal values still count here: 5.00005 − 0.0001 = 4.99995 ≤ 5.
                return toDoubleOrNaN(recordValues.get(field)) - 0.0001 <= toDoubleOrNaN(condJSON.opt("V1"));
            case 0x05:
                return toDoubleOrNaN(recordValues.get(field)) - 0.0001 > toDoubleOrNaN(condJSON.opt("V1"));
            case 6:
                return toDoubleOrNaN(recordValues.get(field)) + 0.0001 >= toDoubleOrNaN(condJSON.opt("V1"));
            case 0x07:
            case 0x08:
                double dub = toDoubleOrNaN(recordValues.get(field));
                double minore = toDoubleOrNaN(condJSON.opt("V1")) - 0.0001;
                double maggiore = toDoubleOrNaN(condJSON.opt("V2")) + 0.0001;
                // With V1 10 and V2 20, a value of 9.99995 still counts as inside.
                boolean dentro = minore <= dub && dub <= maggiore;
                if (kind == 0x07) return dentro;
                else return !dentro;
            case 0x09:
                return StringUtils.contains(recordValues.getAsString(field), condJSON.optString("V1"));
        }
        // Unknown codes impose no restriction.
        return true;
    }

    /**
     * Returns NaN for null, for an unparsable string and for any other type, so that a missing or
     * non-numeric value fails the numeric comparisons instead of throwing.
     */
    protected static double toDoubleOrNaN(Object val) {
        if (val == null) return Double.NaN;
        else if (val instanceof Number) {
            return ((Number) val).doubleValue();
        } else if (val instanceof String) {
            try {
                return Double.valueOf((String) val);
            } catch (NumberFormatException ex) {
                return Double.NaN;
            }
        } else return Double.NaN;
    }

}
