/*
 * Builds the history list for one record: the rows of other tables that point to the record
 * `gguid` of `tableName` through link fields. `getRows` finds the link fields in `so_fields` and
 * queries each linking table once. Where a row has a parent, it swaps the row for that parent. It
 * drops tables the user may not see, keeps one entry per shown record and sorts by `tidc`. The
 * `getRow*` methods then turn each result entry into display text. They read the `tap` column of
 * the entry and share per-instance caches keyed by table name.
 */
package info.done.nios4.editing.dettaglio;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Storico {

    private Syncone syncone;
    private String tableName;
    /**
     * Identifier of the record whose history is listed; it is compared with LIKE against every
     * `gguid_<fieldname>` link column.
     */
    private String gguid;

    /**
     * Short-mode date and time formatter used by `getRowDateFormatted`.
     */
    private DateFormat tidcDateFormat = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, true);

    public Storico(Syncone syncone, String tableName, String gguid) {
        this.syncone = syncone;
        this.tableName = tableName;
        this.gguid = gguid;
    }

    public List<ContentValues> getRows() {

        // `openDatabase` reports whether this call opened the database; it is closed at the end
        // only in that case, so a caller that already had it open keeps it open.
        boolean daChiudere = syncone.openDatabase();

        //prendo l'elenco di tutti i campi che collegano la tabella principale ad un'altra
        Map<String, List<ContentValues>> linkedFields = new HashMap<>();
        // Field definitions with fieldtype 20 are read, and those whose JSON `param` names
        // `tableName` in `ntab` (case-insensitive) are grouped by their own table. A field whose
        // `param` is not valid JSON or has no `ntab` is skipped by the empty catch.
        List<ContentValues> fields = syncone.modelForTable("so_fields", null, null, "fieldtype = ? ", new String[]{String.valueOf(20)});
        for (ContentValues field : fields) {
            try {
                JSONObject param = new JSONObject(field.getAsString("param"));
                String ntab = param.getString("ntab");
                if (!StringUtils.isBlank(ntab) && StringUtils.equalsIgnoreCase(ntab, tableName)) {
                    // Lowercasing the key makes table names that differ only in case share one
                    // entry and one query.
                    String tablename = field.getAsString("tablename").toLowerCase();
                    List<ContentValues> tableFields = linkedFields.get(tablename);
                    if (tableFields == null) {
                        tableFields = new ArrayList<>();
                        linkedFields.put(tablename, tableFields);
                    }
                    tableFields.add(field);
                }
            } catch (JSONException e) {
            }
        }

        //cerco su tutti gli elementi di ogni tabella collegata se ci sono elementi collegati all'elemento specificato
        Map<String, ContentValues> result = new HashMap<>();
        for (Map.Entry<String, List<ContentValues>> entry : linkedFields.entrySet()) {
            String tablename = entry.getKey();
            List<ContentValues> tableFields = entry.getValue();
            List<String> whereParts = new ArrayList<>();
            Set<String> addedFieldNames = new HashSet<>();
            for (ContentValues field : tableFields) {
                // The same fieldname listed twice under one table yields a single condition.
                if (!addedFieldNames.contains(field.getAsString("fieldname"))) {
                    // For fields `cliente` and `fornitore` this builds `((gguid_cliente LIKE
                    // '<gguid>') OR (gguid_fornitore LIKE '<gguid>'))`, with the value quoted by
                    // `sqlEscapeString`.
                    whereParts.add(String.format("(%s LIKE %s)", "gguid_" + field.getAsString("fieldname"), DatabaseUtils.sqlEscapeString(gguid)));
                    addedFieldNames.add(field.getAsString("fieldname"));
                }
            }
            String where = "(" + StringUtils.join(whereParts, " OR ") + ")";
            // Only rows with `eli = 0` are taken.
            List<ContentValues> rows = syncone.modelForTable(tablename, null, null, "eli = 0 AND " + where, null);
            for (ContentValues row : rows) {
                boolean hasTap = false;
                String rowTableName = tablename;
                String gguidp = row.getAsString("gguidp");
                String tap = row.getAsString("tap");
                // A row with both `gguidp` and `tap` set is listed as its parent record, found in
                // table `tap` by `gguidp`, not as itself.
                if (StringUtils.isNotBlank(gguidp) && StringUtils.isNotBlank(tap)) {
                    hasTap = true;
                    rowTableName = tap;
                }
                // Visibility is checked on the table that will be shown, so for a child row this
                // is the parent's table; null skips the row.
                ContentValues rowTableInfo = getTableInfoIfVisible(rowTableName);
                //controllo che l'utente debba poter vedere lo storico di questa tabella
                if (rowTableInfo != null) {
                    // A parent that cannot be found comes back null and the row is skipped.
                    ContentValues rowParent = !hasTap ? row : syncone.modelForTable(tap, gguidp);
                    // Entries are keyed by the shown record's gguid, so several linking rows, or
                    // several children of one parent, give one entry; the first one seen is kept.
                    if (rowParent != null && !result.containsKey(rowParent.getAsString("gguid"))) {
                        ContentValues rowResult = new ContentValues();
                        rowResult.put("gguid", rowParent.getAsString("gguid"));
                        // `tap` in the result always holds the table to display, also for rows
                        // without a parent, because the `getRow*` methods look everything up by
                        // it.
                        rowResult.put("tap", rowTableName);
                        rowResult.put("tidc", rowParent.getAsLong("tidc"));
                        rowResult.put("arc", rowParent.getAsInteger("arc"));
                        // Only columns named as local variables in the table's title format are
                        // copied, since `getRowTitle` only needs those.
                        Map<String, Set<String>> expressionFieldsNames = Operazionale.expressionFieldsNames(getTableTitleFormat(rowTableName));
                        Set<String> rowLocalFieldsNamesSet = expressionFieldsNames.get("local");
                        if (rowLocalFieldsNamesSet != null && rowLocalFieldsNamesSet.size() > 0) {
                            List<ContentValues> rowTableFields = getTableFields(rowTableName);
                            for (ContentValues field : rowTableFields) {
                                String fieldname = field.getAsString("fieldname");
                                if (rowLocalFieldsNamesSet.contains(fieldname)) {
                                    // A column the user may not display is left out unless the
                                    // user is an admin, so the title is built without it.
                                    if (syncone.isUserAllowed(field.getAsLong("displayable")) || syncone.getDatabase().admin) {
                                        rowResult.put(fieldname, rowParent.getAsString(fieldname));
                                    }
                                }
                            }
                        }
                        result.put(rowParent.getAsString("gguid"), rowResult);
                    }
                }
            }
        }

        if (daChiudere)
            syncone.closeDatabase();

        List<ContentValues> resultList = new ArrayList<>(result.values());
        // Oldest first. The long difference is reduced to -1, 0 or 1 rather than cast to int,
        // where a large gap could lose its sign.
        Collections.sort(resultList, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues cv1, ContentValues cv2) {
                long diff = cv1.getAsLong("tidc") - cv2.getAsLong("tidc");
                return (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
            }
        });

        return resultList;
    }

    public String getRowDateFormatted(ContentValues cv) {
        // `tidc` is turned into a date by `getDateFromTidUTC` and then formatted with the short
        // formatter.
        return tidcDateFormat.format(SynconeUtils.getDateFromTidUTC(cv.getAsLong("tidc").longValue()));
    }

    /**
     * Returns `tablelabel` from `so_tables` when the table is visible and the label is not blank.
     * Otherwise it returns the raw `tap` name, or "" if that is blank.
     */
    public String getRowTableLabel(ContentValues cv) {
        String tablename = cv.getAsString("tap");
        ContentValues tableInfo = getTableInfoIfVisible(tablename);
        if (tableInfo != null && StringUtils.isNotBlank(tableInfo.getAsString("tablelabel")))
            return tableInfo.getAsString("tablelabel");
        return StringUtils.defaultIfBlank(cv.getAsString("tap"), "");
    }

    public boolean getRowArc(ContentValues cv) {
        return (cv.getAsInteger("arc") > 0);
    }

    /**
     * Fills the table's title format with the copied columns and the field format info. It falls
     * back to the UNTITLED string when the result is blank, for example when the table has no
     * title format.
     */
    public String getRowTitle(ContentValues cv, Context context) {
        String tablename = cv.getAsString("tap");
        String rowTitleFormat = Operazionale.stringByReplacingVariableDescription(context, getTableTitleFormat(tablename), cv, null, getTableTitleFormatInfo(tablename));
        return StringUtils.defaultIfBlank(rowTitleFormat, context.getString(R.string.UNTITLED));
    }

    /**
     * Lazily filled, never cleared: each table's field list is read once per instance.
     */
    private Map<String, List<ContentValues>> TABLE_FIELDS_BY_TABLENAME_BUFFER = new HashMap<>();
    private List<ContentValues> getTableFields(String tablename) {
        if (!TABLE_FIELDS_BY_TABLENAME_BUFFER.containsKey(tablename)) {
            TABLE_FIELDS_BY_TABLENAME_BUFFER.put(tablename, syncone.modelForTable("so_fields", null, null, "tablename LIKE ?", new String[]{tablename}));
        }
        return TABLE_FIELDS_BY_TABLENAME_BUFFER.get(tablename);
    }

    private Map<String, ContentValues> TABLE_INFO_BY_TABLENAME_BUFFER = new HashMap<>();
    /**
     * Returns the `so_tables` row only if the user has the `displayable` permission and also
     * `syncyes` or `syncsel`. Blank names and names starting with `so_` give null without a query.
     * Null results are cached too, because the check uses `containsKey`, so a hidden table is
     * queried only once.
     */
    private ContentValues getTableInfoIfVisible(String tablename) {
        if (!TABLE_INFO_BY_TABLENAME_BUFFER.containsKey(tablename)) {
            ContentValues cv = null;
            if (!StringUtils.isBlank(tablename) && !StringUtils.startsWith(tablename, "so_")) {
                cv = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename LIKE ?", new String[]{tablename}));
                if (cv != null) {
                    boolean visible = syncone.isUserAllowed(cv.getAsLong("displayable"));
                    boolean isTurboOrSelect = syncone.isUserAllowed(cv.getAsLong("syncyes").longValue()) || syncone.isUserAllowed(cv.getAsLong("syncsel").longValue());
                    if (!visible || !isTurboOrSelect) {
                        cv = null;
                    }
                }
            }
            TABLE_INFO_BY_TABLENAME_BUFFER.put(tablename, cv);
        }
        return TABLE_INFO_BY_TABLENAME_BUFFER.get(tablename);
    }

    private Map<String, String> TABLE_TITLE_FORMAT_BY_TABLENAME_BUFFER = new HashMap<>();
    private String getTableTitleFormat(String tablename) {
        if (!TABLE_TITLE_FORMAT_BY_TABLENAME_BUFFER.containsKey(tablename)) {
            String format = null;
            ContentValues tableInfo = getTableInfoIfVisible(tablename);
            if (tableInfo != null) {
                try {
                    // The title comes from `param.list_layout.title`. A blank title, a missing key
                    // or invalid JSON leaves it null, and that null is cached as well.
                    JSONObject param = new JSONObject(tableInfo.getAsString("param"));
                    JSONObject listLayout = param.getJSONObject("list_layout");
                    format = StringUtils.defaultIfBlank(listLayout.getString("title"), null);
                } catch (JSONException e) {
                }
            }
            TABLE_TITLE_FORMAT_BY_TABLENAME_BUFFER.put(tablename, format);
        }
        return TABLE_TITLE_FORMAT_BY_TABLENAME_BUFFER.get(tablename);
    }

    private Map<String, Map<String, Map<String, Object>>> TABLE_TITLE_FORMAT_INFO_BY_TABLENAME_BUFFER = new HashMap<>();
    private Map<String, Map<String, Object>> getTableTitleFormatInfo(String tablename) {
        if (!TABLE_TITLE_FORMAT_INFO_BY_TABLENAME_BUFFER.containsKey(tablename)) {
            // Format info for a table is built from its cached field list and kept for later
            // titles.
            Map<String, Map<String, Object>> info = SynconeUtils.buildFormatInfo(getTableFields(tablename));
            TABLE_TITLE_FORMAT_INFO_BY_TABLENAME_BUFFER.put(tablename, info);
        }
        return TABLE_TITLE_FORMAT_INFO_BY_TABLENAME_BUFFER.get(tablename);
    }
}
