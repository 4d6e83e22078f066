/*
 * Static helpers that apply a package to a Syncone database. checkConditions tests a condition
 * object's "tables" and "fields" lists against so_tables and so_fields, where a "!" prefix inverts
 * an entry. It throws a localized PACKAGE_MISMATCH exception at the first entry that fails.
 * executeActions handles "additionals_tables" and "duplications_tables" actions. For each, it
 * appends a table name to the matching JSON array inside the param column of a so_tables row,
 * rewrites that row with a fresh tid, and records the changed table names in the Syncone's
 * didUpdateEvent.
 */
package info.done.syncone;

import android.content.ContentValues;

import info.done.nios4.R;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SynconePackageUtils {

    /**
     * Checks condition into "condition" package param
     * @param syncone
     * @param condition
     * @throws SynconeException
     */
    public static void checkConditions(Syncone syncone, JSONObject condition) throws SynconeException {
        // A null condition means there is nothing to check, so the method returns without error.
        if (condition == null) return;

        // -- "tables"
        {
            JSONArray tables = condition.optJSONArray("tables");
            if (tables != null) {
                for (int i = 0; i < tables.length(); i++) {
                    String entry = tables.optString(i);
                    if (StringUtils.isNotBlank(entry)) {
                        // A "!" prefix inverts the test: "!orders" passes only when no so_tables
                        // row matches "orders". Matching uses LIKE, so % and _ act as wildcards
                        // and ASCII letters compare without regard to case.
                        boolean negation = StringUtils.startsWith(entry, "!");
                        if (negation) entry = entry.substring(1);

                        boolean ok = syncone.modelHasRecords("so_tables", "tablename LIKE ?", new String[] { entry });
                        if ((!negation && !ok) || (negation && ok)) {
                            // The message quotes the raw entry, "!" included.
                            throw new SynconeException.Localized("Table condition not satisfied: " + tables.optString(i), R.string.PACKAGE_MISMATCH);
                        }
                    }
                }
            }
        }

        // -- "fields"
        {
            JSONArray fields = condition.optJSONArray("fields");
            if (fields != null) {
                for (int i = 0; i < fields.length(); i++) {
                    String entry = fields.optString(i);
                    if (StringUtils.isNotBlank(entry)) {
                        boolean negation = StringUtils.startsWith(entry, "!");
                        if (negation) entry = entry.substring(1);

                        // The entry is split at the first dot only: "orders.total" yields
                        // ["orders", "total"] and "a.b.c" yields ["a", "b.c"]; entries without a
                        // dot are skipped and never fail.
                        String[] splitted = StringUtils.splitByWholeSeparator(entry, ".", 2);
                        if (splitted.length == 2) {
                            // The two parts bind in order to tablename and fieldname.
                            boolean ok = syncone.modelHasRecords("so_fields", "tablename LIKE ? AND fieldname LIKE ?", splitted);
                            if ((!negation && !ok) || (negation && ok)) {
                                throw new SynconeException.Localized("Field condition not satisfied: " + fields.optString(i), R.string.PACKAGE_MISMATCH);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Execute actions into "actions" package param
     * @param syncone
     * @param actions
     */
    public static void executeActions(Syncone syncone, JSONArray actions) {
        // A null array is a no-op; entries that are not JSON objects, and unknown action names,
        // are skipped.
        if (actions == null) return;

        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null) {

                String actionName = action.optString("action");
                boolean duplicate = false;
                // Duplications share the additionals branch and differ only in the param key they
                // write to.
                if (StringUtils.equals(actionName, "duplications_tables")) {
                    duplicate = true;
                    actionName = "additionals_tables";
                }

                if (StringUtils.equals(actionName, "additionals_tables")) {
                    // tap
                    String tap = action.optString("tap");
                    // tablename
                    String tableName = action.optString("tablename");

                    // tap names the existing so_tables row to change, and tablename is the value
                    // appended to its list; the action is skipped unless both are given.
                    if (StringUtils.isNotBlank(tap) && StringUtils.isNotBlank(tableName)) {
                        // The lookup matches tap exactly with "=", not LIKE; an unknown tap is
                        // skipped silently.
                        ContentValues tableValues = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename= ?", new String[] { tap }));
                        if (tableValues != null) {
                            JSONObject tableParam;
                            try {
                                // A missing or invalid param becomes an empty object, so the row
                                // is written back with only the new array in param.
                                tableParam = new JSONObject(tableValues.getAsString("param"));
                            } catch (JSONException ignored) {
                                tableParam = new JSONObject();
                            }

                            // set additionals tables
                            String jsonArrayTag = "additionals_tables";
                            if (duplicate) jsonArrayTag = "duplications_tables";

                            JSONArray additionals;
                            try {
                                // getJSONArray throws when the key is missing or holds a
                                // non-array, and the fresh array then replaces it; names are not
                                // de-duplicated, so {"additionals_tables":["a"]} plus "b" becomes
                                // ["a","b"], and repeating the action appends "b" again.
                                additionals = tableParam.getJSONArray(jsonArrayTag);
                            } catch (JSONException e) {
                                additionals = new JSONArray();
                                try {
                                    tableParam.put(jsonArrayTag, additionals);
                                } catch (JSONException ignored) {}
                            }
                            additionals.put(tableName);



                            tableValues.put("param", tableParam.toString());

                            // -- update tid
                            tableValues.put("tid", SynconeUtils.getTidNow());

                            // Rewrites the whole row with every column read above; an SQLException
                            // from replaceOrThrow is not caught here and reaches the caller.
                            syncone.sqlite.replaceOrThrow("so_tables", null, tableValues);

                            // -- trigger default didUpdateEvent
                            syncone.didUpdateEvent.getTablesNames().add("so_tables");
                            syncone.didUpdateEvent.getTablesNames().add(tap);
                        }
                    }
                }
            }
        }
    }
}
