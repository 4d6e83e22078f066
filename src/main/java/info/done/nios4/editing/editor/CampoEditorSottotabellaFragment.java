/*
 * Editor for a field whose value is picked from the records of another table, with an optional
 * second-level table filtered by the chosen record's gguid. The field's JSON parameters give the
 * table name, a filter condition, the matching rules and a free-text flag. loadTable finds the
 * table model in so_tables and sets up the buttons and search box, and loadData then fills the
 * list using the search query. A tapped row, or the only row left after a search, goes through
 * select, which either confirms the field or switches to the secondary table. New or edited
 * records come back through onActivityResult, and confirmCampoEditorValue stores the chosen gguids
 * in the field's user info.
 */
package info.done.nios4.editing.editor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.utils.ui.RecyclerViewItemClickSupport;
import info.done.nios4.utils.ui.SearchView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CampoEditorSottotabellaFragment extends CampoEditorFragment implements SearchView.OnSearchListener, RecyclerViewItemClickSupport.OnItemClickListener, TextView.OnEditorActionListener {
    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult; any other
     * code is forwarded to the superclass.
     */
    private static final int REQUEST_NEW_RECORD = 43281;
    private static final int REQUEST_EDIT_RECORD = 43282;

    private DataListAdapter adapter;
    private View add;
    private View edit;
    private View back;
    private EditText value;
    private SearchView search;
    private TextView listEmptyLabel;
    private View listEmptyWrapper;
    /**
     * Item count of the last unfiltered load. onEditorAction uses it to tell an empty table, where
     * confirming is allowed, from a search that matched nothing.
     */
    private int initialItemsSize = 0;

    private String nomeSottotabella = null;
    private String nomeSottotabellaSub = null;
    /**
     * Matching rules from the ABBI parameter. For each entry, the TO expression is checked for
     * this field's name, and the FROM expression fills the text box.
     */
    private JSONArray abbinamenti = null;
    /**
     * Filter conditions with their variables already replaced from the current record. A blank
     * condition is held as null and later becomes the always-true condition 1.
     */
    private String cond = null;
    private String condSub = null;
    /**
     * When false, typing into the text box is disabled, so it only shows the stored value or the
     * result of a matching rule.
     */
    private boolean freeText = false;
    /**
     * Set by loadTable from the table model's editable permission. It controls the add and edit
     * buttons, the empty-list prompt and automatic record creation.
     */
    private boolean isEditable = false;
    /**
     * True while the secondary table is shown. It is saved together with the two selected records,
     * so a recreated fragment reloads the same level.
     */
    @State boolean sub = false;

    @State ContentValues selectedRecord = null;
    @State ContentValues selectedRecordSub = null;

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(R.layout.fragment_campo_editor_sottotabella, container, false);
        Context context = v.getContext();

        // Restored before loadTable, because loadTable needs sub and selectedRecord to choose and
        // filter the table.
        Icepick.restoreInstanceState(this, savedState);

        // Data list
        adapter = new DataListAdapter(inflater, null);
        adapter.setCompact(true);
        adapter.setShowSections(false);

        if (campo.getJsonParametri() != null) {
            ContentValues obj = null;
            if (campiPerNome != null) {
                // The current record's fields as ContentValues, used as the variable source when
                // cond and condSub are expanded.
                obj = SynconeUtils.recordToContentValues(campiPerNome.values());
            }
            nomeSottotabella = campo.getJsonParametri().optString("ntab", null);
            abbinamenti = campo.getJsonParametri().optJSONArray("ABBI");
            cond = StringUtils.defaultIfBlank(campo.getJsonParametri().optString("cond"), null);
            if (cond != null && dataSource != null) {
                cond = Operazionale.stringByReplacingVariableDescription(context, cond, obj, dataSource, null, true);
            }
            freeText = SynconeJSONUtils.optTruthy(campo.getJsonParametri(), "txt");

            // legge la sottotabella secondaria
            try {
                // Only the first entry of subtab is read. A missing or empty array, or a missing
                // ntab, throws JSONException and leaves no secondary table.
                JSONArray ar = campo.getJsonParametri().getJSONArray("subtab");
                JSONObject json = ar.getJSONObject(0);
                nomeSottotabellaSub = StringUtils.defaultIfBlank(json.getString("ntab"), null);
                condSub = StringUtils.defaultIfBlank(json.optString("cond"), null);
                if (condSub != null && dataSource != null) {
                    condSub = Operazionale.stringByReplacingVariableDescription(context, condSub, obj, dataSource, null, true);
                }
            } catch (JSONException e) {
                nomeSottotabellaSub = null;
            }
        }

        // back button
        back = v.findViewById(R.id.back);

        // fake value
        value = v.findViewById(R.id.value);
        // The stored value is prefilled only on a first open with nothing selected; otherwise the
        // text box keeps what it already shows.
        if (selectedRecord == null && savedState == null) {
            value.setText(campo.getObj().toString());
        }
        if (!freeText) {
            // Typing is disabled, so without free text the box only reflects the value or a
            // matching rule's result.
            value.setKeyListener(null);
        }

        // add button
        add = v.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creaNuovoRecord();
            }
        });

        // edit button
        edit = v.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modificaRecordSelezionato();
            }
        });

        // list empty wrapper
        listEmptyWrapper = v.findViewById(R.id.list_empty_wrapper);

        // list empty label
        listEmptyLabel = v.findViewById(R.id.list_empty_label);

        // list empty
        v.findViewById(R.id.list_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creaNuovoRecord();
            }
        });

        // search
        search = v.findViewById(R.id.search);
        search.setSearchWhileTyping(true);
        search.setOnSearchListener(this);

        // list
        RecyclerView list = v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration listDivider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        listDivider.setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider));
        list.addItemDecoration(listDivider);

        // list click
        RecyclerViewItemClickSupport.addTo(list).setOnItemClickListener(this);

        // Loads the level remembered in sub; the rows themselves are loaded in onStart.
        loadTable(context, sub);
        updateListEmptyVisibility();

        // automatically add a new record
        if (isEditable && campo.getUserInfoValueAsBoolean("CREA_NUOVO", false)) {
            campo.getUserInfo().remove("CREA_NUOVO");
            creaNuovoRecord();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (campo == null) {
            return;
        }

        // Next is used when another field follows, otherwise Done; onEditorAction handles both
        // actions.
        value.setImeOptions(campoNext != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        value.setOnEditorActionListener(this);
        search.setCustomImeOptions(campoNext != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE, this);
    }

    /**
     * Switches the list to the main table (sub false) or the secondary table. It looks up the
     * table model by name in so_tables, builds the row filter, and updates the back, add, edit and
     * search views and the text box. It does not load rows; callers follow it with loadData or
     * rely on onStart. With sub true, selectedRecord must be set, because its gguid filters the
     * rows.
     */
    final void loadTable(final Context context, boolean sub) {
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
        // The database is closed at the end only if this call opened it.
        boolean wasOpened = syncone.openDatabase();

        String ntab = sub ? nomeSottotabellaSub : nomeSottotabella;
        Timber.d("Loading table: %s", ntab);

        ContentValues model = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename LIKE ?", new String[]{ntab}));
        String condRaw = sub ? condSub : cond;
        // Example: condSub "x = 1" with parent gguid abc gives (x = 1) AND gguidp = 'abc', and a
        // blank condSub gives (1) AND gguidp = 'abc'. sqlEscapeString adds the quotes.
        String condText = sub ? "(" + StringUtils.defaultIfBlank(condRaw, "1") + ") AND gguidp = " + DatabaseUtils.sqlEscapeString(selectedRecord.getAsString("gguid")) : condRaw;
        if (model != null) {
            // Archived rows are excluded, so the example above becomes ((1) AND gguidp = 'abc')
            // AND arc = 0. When there is no model, the adapter keeps its previous table.
            adapter.loadTable(syncone, model, false, "(" + StringUtils.defaultIfBlank(condText, "1") + ") AND arc = 0");
        }

        if (wasOpened) {
            syncone.closeDatabase();
        }

        // button back
        ViewUtils.setVisibility(back, sub);
        // Back returns to the main table and clears only the secondary selection; selectedRecord
        // stays, so the main choice is kept.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedRecordSub = null;
                loadTable(context, false); // does not restore previous search
                loadData(context);
            }
        });

        // fake value
        value.setVisibility(sub ? View.INVISIBLE : View.VISIBLE);

        // add button
        isEditable = model != null && syncone.isUserAllowed(model.getAsLong("editable"));
        ViewUtils.setVisibility(add, isEditable);
        if (model != null) {
            SynconeTable table = new SynconeTable(model);
            listEmptyLabel.setText(table.getEtichettaNuovo());
        }

        updateListEmptyVisibility();

        // edit button
        if (sub) {
            // At the secondary level, edit applies to the picked secondary record. At the main
            // level, it applies to the record whose gguid is held in the companion field named
            // gguid_ plus this field's name.
            ViewUtils.setVisibility(edit, isEditable && selectedRecordSub != null);
        } else {
            ViewUtils.setVisibility(edit, isEditable && campiPerNome != null && !campiPerNome.get("gguid_" + campo.getNomeCampo()).isEmpty());
        }

        // search
        ViewUtils.setVisibility(search, adapter.isDataSearchable());
        // The query is cleared when the level changes, or when the new table is not searchable but
        // a query remains, so a hidden search box never filters the list.
        if (sub != this.sub || (!adapter.isDataSearchable() && !StringUtils.isEmpty(search.getQuery()))) {
            search.setQuery("");
        }
        // Assigned last, so the comparison above sees the previous level.
        this.sub = sub;
    }

    /**
     * Fetches the rows of the current table that match the search query. Only an unfiltered load
     * updates initialItemsSize, so a search that matches nothing does not overwrite the table's
     * real size.
     */
    final void loadData(Context context) {
        String query = search.getQuery();
        Timber.d("Loading table data with search query: %s", StringUtils.defaultIfBlank(query, "(blank)"));
        adapter.loadData(DatabaseManager.getCurrentSynconeNN(context), query);
        if (StringUtils.isBlank(query)) {
            initialItemsSize = adapter.getItemCount();
        }
        updateListEmptyVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start also refreshes the list after returning from the detail screen.
        loadData(getActivity());
    }

    private void updateListEmptyVisibility() {
        boolean listEmpty = adapter.getItemCount() == 0;
        boolean searchEmpty = StringUtils.isBlank(search.getQuery());
        // The add-new prompt appears only for an editable table that is empty with no search
        // typed; an empty search result shows no prompt.
        ViewUtils.setVisibility(listEmptyWrapper, isEditable && listEmpty && searchEmpty);
    }

    /**
     * Opens the detail screen for a new record in the table currently shown. At the secondary
     * level, the parent gguid is prefilled as gguidp, so the new row passes the loadTable filter.
     */
    public void creaNuovoRecord() {
        Map<String, Object> defaults = new HashMap<>();
        if (sub && selectedRecord != null) {
            defaults.put("gguidp", selectedRecord.getAsString("gguid"));
        }
        startActivityForResult(DettaglioActivity.buildIntentForNew(getContext(), sub ? nomeSottotabellaSub : nomeSottotabella, defaults, null), REQUEST_NEW_RECORD);
    }

    /**
     * Opens the detail screen for the selected secondary record or, at the main level, for the
     * record whose gguid is held in the gguid_ companion field. Nothing opens when that value is
     * empty.
     */
    public void modificaRecordSelezionato() {
        if (sub) {
            if (selectedRecordSub != null) {
                startActivityForResult(DettaglioActivity.buildIntentForEditing(getContext(), nomeSottotabellaSub, selectedRecordSub.getAsString("gguid")), REQUEST_NEW_RECORD);
            }
        } else if (campiPerNome != null) {
            SynconeCampo campo = campiPerNome.get("gguid_" + this.campo.getNomeCampo());
            if (!campo.isEmpty()) {
                startActivityForResult(DettaglioActivity.buildIntentForEditing(getContext(), nomeSottotabella, campo.getObj().toString()), REQUEST_NEW_RECORD);
            }
        }
    }

    @Override
    public void search(String text) {
        // Skipped while the fragment is not added, because loadData needs the activity as its
        // context.
        if (isAdded()) {
            loadData(getActivity());
        }
    }

    /**
     * Loads the record with gguid objKey from the current table; an unknown key does nothing. At
     * the main level, the record becomes selectedRecord, and any matching rule aimed at this field
     * fills the text box. Then the method either confirms, when asked and there is no secondary
     * table, or switches to the secondary table. At the secondary level, the record becomes
     * selectedRecordSub and is confirmed if asked.
     */
    private void select(String objKey, boolean confirm) {
        Context context = getContext();

        // load record
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
        ContentValues record = syncone.modelForTable(sub ? nomeSottotabellaSub : nomeSottotabella, objKey);

        if (record != null) {

            if (!sub) {
                selectedRecord = record;

                // compile abi
                if (abbinamenti != null) {
                    for (int i = 0; i < abbinamenti.length(); i++) {
                        JSONObject obj = abbinamenti.optJSONObject(i);
                        if (obj != null) {
                            // Only rules whose TO expression uses this field in the local scope
                            // set the text. If several do, the last one in the array wins.
                            Set<?> localFields = Operazionale.expressionFieldsNames(obj.optString("TO")).get("local");
                            if (localFields.contains(campo.getNomeCampo())) { // if this abi points to us, compute abi
                                String text = Operazionale.stringByReplacingVariableDescription(context, obj.optString("FROM"), record, null, null);
                                value.setText(text);
                                // The cursor moves to the end so that free-text typing appends.
                                value.setSelection(value.length());
                            }
                        }
                    }
                }

                if (StringUtils.isBlank(nomeSottotabellaSub)) { // not having subtable to load
                    if (confirm) {
                        confirmAndGoOn();
                    }
                } else {
                    // When a secondary table exists, confirm is not acted on here; the user must
                    // pick from the secondary list next.
                    loadTable(context, true);
                    loadData(context);
                }
            } else {
                selectedRecordSub = record;
                if (confirm) {
                    confirmAndGoOn();
                }
            }
        }
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        ContentValues item = adapter.getDataItem(position);
        if (item != null) {
            String objKey = item.getAsString("gguid");
            select(objKey, true);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Enter in the text box confirms whatever it holds.
        if (textView == value && (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
            confirmAndGoOn();
            return true;
        } else if (textView == search.getTextView() && (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
            int count = adapter.getItemCount();
            // A single match is picked as if it had been tapped, which may confirm or open the
            // secondary table.
            if (count == 1) {
                ContentValues item = adapter.getDataItem(0);
                if (item != null) {
                    String objKey = item.getAsString("gguid");
                    select(objKey, true);
                }
            } else {
                // Otherwise the field is confirmed when the text box has a value or the table was
                // empty at its last unfiltered load. Example with an empty box and 5 rows: 0
                // matches shows the not-found message, and 3 matches shows pick-one.
                if (StringUtils.isNotBlank(getCampoEditorValue().toString())) {
                    confirmAndGoOn();
                } else if (initialItemsSize == 0) {
                    confirmAndGoOn();
                } else { // se tocca il bottone enter ma lista non vuota toasta
                    Context context = textView.getContext();
                    if (context != null) {
                        ToastQueue.enqueue(context, count == 0 ? R.string.EDITOR_SEARCH_NOT_FOUND : R.string.EDITOR_SEARCH_PICK_ONE, 0);
                    }
                }
            }
            // The action is consumed in every branch, so the keyboard does not apply its default
            // behaviour.
            return true;
        }
        return false;
    }

    @Override
    protected boolean requiresKeyboardOnStart() {
        return true;
    }

    @Override
    protected Object getCampoEditorValue() {
        // The field value is the text in the box, not a gguid; the gguid is passed in user info.
        return value.getText().toString();
    }

    @Override
    protected void confirmCampoEditorValue() {
        // se nessun record è stato selezionato ridà gguid dal source
        if (selectedRecord == null) {
            // User info is cleared first, so keys from an earlier confirm do not remain. Without a
            // selection, the gguid already held in the gguid_ companion field is passed on,
            // together with the editor_sottotabella_skip_abbinamenti flag.
            campo.getUserInfo().clear();
            if (campiPerNome != null) {
                campo.getUserInfo().put("editor_sottotabella_gguid", campiPerNome.get("gguid_" + campo.getNomeCampo()).getObj().toString());
                campo.getUserInfo().put("editor_sottotabella_skip_abbinamenti", true);
            }
        } else {
            // metto anche l'eventuale record selezionato
            campo.getUserInfo().clear();
            campo.getUserInfo().put("editor_sottotabella_gguid", selectedRecord.getAsString("gguid"));
            if (selectedRecordSub != null) {
                campo.getUserInfo().put("editor_sottotabella_gguid_sub", selectedRecordSub.getAsString("gguid"));
            }
        }
        super.confirmCampoEditorValue();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super, so the @State fields are added to the same Bundle.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_NEW_RECORD && requestCode != REQUEST_EDIT_RECORD) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            String modifiedTablename = data.getStringExtra("tablename");
            String modifiedGuid = data.getStringExtra("gguid");
            // Only a result from the table currently shown is selected. It is selected without
            // confirming, so the new or edited record appears chosen and the user stays in the
            // editor.
            if (StringUtils.isNotBlank(modifiedTablename) && modifiedTablename.equals(sub ? nomeSottotabellaSub : nomeSottotabella)) {
                select(modifiedGuid, false);
            }
        }
    }
}
