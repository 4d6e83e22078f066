/*
 * Holds the editable rows of one table shown as a grid in memory, tracks which rows are new,
 * deleted or reordered, and writes those changes back to the Syncone database. The constructor
 * reads the table's metadata, fields, modifiers, notes, scripts, expressions and read triggers
 * once; rows then come from loadRowsFromDB or restoreInstanceState and are edited through rowAdd,
 * rowRemove and didChangeObject. Each field change cascades into read triggers, expression
 * recalculation and value-changed scripts, with flags that block reentry and defer a single
 * notification to the outermost call. The check methods each show a dialog and return false on the
 * first problem, and saveChanges deletes, writes, runs write triggers and post-save scripts, then
 * resets the change tracking.
 */
package info.done.nios4.editing.grid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.editing.Commenti;
import info.done.nios4.editing.ContatoriUtils;
import info.done.nios4.editing.ControlloLimiti;
import info.done.nios4.editing.FinalizeUpdateCampo;
import info.done.nios4.editing.Modificatore;
import info.done.nios4.editing.Trigger;
import info.done.nios4.editing.dettaglio.DettaglioFragment;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.espressioni.OperazionaleUtils;
import info.done.nios4.reminders.ReminderUtils;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.stampa.PrintManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeContatore;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Serves as owner of every SynconeCampo it builds, so each field reports its changes to
 * didChangeObject; it also resolves expression variables and backs the script TableView object.
 */
public class GridManager implements SynconeCampo.Owner, Operazionale.DataSource, ScriptLibrary.TableView.Implementation {

    /**
     * Receives the names of the fields that changed once an edit cascade has finished; it starts
     * as the owner and can be replaced through setListener.
     */
    public interface Listener {
        void hadCampiUpdated(@NonNull GridManager grid, @NonNull Set<String> nomiCampo);
    }

    /**
     * The parent record's editor: it supplies the parent table, gguid, eli flag and uta that new
     * rows inherit, resolves variables starting with $ and {, and redraws the grid view.
     */
    public interface Owner extends Listener, Operazionale.DataSource {
        @NonNull SynconeTable getTable();
        @NonNull String getGguid();
        boolean isEli();
        @Nullable String getUTA();
        void refreshGridView(@NonNull String nomeTabella, boolean needsSync);
    }

    private Activity context;
    private Syncone syncone;
    private SynconeFileManager fileManager;
    private @Nullable Owner owner;
    private @Nullable Listener listener;
    private String tableName;
    private SynconeTable table;

    /**
     * so_fields rows of this table that are not eliminated, ordered by columnindex and then ind;
     * fieldsByName indexes the same ContentValues by fieldname.
     */
    private List<ContentValues> fields = new ArrayList<>();
    /**
     * Names of NODUP fields the current user may both view and edit; it is filled only when the
     * grid is editable.
     */
    private List<String> fieldsNoDuplicable = new ArrayList<>();
    /**
     * Names of fields of global counter type; they drive checkContatori, cloud increments and
     * counter assignment in saveChanges.
     */
    private List<String> fieldsCounters = new ArrayList<>();
    private Map<String, ContentValues> fieldsByName = new HashMap<>();

    /**
     * Rows in display order, each mapping a field name to its SynconeCampo; rowsAdded holds rows
     * not yet written to the database and rowsDeleted holds removed rows that saveChanges must
     * kill.
     */
    private List<Map<String, SynconeCampo>> rows = new ArrayList<>();
    private Set<Map<String, SynconeCampo>> rowsAdded = new HashSet<>();
    private Set<Map<String, SynconeCampo>> rowsDeleted = new HashSet<>();
    /**
     * Package-private so the Icepick injector can read and write it; set by markRowsMoved and
     * cleared after a save.
     */
    boolean rowsMoved = false;

    /**
     * Cleared while a subtable field's update is being finalized, so changes made during that step
     * do not start another finalization.
     */
    private boolean abbinamentiEnabled = true;

    /**
     * Read triggers keyed by every field named in their "key" list, so a trigger that lists two
     * keys appears under both.
     */
    private Map<String, List<JSONObject>> triggerLetturaDependencies = new HashMap<>();
    /**
     * True while the outermost read-trigger run is active, so nested field changes add to the same
     * calculated and blanked sets instead of clearing them.
     */
    private boolean triggerLetturaLoop = false;
    private Set<String> triggerLetturaCampiCalcolati = new HashSet<>();
    private Set<String> triggerLetturaCampiSbiancati = new HashSet<>();

    /** Indicizzati per campo valore */
    private ListOrderedMap<String, Modificatore> modificatoriByCampoValore = new ListOrderedMap<>();

    /**
     * Only notes whose notes table exists in so_tables are kept.
     */
    private List<Commenti> commenti = new ArrayList<>();

    /**
     * By their use: scriptsValoreCambiato runs after a field changes, scriptsAggiuntaRiga after
     * rowAdd, scriptsPostSalvataggioRiga after each written row and scriptsPostEliminazioneRiga
     * after rowRemove, while scripts is only exposed through getScripts.
     */
    private List<ContentValues> scripts = new ArrayList<>();
    private List<ContentValues> scriptsValoreCambiato = new ArrayList<>();
    private List<ContentValues> scriptsAggiuntaRiga = new ArrayList<>();
    private List<ContentValues> scriptsPostSalvataggioRiga = new ArrayList<>();
    private List<ContentValues> scriptsPostEliminazioneRiga = new ArrayList<>();

    /**
     * False while expressions are being resolved or a field update is being finalized, which stops
     * recursive recalculation.
     */
    private boolean expressionsEnabled = true;
    /**
     * Local field names read by expressions or used as modifier fields; a change to any of them
     * recalculates that row's expressions.
     */
    private Set<String> expressionsFieldsDependency = new HashSet<>();
    /**
     * Parent field names read by expressions; a change to any of them recalculates every row in
     * ownerDidUpdateFields.
     */
    private Set<String> expressionsParentFieldsDependency = new HashSet<>();

    /**
     * When false, nested changes skip notifying; the outermost caller restores it and sends one
     * combined notification.
     */
    private boolean notifyOwnerCampiUpdated = true;

    /**
     * Serializable snapshots filled by saveInstanceState and read by restoreInstanceState; the
     * entry at the same index of instanceStateRowsOriginal holds only the original values of
     * fields that had changed.
     */
    @State ArrayList<HashMap<String, Object>> instanceStateRows = new ArrayList<>();
    @State ArrayList<HashMap<String, Object>> instanceStateRowsOriginal = new ArrayList<>();
    @State HashSet<Integer> instanceStateRowsAddedIndexes = new HashSet<>();
    @State HashSet<HashMap<String, Object>> instanceStateRowsDeleted = new HashSet<>();

    /**
     * Set during saveChanges when reminders were removed or updated, and read through
     * needSyncAfterSave.
     */
    private boolean needSyncAfterSave = false;

    public GridManager(@NonNull Activity aContext, @NonNull Syncone aSyncone, @NonNull SynconeFileManager aFileManager, @Nullable Owner anOwner, String aTableName) {
        context = aContext;
        syncone = aSyncone;
        fileManager = aFileManager;
        owner = anOwner;
        // The owner doubles as the listener until setListener replaces it.
        listener = anOwner;

        // openDatabase reports whether this call opened the database, and it is closed at the end
        // only in that case, so a database already opened by a caller stays open.
        boolean opened = aSyncone.openDatabase();
        tableName = aTableName;

        // Only the first so_tables row whose name matches with LIKE is used.
        ContentValues tableValues = Syncone.getFirst(aSyncone.modelForTable("so_tables", null, null, "tablename LIKE ?", new String[] {aTableName}));
        table = new SynconeTable(tableValues);

        JSONArray mods = table.getParametriOrEmpty().optJSONArray("MOD");
        if (mods != null) {
            for (int i = 0; i < mods.length(); i++) {
                JSONObject userInfo = mods.optJSONObject(i);
                if (userInfo != null) {
                    Modificatore mod = new Modificatore(userInfo);
                    // Keyed by value field, so a later modifier for the same value field replaces
                    // the earlier one while both modifier fields stay in the dependency set.
                    modificatoriByCampoValore.put(mod.getCampoValore(), mod);
                    // The modifier field counts as an expression dependency, so changing it
                    // recalculates the row.
                    expressionsFieldsDependency.add(mod.getCampoModificatore());
                }
            }
        }

        JSONArray notes = table.getParametriOrEmpty().optJSONArray("NOTE");
        if (notes != null) {
            for (int i = 0; i < notes.length(); i++) {
                JSONObject userInfo = notes.optJSONObject(i);
                if (userInfo != null) {
                    Commenti note = new Commenti(userInfo);
                    // A note is kept only when its notes table is registered in so_tables.
                    if (aSyncone.modelHasRecords("so_tables", "tablename LIKE ?", new String[] {note.getTabellaCommenti()})) {
                        commenti.add(note);
                    }
                }
            }
        }

        scripts.addAll(ScriptUtils.getScripts(aSyncone, aTableName, 24));
        scriptsValoreCambiato.addAll(ScriptUtils.getScripts(aSyncone, aTableName, 25));
        scriptsAggiuntaRiga.addAll(ScriptUtils.getScripts(aSyncone, aTableName, 16));
        scriptsPostSalvataggioRiga.addAll(ScriptUtils.getScripts(aSyncone, aTableName, 18));
        scriptsPostEliminazioneRiga.addAll(ScriptUtils.getScripts(aSyncone, aTableName, 23));

        for (SynconeTable.Espressione exp : table.getEspressioniOrEmpty()) {
            // Each expression's field names come back split into "local" and "parent" sets, which
            // feed the two dependency sets.
            Map<String, Set<String>> paths = Operazionale.expressionFieldsNames(exp.getExp());
            expressionsFieldsDependency.addAll(paths.get("local"));
            expressionsParentFieldsDependency.addAll(paths.get("parent"));
        }

        /**
         * Raccolgo i trigger di lettura, indicizzati per ogni campo indicato in "key"
         */
        JSONArray allTriggers = table.getParametriOrEmpty().optJSONArray("trigger");
        if (allTriggers != null) {
            for (int i = 0; i < allTriggers.length(); i++) {
                JSONObject trigger = allTriggers.optJSONObject(i);
                if (trigger != null) {
                    // The comma-separated keys are trimmed and reduced by
                    // nomeCampoInChiaveEspressione; for a key list of "a, b", the trigger is
                    // registered under the names derived from both a and b.
                    String[] keys = StringUtils.split(trigger.optString("key", ""), ",");
                    if (keys != null) {
                        for (String key : keys) {
                            key = key.trim();
                            String fieldName = Operazionale.nomeCampoInChiaveEspressione(key);
                            // The first trigger for a field creates that field's list.
                            if (!triggerLetturaDependencies.containsKey(fieldName)) {
                                triggerLetturaDependencies.put(fieldName, new ArrayList<JSONObject>());
                            }
                            triggerLetturaDependencies.get(fieldName).add(trigger);
                        }
                    }
                }
            }
        }

        ListOrderedMap<String, Boolean> fieldsOrder = new ListOrderedMap<>();
        fieldsOrder.put("columnindex", true);
        fieldsOrder.put("ind", true);
        fields.addAll( aSyncone.modelForTable("so_fields", null, fieldsOrder, "tablename LIKE ? AND eli == 0", new String[] {aTableName}) );
        for (ContentValues obj : fields) {
            fieldsByName.put(obj.getAsString("fieldname"), obj);
        }

        for (ContentValues campoValues: fields) {
            SynconeCampo campo = new SynconeCampo(campoValues, null, null, null);
            // A field is non-duplicable only if the grid is editable, NODUP is truthy, its ind is
            // not -10, it supports an editor, and the user may both view and edit it.
            if (isEditable() && SynconeJSONUtils.optTruthy(campo.getJsonParametriOrEmpty(), "NODUP")
                    && aSyncone.isUserAllowed(campo.getPermessiVisualizzazione()) && campo.getInd() != -10
                    && campo.supportsEditor() && aSyncone.isUserAllowed(campo.getPermessiEditazione())) {
                fieldsNoDuplicable.add(campo.getNomeCampo());
            }

            if (campo.getTipoCampo() == SynconeCampo.TIPO_CONTATORE_GLOBALE) {
                fieldsCounters.add(campo.getNomeCampo());
            }
        }

        // Closes only what this constructor opened.
        if (opened) {
            aSyncone.closeDatabase();
        }
    }

    public void setListener(Listener aListener) {
        listener = aListener;
    }

    @NonNull
    @Override
    public Syncone getSyncone() {
        return syncone;
    }

    /**
     * Loads every row of the table with no filter.
     */
    public void loadRowsFromDB() { loadRowsFromDB(null, null, new ListOrderedMap<String, Boolean>()); }

    /**
     * Loads only the rows whose gguidp equals the given parent gguid.
     */
    public void loadRowsFromDB(String gguidp) { loadRowsFromDB("gguidp = ?", new String[] { gguidp }, new ListOrderedMap<String, Boolean>()); }

    /**
     * Replaces the current rows with the query result; clear also drops pending added and deleted
     * rows, so unsaved changes are lost.
     */
    public void loadRowsFromDB(String where, String[] whereArgs, ListOrderedMap<String, Boolean> orderFields) {
        boolean opened = syncone.openDatabase();
        clear();

        if (orderFields == null) {
            orderFields = new ListOrderedMap<>();
        }
        // "ind" is appended as the last sort key, so the caller's order comes first and ind breaks
        // ties; the map passed in is modified.
        orderFields.put("ind", true);
        for (ContentValues row : syncone.modelForTable(table.getNomeTabella(), null, orderFields, where, whereArgs)) {
            // Each row is built with this grid as the owner of its fields, so later edits reach
            // didChangeObject.
            rows.add(SynconeUtils.buildRecord(row.getAsString("gguid"), fields, row, this));
        }
        Timber.v("%s: Loaded DB rows -> %d rows", toString(), rows.size(), rowsAdded.size(), rowsDeleted.size());
        if (opened) {
            syncone.closeDatabase();
        }
    }

    @SuppressWarnings("unchecked")
    public void restoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            clear();

            // Fills the @State fields through the injector before they are read below.
            Icepick.restoreInstanceState(this, savedState);

            for (int rowIndex = 0, count = instanceStateRows.size(); rowIndex < count; rowIndex++) {
                HashMap<String, Object> row = instanceStateRows.get(rowIndex);
                HashMap<String, Object> rowOriginal = instanceStateRowsOriginal.get(rowIndex);
                Object gguidObj = row.get("gguid");
                // Rows without a String gguid are skipped, but rowIndex still follows the
                // snapshot, so the added-index lookup stays aligned.
                if (gguidObj != null && gguidObj instanceof String) {
                    String gguid = (String) gguidObj;
                    // The original values are passed alongside the current ones, so the rebuilt
                    // fields can keep the values they had before editing.
                    Map<String, SynconeCampo> newRecord = SynconeUtils.buildRecord(gguid, fields, row, rowOriginal, this, false, null);
                    rows.add(newRecord);

                    if (instanceStateRowsAddedIndexes.contains(rowIndex)) {
                        rowsAdded.add(newRecord);
                    }
                }
            }

            for (HashMap<String, Object> row : instanceStateRowsDeleted) {
                Object gguidObj = row.get("gguid");
                if (gguidObj != null && gguidObj instanceof String) {
                    String gguid = (String) gguidObj;
                    // Deleted rows are rebuilt from current values only, since they are only
                    // needed to kill the records on save.
                    Map<String, SynconeCampo> newRecord = SynconeUtils.buildRecord(gguid, fields, row, this, false, null);
                    rowsDeleted.add(newRecord);
                }
            }

            Timber.v("%s: Restored instance state -> %d rows including %d new, %d deleted", toString(), rows.size(), rowsAdded.size(), rowsDeleted.size());
        }
    }

    private String getEtichettaTabellaOrRighe() {
        // Example: with owner table "orders" and grid table "orders_rows", the message names the
        // rows of the owner's table; for any other grid table, the table's own label is used.
        if (owner != null && table.getNomeTabella().equals(owner.getTable().getNomeTabella() + "_rows")) {
            return context.getString(R.string.CAMPO_OBBLIGATORIO_IN_RIGHE_TABELLA, owner.getTable().getEtichetta());
        }
        else {
            return table.getEtichetta();
        }
    }

    public SynconeTable getTable() {
        return table;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    /**
     * With an owner, editing permission comes from the parent table, so a child grid follows its
     * parent's permission.
     */
    public boolean isEditable() {
        if (owner != null) {
            return syncone.isUserAllowed(owner.getTable().getPermessiEditazione());
        } else {
            return syncone.isUserAllowed(table.getPermessiEditazione());
        }
    }

    @Override
    public List<Map<String, SynconeCampo>> getRows() {
        return rows;
    }

    public boolean isRowNew(Map<String, SynconeCampo> riga) {
        return rowsAdded.contains(riga);
    }

    public List<ContentValues> getFields() {
        return fields;
    }

    public Map<String, ContentValues> getFieldsByName() {
        return fieldsByName;
    }

    /**
     * Matches by identity (==) on the field instance, scanning rows in order; it returns null for
     * a null field or for a field that is not in any current row, such as one in a deleted row.
     */
    public Map<String, SynconeCampo> rowForCampo(SynconeCampo campo) {
        if (campo != null) {
            String nomeCampo = campo.getNomeCampo();

            for (Map<String, SynconeCampo> row : rows) {
                if (row.get(nomeCampo) == campo) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Boxed so that a field outside the rows yields null instead of -1.
     */
    public Integer rowIndexForCampo(SynconeCampo campo) {
        int index = rows.indexOf(rowForCampo(campo));
        return index >= 0 ? index : null;
    }

    @Override
    public int rowAdd() { return rowAdd(null); }

    public int rowAdd(Map<String, Object> initialValues) { return rowAdd(initialValues, false); }

    /**
     * Copies initialValues so the caller's map is not modified, and returns the new row's index,
     * which is always the last one.
     */
    public int rowAdd(Map<String, Object> initialValues, boolean skipExpressions) {
        String gguid = SynconeUtils.randomGguid();
        if (initialValues == null) {
            initialValues = new HashMap<>();
        } else {
            initialValues = new HashMap<>(initialValues);
        }

        /**
         * La nuova riga eredita chiave esterna, tabella padre, uta ed eli dall'owner
         */
        if (owner != null) {
            initialValues.put("gguidp", owner.getGguid());
            initialValues.put("tap", owner.getTable().getNomeTabella());
            initialValues.put("uta", owner.getUTA());
            // The owner's boolean eli is stored as a long, through objToLong.
            initialValues.put("eli", SynconeCampo.objToLong( owner.isEli() ));
        }

        // The row is added to both rows and rowsAdded, so saveChanges inserts it and rowRemove
        // simply forgets it.
        Map<String, SynconeCampo> newRecord = SynconeUtils.buildRecord(gguid, fields, initialValues, this, true, this);
        rows.add(newRecord);
        rowsAdded.add(newRecord);

        if (!skipExpressions) {
            // Notifications are held back while expressions resolve, then the owner gets one
            // notification listing every field name.
            boolean previousNotify = notifyOwnerCampiUpdated;
            notifyOwnerCampiUpdated = false;
            resolveExpressionsInRiga(newRecord);
            notifyOwnerCampiUpdated = previousNotify;
            if (previousNotify) {
                if (owner != null) {
                    owner.hadCampiUpdated(this, fieldsByName.keySet());
                }
            }

            // Row-added scripts run only when expressions were not skipped.
            executeScriptsOnRow(scriptsAggiuntaRiga, newRecord, null, true);
        }
        return rows.size() - 1;
    }

    public void markRowsMoved() {
        rowsMoved = true;
    }

    /**
     * Sets the eli flag on every current and deleted row; clearing eli also resets arc to 0, and
     * every row must have both "eli" and "arc" fields.
     */
    public void rowsSetEli(boolean eli) {
        long eliValue = SynconeCampo.objToLong(eli);
        Iterator rowsIt = CollectionUtils.union(rows, rowsDeleted).iterator();
        while (rowsIt.hasNext()) {
            Map<String, SynconeCampo> row = (Map<String, SynconeCampo>) rowsIt.next();
            row.get("eli").setObj(eliValue);
            if (!eli) {
                row.get("arc").setObj(0);
            }
        }
    }

    @Override
    public void rowRemove(int idx) { rowRemove(idx, true); }

    /**
     * A row that was never saved is just forgotten, while a loaded row moves to rowsDeleted so
     * saveChanges kills it; post-delete scripts run in both cases.
     */
    public void rowRemove(int idx, boolean shouldNotifyOwner) {
        Map<String, SynconeCampo> row = rows.get(idx);
        rows.remove(idx);
        if (rowsAdded.contains(row)) {
            rowsAdded.remove(row);
        } else {
            rowsDeleted.add(row);
        }

        // The removed row is passed to the scripts even though it is no longer in rows.
        executeScriptsOnRow(scriptsPostEliminazioneRiga, row, null, true);

        if (shouldNotifyOwner) {
            if (owner != null) {
                owner.hadCampiUpdated(this, fieldsByName.keySet());
            }
        }
    }

    /**
     * Indexes are sorted and removed from highest to lowest so earlier removals do not shift later
     * ones; for {1, 3}, index 3 goes first, then 1. The owner is notified once at the end.
     */
    public void rowsRemove(Set<Integer> indexes) {
        List<Integer> indexesInt = new ArrayList<>(indexes);
        Collections.sort(indexesInt);
        for (int j = indexesInt.size() - 1; j >= 0; j--) {
            rowRemove(indexesInt.get(j), false);
        }
        if (owner != null) {
            owner.hadCampiUpdated(this, fieldsByName.keySet());
        }
    }

    public void rowsRemoveAll() {
        Set<Integer> indexes = new HashSet<>();
        // Collects every index from 0 to the row count minus one.
        for (int i = 0; i < rows.size(); i++) {
            indexes.add(i);
        }
        rowsRemove(indexes);
    }

    /**
     * Torna true se rowsAdded, rowsDeleted o rowsMoved non sono vuoti
     * oppure se almeno uno dei SynconeCampo e' cambiato
     */
    public boolean hasChanges() {
        if (rowsMoved) {
            return true;
        }
        if (!rowsAdded.isEmpty()) {
            return true;
        }
        if (!rowsDeleted.isEmpty()) {
            return true;
        }
        for (Map<String, SynconeCampo> row : rows) {
            for (SynconeCampo campo : row.values()) {
                if (campo.isChanged()) {
                    return true;
                }
                // With an owner, a uta different from the owner's also counts as a change, since
                // saveChanges overwrites uta with the owner's value.
                if (owner != null && campo.getNomeCampo().equals("uta")) {
                    if (!campo.getObj().equals(owner.getUTA())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Controlla che nessun campo obbligatorio sia vuoto, mostra un messaggio di errore altrimenti.
     * Restituisce TRUE se nessun campo e' vuoto
     */
    public boolean checkObbligatori() {
        // Scans field by field in field order, then row by row, so only the first empty mandatory
        // field found is reported; rowIdx + 1 gives a 1-based row number, so index 0 is shown as
        // row 1.
        for (ContentValues campoValues : fields) {
            String nomeCampo = campoValues.getAsString("fieldname");

            for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
                Map<String, SynconeCampo> row = rows.get(rowIdx);
                SynconeCampo campo = row.get(nomeCampo);
                if (campo != null && campo.isObbligatorio() && campo.isEmpty()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.EMPTY_MANDATORY_FIELD);
                    builder.setMessage(context.getString(R.string.CAMPO_OBBLIGATORIO_IN_RIGA, campo.getEtichettaColonna(), getEtichettaTabellaOrRighe(), rowIdx + 1));
                    builder.setPositiveButton(R.string.OK, null);
                    builder.show();

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only local databases are checked; a remote one returns true at once. When rows are being
     * added and the table limit is not valid, it shows the limit dialog and returns false, but
     * with five or fewer records left (limit 100, used 96 leaves 4) it sets outEnoughRecordsLeft
     * to true and still returns true.
     */
    public boolean checkLimitiDatabase(MutableBoolean outEnoughRecordsLeft) {
        if (!syncone.getDatabase().local) {
            return true;
        }

        if (rowsAdded.size() > 0) {
            ControlloLimiti.InfoLimite infoLimite = ControlloLimiti.controllaTabella(context, syncone, table);
            if (infoLimite != null) {
                if (!infoLimite.isValido()) {
                    ControlloLimiti.mostraDialogLimiteRaggiunto(context, getEtichettaTabellaOrRighe());
                    return false;
                } else {
                    if (infoLimite.getLimite() - infoLimite.getUtilizzato() <= 5) {
                        if (outEnoughRecordsLeft != null) {
                            outEnoughRecordsLeft.setTrue();
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Torna TRUE se nessun campo NODUP ha valori duplicati
     */
    public boolean checkCampiNonDuplicabili() {
        if (fieldsNoDuplicable.size() > 0 && rows.size() > 0) {
            int rowsCount = rows.size();

            /**
             * Controlla i duplicati fra righe della memoria
             */
            for (String nomeCampo : fieldsNoDuplicable) {
                // Compares every pair with i < j; 3 rows give (0,1), (0,2) and (1,2). Empty values
                // are skipped, and equality uses equals on the stored objects.
                for (int i = 0; i < rowsCount; i++) {
                    for (int j = i + 1; j < rowsCount; j++) {
                        SynconeCampo campoI = rows.get(i).get(nomeCampo);
                        SynconeCampo campoJ = rows.get(j).get(nomeCampo);
                        if (campoI != null && campoJ != null) {
                            if (!campoI.isEmpty() && !campoJ.isEmpty()) {
                                if (campoI.getObj().equals(campoJ.getObj())) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(getEtichettaTabellaOrRighe() + " - " + String.format(context.getString(R.string.FIELD_NODUP_ERROR), campoI.getEtichettaColonna(), campoI.getObj().toString()));
                                    builder.setPositiveButton(R.string.OK, null);
                                    builder.show();
                                    return false;
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Controlla i duplicati fra righe temporanee e il database.
             */
            boolean opened = syncone.openDatabase();
            // The database check leaves out eliminated records and, with an owner, records of the
            // current parent, whose values are the in-memory rows compared above.
            String filtroRowsDB = "eli = 0 " + (owner != null ? " AND gguidp != " + DatabaseUtils.sqlEscapeString(owner.getGguid()) : " ");
            for (String nomeCampo : fieldsNoDuplicable) {
                for (Map<String, SynconeCampo> row : rows) {
                    SynconeCampo campo = row.get(nomeCampo);

                    if (campo != null && !campo.isEmpty()) {
                        // The column name is backquoted and the value is compared through its
                        // string form.
                        if (syncone.modelHasRecords(tableName, filtroRowsDB + " AND `" + nomeCampo + "` = ?", new String[]{campo.getObj().toString()})) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(getEtichettaTabellaOrRighe() + " - " + String.format(context.getString(R.string.FIELD_NODUP_ERROR), campo.getEtichettaColonna(), campo.getObj().toString()));
                            builder.setPositiveButton(R.string.OK, null);
                            builder.show();
                            // Closes before the early return, when this method opened the
                            // database.
                            if (opened) {
                                syncone.closeDatabase();
                            }
                            return false;
                        }
                    }
                }
            }

            if (opened) {
                syncone.closeDatabase();
            }
        }
        return true;
    }

    /**
     * For every non-empty global counter value in every row, ContatoriUtils decides whether the
     * value is allowed, given the row's gguid and the date field named in the counter's cmpdata
     * parameter, if there is one.
     */
    public boolean checkContatori() {
        if (fieldsCounters.size() > 0 && rows.size() > 0) {
            for (String nomeCampoContatore : fieldsCounters) {
                for (Map<String, SynconeCampo> row : rows) {
                    SynconeCampo campoContatore = row.get(nomeCampoContatore);
                    if (campoContatore != null && !campoContatore.isEmpty()) {
                        String nomeCampoData = Operazionale.nomeCampoInChiaveEspressione(campoContatore.getJsonParametriOrEmpty().optString("cmpdata"));
                        SynconeCampo campoData = StringUtils.isNotBlank(nomeCampoData) ? row.get(nomeCampoData) : null;
                        String gguidRiga = row.get("gguid").getObj().toString();
                        if (!ContatoriUtils.checkValoreNonDuplicabile(syncone, gguidRiga, campoContatore, campoData)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(getEtichettaTabellaOrRighe() + " - " + String.format(context.getString(R.string.FIELD_NODUP_ERROR), campoContatore.getEtichettaColonna(), campoContatore.getObj().toString()));
                            builder.setPositiveButton(R.string.OK, null);
                            builder.show();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Counter fields of new rows that are still empty and untouched need a value assigned before
     * or during save.
     */
    private List<SynconeCampo> getCampiContatoreDaImpostare() {
        List<SynconeCampo> campiContatoreDaImpostare = new ArrayList<>();
        if (fieldsCounters.size() > 0 && rowsAdded.size() > 0) {
            for (String nomeCampoContatore : fieldsCounters) {
                for (Map<String, SynconeCampo> row : rowsAdded) {
                    SynconeCampo campoContatore = row.get(nomeCampoContatore);
                    if (campoContatore != null && !campoContatore.isChanged() && campoContatore.isEmpty()) {
                        campiContatoreDaImpostare.add(campoContatore);
                    }
                }
            }
        }
        return campiContatoreDaImpostare;
    }

    /**
     * For a remote database, it asks the cloud for as many values as each counter id needs; two
     * new rows using counter "G1" ask for 2. callback.done runs in every branch, including no
     * network and errors, in which case the fields stay empty.
     */
    public void incrementaContatoriCloud(@NonNull final ContatoriCloudCallback callback) {
        if (! syncone.getDatabase().local) {
            final List<SynconeCampo> campiContatoreDaImpostare = getCampiContatoreDaImpostare();
            if (campiContatoreDaImpostare.size() > 0) {
                Map<String, Long> valoriNecessari = new HashMap<>();
                for (SynconeCampo campoContatore : campiContatoreDaImpostare) {
                    String gcounter = campoContatore.getJsonParametriOrEmpty().optString("gcounter");
                    if (!valoriNecessari.containsKey(gcounter)) {
                        valoriNecessari.put(gcounter, 0L);
                    }
                    // Counts the fields per gcounter, starting from 0 on first sight.
                    valoriNecessari.put(gcounter, valoriNecessari.get(gcounter) + 1);
                }

                ContatoriUtils.incrementContatoriFromCloud(context, syncone.getDatabase(), valoriNecessari, new ContatoriUtils.CloudIncrementCallback() {
                    @Override
                    public void OnContatoriCloudIncremented(Map<String, Long[]> valoriOttenuti, Map<String, String> formatiOttenuti, long tempoImpiegato) {
                        // Walks each counter's returned values in field order, so the first field
                        // gets value 0, the second value 1; a field beyond the returned count
                        // stays empty, but the index still advances.
                        Map<String, MutableInt> localIndexes = new HashMap<>();
                        for (SynconeCampo campoContatore : campiContatoreDaImpostare) {
                            String gcounter = campoContatore.getJsonParametriOrEmpty().optString("gcounter");
                            if (valoriOttenuti.containsKey(gcounter)) {
                                if (!localIndexes.containsKey(gcounter)) {
                                    localIndexes.put(gcounter, new MutableInt(0));
                                }
                                int currentLocalIdx = localIndexes.get(gcounter).intValue();
                                if (currentLocalIdx < valoriOttenuti.get(gcounter).length) {
                                    // The raw number is formatted with the format returned for the
                                    // same counter.
                                    campoContatore.setObj(SynconeContatore.format(formatiOttenuti.get(gcounter), valoriOttenuti.get(gcounter)[currentLocalIdx]));
                                }
                                localIndexes.get(gcounter).increment();
                            }
                        }
                        callback.done();
                    }
                    @Override
                    public void OnContatoriCloudNoNetwork() {
                        callback.done();
                    }
                    @Override
                    public void OnContatoriCloudError(String errorCode, String errorMessage) {
                        callback.done();
                    }
                });
            }
            else {
                callback.done();
            }
        }
        else {
            callback.done();
        }
    }

    public interface ContatoriCloudCallback {
        void done();
    }

    /**
     * Salva le modifiche fatte alle righe, tiene conto di rowsAdded e rowsDeleted.
     * Restituisce TRUE in caso di successo
     */
    public boolean saveChanges() {
        // Order: delete removed rows, then write rows with ind renumbered, save counters, run
        // write triggers and post-save scripts, queue uploads, and mark all values as original.
        // Returns false if killing or updating failed.
        boolean ok = true;

        boolean opened = syncone.openDatabase();
        needSyncAfterSave = false;

        if (rowsDeleted.size() > 0) {
            List<ContentValues> recordsToDelete = new ArrayList<>();
            for (Map<String, SynconeCampo> row : rowsDeleted) {
                ContentValues obje = SynconeUtils.recordToContentValues(row.values());
                recordsToDelete.add(obje);
                // Reminders linked to each deleted row are removed, and any removal asks for a
                // sync after the save.
                if (ReminderUtils.killReminders(syncone, tableName, obje.getAsString("gguid"))) {
                    needSyncAfterSave = true;
                }
            }

            ok = syncone.killRecords(table.getNomeTabella(), recordsToDelete);
            if (ok) {
                syncone.flagAutoSync();
            }

            for (ContentValues record : recordsToDelete) {
            }

            Timber.i("%s: Deleted %d records", toString(), recordsToDelete.size());

            if (ok) {
                // rowsDeleted is cleared only after a successful kill, so a failed deletion is
                // tried again on the next save.
                rowsDeleted.clear();
            }
        }

        if (rows.size() > 0) {
            // For a local database with new rows, one SynconeContatore is loaded per counter
            // field, using the gcounter parameter read from the first row's field.
            Map<String, SynconeContatore> contatoriFaseSalvataggioValori = new HashMap<>();
            if (syncone.getDatabase().local && rowsAdded.size() > 0) {
                for (String nomeCampoContatore : fieldsCounters) {
                    SynconeCampo campoContatore = rows.get(0).get(nomeCampoContatore);
                    if (campoContatore != null) {
                        SynconeContatore contatore = SynconeContatore.load(syncone, campoContatore.getJsonParametriOrEmpty().optString("gcounter"));
                        if (contatore != null) {
                            contatoriFaseSalvataggioValori.put(campoContatore.getNomeCampo(), contatore);
                        }
                    }
                }
            }

            List<Map<String, SynconeCampo>> recordsWritten = new ArrayList<>();
            List<ContentValues> recordsToWrite = new ArrayList<>();
            int ind = 1;
            for (Map<String, SynconeCampo> row : rows) {
                // ind is renumbered from 1 in the current order, which is how a reordering is
                // stored; with an owner, uta is overwritten with the owner's value.
                row.get("ind").setObj(ind++);
                if (owner != null) {
                    row.get("uta").setObj(owner.getUTA());
                }
                if (!rowsAdded.contains(row)) {
                    /**
                     * Riga già nel DB, aggiorna e basta
                     */
                    boolean hasChanges = false;
                    // An existing row is written only if at least one of its fields reports a
                    // change.
                    for (SynconeCampo campo : row.values()) {
                        if (campo.isChanged()) {
                            hasChanges = true;
                            break;
                        }
                    }
                    if (hasChanges) {
                        ContentValues obje = SynconeUtils.recordToContentValues(row.values(), syncone);
                        recordsWritten.add(row);
                        recordsToWrite.add(obje);
                        // Reminders of changed rows are refreshed, and any update asks for a sync
                        // after the save.
                        if (ReminderUtils.updateReminders(context, syncone, tableName, obje.getAsString("gguid"), row)) {
                            needSyncAfterSave = true;
                        }
                    }
                } else {
                    /**
                     * Nuovo record: se ha un campo con un contatore, lo aggiorna
                     */
                    if (syncone.getDatabase().local) {
                        for (String nomeCampoContatore : contatoriFaseSalvataggioValori.keySet()) {
                            SynconeCampo campoContatore = row.get(nomeCampoContatore);
                            // A new row takes the next local counter value only if its field is
                            // still empty and untouched.
                            if (campoContatore != null &&!campoContatore.isChanged() && campoContatore.isEmpty()) {
                                SynconeContatore contatore = contatoriFaseSalvataggioValori.get(nomeCampoContatore);
                                campoContatore.setObj(contatore.incrementaValore());
                            }
                        }
                    }

                    recordsWritten.add(row);
                    recordsToWrite.add(SynconeUtils.recordToContentValues(row.values(), syncone));
                }
            }

            // New and changed rows go through a single updateRecords call.
            boolean okUpdate = syncone.updateRecords(table.getNomeTabella(), recordsToWrite);
            if (okUpdate) {
                syncone.flagAutoSync();
            }
            ok = ok && okUpdate;

            /**
             * Aggiornare i contatori.
             */
            if (syncone.getDatabase().local) {
                // Each loaded counter is saved after the writes, so its stored value includes the
                // increments just handed out.
                for (SynconeContatore contatore : contatoriFaseSalvataggioValori.values()) {
                    contatore.save(syncone);
                }
            }

            /**
             * Esegui i trigger di scrittura.
             */
            if (okUpdate) {
                // Write triggers get the same ContentValues that were written, and they run only
                // if the update succeeded.
                for (ContentValues record : recordsToWrite) {
                    Trigger.eseguiTriggerScrittura(context, syncone, table, record, this);
                }
            }

            /**
             * Esegui gli script.
             */
            if (okUpdate) {
                for (Map<String, SynconeCampo> record : recordsWritten) {
                    executeScriptsOnRow(scriptsPostSalvataggioRiga, record, null, true);
                }
            }

            /**
             * Accoda il caricamento degli allegati modificati e non vuoti
             */
            for (Map<String, SynconeCampo> row : rows) {
                for (SynconeCampo campo : row.values()) {
                    if (SynconeCampo.isFileOrImage(campo.getTipoCampo()) && campo.isChanged() && !campo.isEmpty()) {
                        fileManager.enqueueUploadForCampo(context, campo);
                    }
                }
            }
            Timber.i("%s: Updated %d / %d rows", toString(), recordsToWrite.size(), rows.size());

            // Setting each original to the current value makes isChanged false, so hasChanges
            // reports nothing until new edits arrive.
            for (Map<String, SynconeCampo> row : rows) {
                for (SynconeCampo campo : row.values()) {
                    campo.setOriginalObj(campo.getObj());
                }
            }

            // After this point every row counts as existing, so a later save updates rather than
            // inserts it.
            rowsAdded.clear();
            rowsMoved =false;
        }

        if (opened) {
            syncone.closeDatabase();
        }

        return ok;
    }

    /**
     * Scrive le righe nel database temporaneo di stampa, lancia un'eccezione in caso di errore.
     */
    public void saveChangesInPrintManager(PrintManager printManager) throws Exception {
        boolean opened = printManager.getSynconeTemporary().openDatabase();

        try {
            if (rowsDeleted.size() > 0) {
                List<ContentValues> recordsToDelete = new ArrayList<>();
                for (Map<String, SynconeCampo> row : rowsDeleted) {
                    recordsToDelete.add(SynconeUtils.recordToContentValues(row.values()));
                }

                if (!printManager.getSynconeTemporary().killRecords(table.getNomeTabella(), recordsToDelete)) {
                    throw new Exception("Failed deleting grid records in print temporary DB");
                }
            }

            if (rows.size() > 0) {
                List<ContentValues> recordsToWrite = new ArrayList<>();
                int ind = 1;
                for (Map<String, SynconeCampo> row : rows) {
                    ContentValues rowValues = SynconeUtils.recordToContentValues(row.values(), syncone);
                    rowValues.put("ind", ind++);
                    recordsToWrite.add(rowValues);
                }

                if (!printManager.getSynconeTemporary().updateRecords(table.getNomeTabella(), recordsToWrite)) {
                    throw new Exception("Failed saving grid records in print temporary DB");
                }

                for (ContentValues record : recordsToWrite) {
                    Trigger.eseguiTriggerScrittura(context, printManager.getSynconeTemporary(), table, record, this);
                }
            }
        } finally {
            if (opened) printManager.getSynconeTemporary().closeDatabase();
        }
    }

    public boolean needSyncAfterSave() {
        return needSyncAfterSave;
    }

    public List<Modificatore> getModificatori() {
        // Modifiers come back in the order their value fields were first inserted.
        return modificatoriByCampoValore.valueList();
    }

    public List<Commenti> getCommenti() {
        return commenti;
    }

    public List<ContentValues> getScripts() {
        return scripts;
    }

    /**
     * Turns expressions off while they resolve, so changes they make through didChangeObject do
     * not start another resolution; when disabled or given a null row, it returns an empty set,
     * which ends the recursion.
     */
    private Set<String> resolveExpressionsInRiga(@Nullable Map<String, SynconeCampo> row) {
        Set<String> changedCampi = new HashSet<>();
        if (row != null && expressionsEnabled) {
            expressionsEnabled = false;
            changedCampi.addAll( OperazionaleUtils.resolveExpressions(table.getEspressioniOrEmpty(), row, this, true, modificatoriByCampoValore) );
            expressionsEnabled = true;
        }
        return changedCampi;
    }

    /**
     * Scripts run only when the owner is a DettaglioFragment and do nothing otherwise; each script
     * gets tableview, plus datarow when a row is given and datafield when a field is given, and
     * continueOnErrors decides whether later scripts run after an error dialog.
     */
    private void executeScriptsOnRow(List<ContentValues> scripts, final Map<String, SynconeCampo> row, final SynconeCampo field, final boolean continueOnErrors) {
        if (!scripts.isEmpty()) {
            if (owner != null && owner instanceof DettaglioFragment) {
                ScriptUtils.runScripts((DettaglioFragment)owner, syncone, scripts, new ScriptUtils.ScriptsRunnerCallback() {
                    @Override
                    public void onScriptInitialized(Script script) {
                        script.setGlobal("tableview", new ScriptLibrary.TableView(GridManager.this, script));
                        if (row != null) {
                            script.setGlobal("datarow", new ScriptLibrary.DataRow(syncone, tableName, row, script));
                        }
                        if (field != null) {
                            script.setGlobal("datafield", new ScriptLibrary.DataField(field, script));
                        }
                    }
                    @Override
                    public boolean onScriptErrorDismissWillContinue(ContentValues script, String scriptName, String errorMessage) {
                        return continueOnErrors;
                    }
                });
            }
        }
    }

    public Bundle saveInstanceState() {
        instanceStateRows.clear();
        instanceStateRowsOriginal.clear();
        instanceStateRowsAddedIndexes.clear();
        for (int rowIdx = 0, count = rows.size(); rowIdx < count; rowIdx++) {
            Map<String, SynconeCampo> row = rows.get(rowIdx);
            HashMap<String, Object> row2 = new HashMap<>();
            HashMap<String, Object> row2Original = new HashMap<>();
            for (String nomeCampo : row.keySet()) {
                SynconeCampo campo = row.get(nomeCampo);
                row2.put(nomeCampo, campo.getObj());
                if (campo.isChanged()) {
                    row2Original.put(nomeCampo, campo.getOriginalObj());
                }
            }
            // The lists were just cleared, so inserting at rowIdx appends.
            instanceStateRows.add(rowIdx, row2);
            instanceStateRowsOriginal.add(rowIdx, row2Original);
            if (rowsAdded.contains(row)) {
                instanceStateRowsAddedIndexes.add(rowIdx);
            }
        }

        instanceStateRowsDeleted.clear();
        for (Map<String, SynconeCampo> row : rowsDeleted) {
            HashMap<String, Object> row2 = new HashMap<>();
            for (String nomeCampo : row.keySet()) {
                row2.put(nomeCampo, row.get(nomeCampo).getObj());
            }
            instanceStateRowsDeleted.add(row2);
        }

        Timber.v("%s: Saved instance state -> %d rows including %d new, %d deleted", toString(), instanceStateRows.size(), instanceStateRowsAddedIndexes.size(), instanceStateRowsDeleted.size());

        Bundle fakeBundle = new Bundle();
        Icepick.saveInstanceState(this, fakeBundle);
        return fakeBundle;
    }

    public @Nullable Owner getOwner() {
        return owner;
    }

    /**
     * rowsMoved is left as it is.
     */
    public void clear() {
        rows.clear();
        rowsAdded.clear();
        rowsDeleted.clear();
    }

    @Override
    public String toString() {
        return "GRID " + table.getNomeTabella();
    }

    @Override
    public Object valueForVariable(String key) {
        // Variables starting with $ go to the owner unchanged; ones starting with { are reduced to
        // a field name, wrapped in square brackets and passed to the owner. With no owner, or any
        // other first character, the result is null.
        if (StringUtils.isNotEmpty(key)) {
            if (owner != null) {
                char keyFirst = key.charAt(0);
                if (keyFirst == '$') {
                    return owner.valueForVariable(key);
                } else if (keyFirst == '{') {
                    String nomeCampo = Operazionale.nomeCampoInChiaveEspressione(key);
                    nomeCampo = "[" + nomeCampo + "]";
                    return owner.valueForVariable(nomeCampo);
                }
            }
        }
        return null;
    }

    @Override
    public void didChangeObject(SynconeCampo campo, Object previousObj) {
        Map<String, SynconeCampo> row = rowForCampo(campo);
        Timber.v("MODIFICA VALORE RIGA %d CAMPO %s: \"%s\" -> \"%s\"", rows.indexOf(row), campo.getNomeCampo(), previousObj, campo.getObj());

        Set<String> changedCampi = new HashSet<>();
        changedCampi.add(campo.getNomeCampo());

        boolean previousNotify = notifyOwnerCampiUpdated;
        notifyOwnerCampiUpdated = false;
        boolean previousEnabled = expressionsEnabled;
        expressionsEnabled = false;
        // script_skip is a one-shot flag in the field's user info, removed here so it affects only
        // this change.
        boolean scriptsEnabled = !campo.getUserInfoValueAsBoolean("script_skip", false);
        campo.getUserInfo().remove("script_skip");
        // Finalizing a subtable field may set other fields, whose names join the changed set;
        // abbinamentiEnabled blocks nested subtable finalization meanwhile.
        if (campo.getTipoCampo() == SynconeCampo.TIPO_SOTTOTABELLA && abbinamentiEnabled) {
            abbinamentiEnabled = false;
            changedCampi.addAll( FinalizeUpdateCampo.finalizeUpdateCampoSottotabella(campo, row, context, this) );
            abbinamentiEnabled = true;
        }
        if (campo.getTipoCampo() == SynconeCampo.TIPO_ALBERO) {
            FinalizeUpdateCampo.finalizeUpdateCampoAlbero(campo, row);
        }
        if (campo.getTipoCampo() == SynconeCampo.TIPO_POSIZIONE_GEOGRAFICA) {
            FinalizeUpdateCampo.finalizeUpdateCampoPosizioneGeografica(campo, row);
        }

        // Restores the value held before this call, so a change made during an outer resolution
        // does not trigger a recalculation.
        expressionsEnabled = previousEnabled;

        if (row != null) {
            /**
             * Esegue i trigger di lettura che dipendono dal campo modificato
             */
            if (triggerLetturaDependencies.containsKey(campo.getNomeCampo())) {
                // Only the outermost call clears the shared sets and, at its end, blanks the
                // collected fields; nested calls only run triggers that add to those sets.
                boolean initiateLoop = !triggerLetturaLoop;
                if (initiateLoop) {
                    triggerLetturaLoop = true;
                    triggerLetturaCampiCalcolati.clear();
                    triggerLetturaCampiSbiancati.clear();
                }

                for (JSONObject trigger : triggerLetturaDependencies.get(campo.getNomeCampo())) {
                    Trigger.eseguiTriggerLettura(context, syncone, row, trigger, this, triggerLetturaCampiCalcolati, triggerLetturaCampiSbiancati);
                }

                if (initiateLoop) {
                    triggerLetturaLoop = false;

                    changedCampi.addAll(triggerLetturaCampiCalcolati);

                    for (String nomeCampo : triggerLetturaCampiSbiancati) {
                        SynconeCampo campoTrigger = row.get(nomeCampo);
                        if (campoTrigger != null) {
                            // Blanking with setObj re-enters didChangeObject for that field before
                            // its name is added here.
                            campoTrigger.setObj(null);
                            changedCampi.add(nomeCampo);
                        }
                    }
                }
            }

            if (expressionsEnabled) {
                // Recalculates only if a changed name is a dependency; changing a field that an
                // expression reads recalculates the row, while changing an unrelated field does
                // not.
                Collection changedNames = CollectionUtils.intersection(expressionsFieldsDependency, changedCampi);
                if (!changedNames.isEmpty()) {
                    Timber.i("WILL EVALUATE EXPRESSIONS BECAUSE: %s", StringUtils.join(changedNames, ", "));
                    Set<String> changedCampiInRow = resolveExpressionsInRiga(row);
                    changedCampi.addAll(changedCampiInRow);
                }
            }

            if (scriptsEnabled) {
                // Value-changed scripts are skipped when the field carried script_skip.
                executeScriptsOnRow(scriptsValoreCambiato, row, campo, true);
            }
        }

        notifyOwnerCampiUpdated = previousNotify;
        // Only the outermost call, which saw notifications enabled, tells the listener, with every
        // name gathered during the cascade.
        if (previousNotify) {
            if (listener != null) {
                listener.hadCampiUpdated(this, changedCampi);
            }
        }
    }

    public void ownerDidUpdateFields(Set<String> nomiCampi) {
        Timber.i("OWNER OF %s UPDATED %s", toString(), StringUtils.join(nomiCampi, ", "));

        /**
         * Owner ha modificato un campo, controlla se ci sono espressioni che dipendono dall'owner
         */
        Collection changedNames = CollectionUtils.intersection(expressionsParentFieldsDependency, nomiCampi);
        if (!changedNames.isEmpty()) {
            Timber.i("WILL EVALUATE EXPRESSIONS OF ALL ROWS BECAUSE: %s", StringUtils.join(changedNames, ", "));
            Set<String> changedCampi = new HashSet<>();
            boolean previousNotify = notifyOwnerCampiUpdated;
            notifyOwnerCampiUpdated = false;
            for (Map<String, SynconeCampo> row : rows) {
                Set<String> changedCampiInRow = resolveExpressionsInRiga(row);
                changedCampi.addAll(changedCampiInRow);
            }
            notifyOwnerCampiUpdated = previousNotify;
            if (previousNotify) {
                if (owner != null) {
                    owner.hadCampiUpdated(this, changedCampi);
                }
            }
        }
    }

    //region ScriptLibrary.TableView.Implementation
    @Override
    public Context getContext() { return context; }

    @Override
    public Activity getActivity() { return context; }

    @Override
    public ScriptLibrary.DataView.Implementation getDataViewImplementation() {
        // The owner is returned as the DataView implementation only when it is a
        // DettaglioFragment; otherwise the result is null.
        if (owner instanceof DettaglioFragment) {
            return (ScriptLibrary.DataView.Implementation)owner;
        }
        return null;
    }

    @Override
    public void shouldOpenAsDocument(SynconeCampo anAllegato) {
        /**
         * Apertura come documento non supportata nella griglia
         */
    }

    @Override
    public void refresh() {
        // Asks the owner to redraw this table's grid, with needsSync set to true.
        if (owner != null) {
            owner.refreshGridView(tableName, true);
        }
    }
    //endregion
}
