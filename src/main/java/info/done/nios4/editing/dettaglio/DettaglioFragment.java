/*
 * Builds an editable form for one record of a sync database table and coordinates its save,
 * delete, archive, print and script actions. onCreate reads the table, its field definitions and
 * the record (or builds a new record from initial values), groups the visible fields into panels,
 * indexes the read triggers and creates one GridManager per child table; onCreateView turns all of
 * these into tabs. Every field edit passes through didChangeObject, which spreads derived changes
 * before it notifies the grids, the allocators and the scripts. A save runs the checks, then the
 * pre-save scripts, then cloud counter numbering, then saveChanges. Edits, grid states and the
 * opened editor survive recreation through the Icepick fields.
 */
package info.done.nios4.editing.dettaglio;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;
import com.sellavo.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.editing.ContatoriUtils;
import info.done.nios4.editing.ControlloLimiti;
import info.done.nios4.editing.Duplicazione;
import info.done.nios4.editing.Estrazioni;
import info.done.nios4.editing.FinalizeUpdateCampo;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.Ripartitore;
import info.done.nios4.editing.Trigger;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.editing.grid.GridManager;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.espressioni.OperazionaleUtils;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.reminders.ReminderEditorActivity;
import info.done.nios4.reminders.ReminderUtils;
import info.done.nios4.script.AzioniPulsanteUtils;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.stampa.PrintManager;
import info.done.nios4.stampa.PrintManagerUI;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.RecyclerViewItemClickSupport;
import info.done.nios4.utils.ui.TabLayoutUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeArchive;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeContatore;
import info.done.syncone.SynconeCostantiProvider;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.lang.ref.WeakReference;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form of one record: its fields panel by panel in tabs (or the document layout for formtype 4),
 * one tab per child table and the history tab. Edits, checks, writes and form scripts happen here;
 * the host (or the parent fragment) must implement Owner.
 */
public class DettaglioFragment extends FragmentSaveableWithChanges implements
        SynconeCampoView.Listener,
        SynconeCampo.Owner,
        CampoEditorManager.Owner,
        GridManager.Owner,
        ScriptLibrary.DataView.Implementation,
        ScriptLibrary.Program.Implementation {

    /**
     * Resolved by getOwner: the parent fragment if it implements this interface, otherwise the
     * activity, which must then implement it or the cast throws.
     */
    public interface Owner {
        ProgressOverlayUtil getProgressOverlay();
        CampoEditorManager getEditor();
        void onDettaglioTitle(String title);
        void onDettaglioDeleted();
    }

    /** Tab tag of the document layout. */
    private static final Object DOCUMENTO = new Object();

    /**
     * Bound in onCreateView and released by unbinder in onDestroyView, so they are null outside
     * that span; this is why the public setters check them for null.
     */
    @BindView(R.id.content) ViewGroup content;
    @BindView(R.id.tabs) TabLayout tabs;
    @BindView(R.id.panel_content_list) RecyclerView panelContentList;
    @BindView(R.id.documento_container) ViewGroup documentoContainer;
    @BindView(R.id.tabella_aggiuntiva_container) ViewGroup tabellaAggiuntivaContainer;
    @BindView(R.id.storico_list) RecyclerView storicoList;
    @BindView(R.id.toolbar_bottom) View toolbarBottom;
    @BindView(R.id.uta) View utaButton;
    @BindView(R.id.guide) View guideButton;
    @BindView(R.id.save) View saveButton;
    @BindView(R.id.close) View closeButton;

    /**
     * Identifies the record in every query, write, child-table load and history lookup.
     */
    @State String gguid = null;
    @State boolean isNew;
    /**
     * Taken from the "duplicate" argument. It keeps hasChanges true until the first successful
     * save clears it.
     */
    @State boolean isDuplicate;
    /**
     * Saved with the state so the open or new-record scripts run once per form, not again after a
     * rotation.
     */
    @State boolean scriptOnStartRun = false;
    /**
     * Reset to 0 in onCreateView when the restored index falls beyond the rebuilt tab count.
     */
    @State int currentTabIndex = 0;
    @State boolean tabsVisibility = true;
    @State boolean tabsHideIfOnlyOne = false;
    @State boolean panelContentListScrollable = true;
    @State boolean toolbarBottomVisibility = true;
    @State boolean forceSchemesPhone = false;
    /**
     * Filled only in onSaveInstanceState, with one bundle per child table. onCreate restores a
     * grid from its bundle in preference to the database or the initial rows.
     */
    @State HashMap<String, Bundle> managersTabelleAggiuntiveInstanceState = new HashMap<>();
    /**
     * Keyed by table name. An entry is removed when a view manager restores it, so each bundle is
     * used at most once.
     */
    @State HashMap<String, Bundle> viewManagersTabelleAggiuntiveInstanceState = new HashMap<>();
    /**
     * Name of the field whose editor was open at save time. It is null when the editor was closed
     * or belonged to something other than this form's field.
     */
    @State String editorOpenedFieldName = null;
    /** Every edit by name, reapplied to the rebuilt fields after recreation. */
    @State HashMap<String, Object> editedValues = new HashMap<>();

    Syncone syncone;
    String tableName;
    private SynconeTable table;
    private SynconeFileManager fileManager;
    /**
     * so_fields rows ordered by panelindex and then ind. The panel grouping in onCreate depends on
     * this order.
     */
    private List<ContentValues> fields;
    private Map<String, SynconeCampo> fieldsByName;
    private final List<Pannello> panels = new ArrayList<>();
    /**
     * Ordered, so the child-table tabs and getAdditionalTablesNames follow the order of
     * nomiTabelle, with <table>_rows first.
     */
    private final ListOrderedMap<String, GridManager> gridManagers = new ListOrderedMap<>();
    /**
     * Field name to the read triggers whose key names that field; a trigger with several key
     * fields appears under each of them.
     */
    private final Map<String, List<JSONObject>> triggerLettura = new HashMap<>();
    /**
     * Value-changed scripts of the form, loaded once in onCreate and run at the end of each outer
     * edit.
     */
    private List<ContentValues> scriptsValoreCambiato;
    private List<Ripartitore> ripartitori;
    /**
     * True when the form uses the document layout instead of panel tabs; decided at the end of
     * onCreate.
     */
    private boolean documento;

    private Unbinder unbinder;
    private PannelloAdapter panelAdapter;
    private DocumentoViewManager documentoViewManager;
    /**
     * At most one child-table view exists, the one of the selected tab. gridViewTable names its
     * table, and both are null otherwise.
     */
    private GridViewManager gridViewManager;
    private String gridViewTable;

    /** True while fields are built or restored, so no change is reported. */
    private boolean loading = false;
    /** Fields changed by the edit being handled; null outside an edit. */
    private Set<String> changedCampi = null;
    /**
     * Filled by read triggers during one outer edit: fields they computed and fields to be
     * cleared. Both sets are emptied when a new outer edit starts.
     */
    private final Set<String> triggerCalcolati = new HashSet<>();
    private final Set<String> triggerSbiancati = new HashSet<>();
    /** Off while a linked field is finalized, since its pairings may set that field again. */
    private boolean abbinamentiEnabled = true;
    /** Off while an allocator sets the record or its rows, since those changes would run it again. */
    private boolean ripartitoriEnabled = true;

    /**
     * Copies the intent extras so the same keys (tablename, gguid, duplicate, initial values)
     * reach onCreate. Without extras the table name is null.
     */
    public static DettaglioFragment newInstanceFromIntent(Intent intent) {
        DettaglioFragment fragment = new DettaglioFragment();
        fragment.setArguments(intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle());
        return fragment;
    }

    public static DettaglioFragment newInstanceForEditing(String tableName, String gguid) {
        DettaglioFragment fragment = new DettaglioFragment();
        Bundle args = new Bundle();
        args.putString("tablename", tableName);
        args.putString("gguid", gguid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts no gguid in the arguments, so onCreate treats the record as new. Null maps become empty
     * HashMaps, so the bundle always holds Serializable values.
     */
    public static DettaglioFragment newInstanceForNew(String tableName, Map<String, Object> initialValues,
                                                      Map<String, List<Map<String, Object>>> initialValuesTabelleAggiuntive) {
        DettaglioFragment fragment = new DettaglioFragment();
        Bundle args = new Bundle();
        args.putString("tablename", tableName);
        args.putSerializable("initialValues", initialValues == null ? new HashMap<String, Object>() : new HashMap<>(initialValues));
        args.putSerializable("initialValuesTabelleAggiuntive", initialValuesTabelleAggiuntive == null ? new HashMap<String, List<Map<String, Object>>>() : new HashMap<>(initialValuesTabelleAggiuntive));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        tableName = args.getString("tablename");
        gguid = args.getString("gguid");
        // isNew is first decided from the arguments. It is an Icepick field, so the restore below
        // overrides it with the saved value, which is false after a successful save.
        isNew = StringUtils.isBlank(gguid);
        isDuplicate = args.getBoolean("duplicate", false);
        // Saved state wins over the arguments, so a new record keeps its first gguid.
        Icepick.restoreInstanceState(this, savedInstanceState);
        if (gguid == null) gguid = SynconeUtils.randomGguid();

        // The database is opened once for all the reads below and closed at the end only if this
        // call opened it.
        syncone = DatabaseManager.getCurrentSynconeNN(requireContext());
        fileManager = DatabaseManager.getCurrentFileManagerNN(requireContext());
        boolean opened = syncone.openDatabase();

        table = new SynconeTable(Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename LIKE ?", new String[]{tableName})));
        ListOrderedMap<String, Boolean> order = new ListOrderedMap<>();
        order.put("panelindex", true);
        order.put("ind", true);
        fields = syncone.modelForTable("so_fields", null, order, "tablename LIKE ? AND eli == 0", new String[]{tableName});

        // While loading is true, didChangeObject returns early, so building the record and
        // reapplying edits produce no triggers, expressions or scripts.
        loading = true;
        if (isNew) {
            Map<String, Object> initialValues = (Map<String, Object>) args.getSerializable("initialValues");
            fieldsByName = SynconeUtils.buildRecord(gguid, fields, initialValues != null ? initialValues : new HashMap<String, Object>(), this, true, this);
            OperazionaleUtils.resolveExpressions(table.getEspressioniOrEmpty(), fieldsByName, this, true);
            // Initial values and computed ones are not edits.
            for (SynconeCampo campo : fieldsByName.values()) campo.setOriginalObj(campo.getObj());
        } else {
            ContentValues record = syncone.modelForTable(tableName, gguid);
            // A record missing from the database still gets fields, built from an empty row.
            fieldsByName = SynconeUtils.buildRecord(gguid, fields, record != null ? record : new ContentValues(), this);
        }
        // Saved edits are set on the rebuilt fields by name; names no longer among the fields are
        // skipped.
        for (String nomeCampo : editedValues.keySet()) {
            if (fieldsByName.containsKey(nomeCampo)) fieldsByName.get(nomeCampo).setObj(editedValues.get(nomeCampo));
        }
        loading = false;

        // Panels in panelindex order, holding the fields the user may see.
        Integer panelIndex = null;
        for (ContentValues field : fields) {
            SynconeCampo campo = fieldsByName.get(field.getAsString("fieldname"));
            // Skips fields missing from the record, fields with ind -10 and fields the user may
            // not see. These fields belong to no panel, so they are neither shown, checked as
            // mandatory nor reached by the editor's previous and next.
            if (campo == null || campo.getInd() == -10 || !syncone.isUserAllowed(campo.getPermessiVisualizzazione())) continue;
            // A new panel starts whenever panelindex changes from the previous field. Because the
            // fields are sorted by it, indices 0,0,1,1 give two panels of two fields each.
            if (panelIndex == null || panelIndex != campo.getIndicePannello()) {
                panelIndex = campo.getIndicePannello();
                Pannello panel = new Pannello();
                // A blank panel name falls back to the table label.
                panel.title = StringUtils.defaultIfBlank(campo.getPannello(), table.getEtichetta());
                panels.add(panel);
            }
            panels.get(panels.size() - 1).rows.add(campo);
        }

        // Read triggers indexed by every field named in their "key".
        JSONArray triggers = table.getParametriOrEmpty().optJSONArray("trigger");
        for (int i = 0; triggers != null && i < triggers.length(); i++) {
            JSONObject trigger = triggers.optJSONObject(i);
            // key is a comma-separated list. Each entry is trimmed and reduced to a field name,
            // and the trigger is added under each named field.
            String[] keys = trigger != null ? StringUtils.split(trigger.optString("key", ""), ",") : null;
            for (int k = 0; keys != null && k < keys.length; k++) {
                String nomeCampo = Operazionale.nomeCampoInChiaveEspressione(keys[k].trim());
                if (!triggerLettura.containsKey(nomeCampo)) triggerLettura.put(nomeCampo, new ArrayList<JSONObject>());
                triggerLettura.get(nomeCampo).add(trigger);
            }
        }
        scriptsValoreCambiato = ScriptUtils.getScripts(syncone, tableName, ScriptUtils.TIPO_VALORE_CAMBIATO_SCHEDA);
        ripartitori = Ripartitore.getRipartitoriFromTabella(table);

        // Child tables: <table>_rows, then param.additionals_tables.
        List<String> nomiTabelle = new ArrayList<>();
        nomiTabelle.add(tableName + "_rows");
        JSONArray aggiuntive = table.getParametriOrEmpty().optJSONArray("additionals_tables");
        for (int i = 0; aggiuntive != null && i < aggiuntive.length(); i++) nomiTabelle.add(aggiuntive.optString(i));
        Map<String, List<Map<String, Object>>> initialRows = (Map<String, List<Map<String, Object>>>) args.getSerializable("initialValuesTabelleAggiuntive");
        for (String nome : nomiTabelle) {
            // Skips blank names, names already added (so a table listed twice gets one grid) and
            // tables with no so_tables row.
            if (StringUtils.isBlank(nome) || gridManagers.containsKey(nome) || !syncone.modelHasRecords("so_tables", "tablename LIKE ?", new String[]{nome})) continue;
            GridManager gridManager = new GridManager(requireActivity(), syncone, fileManager, this, nome);
            // Restore order: saved grid state first; otherwise a new record gets its initial rows
            // and an existing record loads the rows stored under its gguid.
            Bundle state = managersTabelleAggiuntiveInstanceState != null ? managersTabelleAggiuntiveInstanceState.get(nome) : null;
            if (state != null) {
                gridManager.restoreInstanceState(state);
            } else if (isNew) {
                if (initialRows != null && initialRows.get(nome) != null) {
                    for (Map<String, Object> row : initialRows.get(nome)) gridManager.rowAdd(row, true);
                }
            } else {
                gridManager.loadRowsFromDB(gguid);
            }
            gridManagers.put(nome, gridManager);
        }
        // The document layout is used only when the _rows grid exists and the table has a form of
        // formtype 4.
        documento = gridManagers.containsKey(tableName + "_rows")
                && syncone.modelHasRecords("so_forms", "tablename LIKE ? AND formtype = ?", new String[]{tableName, "4"});

        if (opened) syncone.closeDatabase();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dettaglio, container, false);
        unbinder = ButterKnife.bind(this, view);

        panelContentList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The scroll setting may be changed before the view exists, so the stored value is applied
        // here.
        panelContentList.setNestedScrollingEnabled(panelContentListScrollable);
        storicoList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Opens the history entry's record, named by its tap and gguid columns, in its own detail
        // screen.
        RecyclerViewItemClickSupport.addTo(storicoList).setOnItemClickListener((list, position, v) -> {
            ContentValues row = ((StoricoAdapter) list.getAdapter()).getRow(position);
            DettaglioActivity.startActivityForEditing(requireContext(), row.getAsString("tap"), row.getAsString("gguid"));
        });

        if (documento) {
            // In document mode the first panel is the header and each later panel is passed as a
            // footer. With no panels, an empty Pannello is passed as the header.
            Pannello[] footers = panels.size() > 1 ? panels.subList(1, panels.size()).toArray(new Pannello[0]) : new Pannello[0];
            documentoViewManager = new DocumentoViewManager(requireActivity(), syncone, documentoContainer, panels.isEmpty() ? new Pannello() : panels.get(0),
                    gridManagers.get(tableName + "_rows"), footers, this, getOwner().getEditor());
            // Takes back, and removes, the rows view state saved for the document.
            documentoViewManager.getRowsViewManager().restoreInstanceState(viewManagersTabelleAggiuntiveInstanceState.remove(tableName + "_rows"));
            // A single document tab replaces all panel tabs. It is titled by the first panel, or
            // by the table label when there are no panels.
            tabs.addTab(tabs.newTab().setText(panels.isEmpty() ? table.getEtichetta() : panels.get(0).title).setTag(DOCUMENTO));
        } else {
            for (Pannello panel : panels) tabs.addTab(tabs.newTab().setText(panel.title).setTag(panel));
        }
        // The _rows table gets no tab of its own in document mode, because the document already
        // shows it.
        for (String nome : gridManagers.keyList()) {
            if (!documento || !nome.equals(tableName + "_rows")) {
                tabs.addTab(tabs.newTab().setText(gridManagers.get(nome).getTable().getEtichetta()).setTag(nome));
            }
        }
        // The tag of each tab decides what showTab displays: a Pannello, DOCUMENTO, a table name
        // as a String, or a Storico. A history tab exists only for saved records.
        if (!isNew) tabs.addTab(tabs.newTab().setText(R.string.HISTORY).setTag(new Storico(syncone, tableName, gguid)));
        if (currentTabIndex >= tabs.getTabCount()) currentTabIndex = 0;
        if (tabs.getTabCount() > 0) {
            // The tab is selected before the listener is attached, so showTab is called directly
            // once here.
            tabs.getTabAt(currentTabIndex).select();
            showTab(currentTabIndex);
        }
        tabs.addOnTabSelectedListener(new TabLayoutUtils.TabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });
        refreshTabsVisibility();

        ViewUtils.setVisibility(toolbarBottom, toolbarBottomVisibility);
        ViewUtils.setVisibility(saveButton, isEditable());
        // The uta button appears only for cloud databases and only when the table is editable.
        ViewUtils.setVisibility(utaButton, isEditable() && !syncone.getDatabase().local);
        ViewUtils.setVisibility(guideButton, HomeUtils.getURLGuidaTabella(table) != null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sent here rather than in onCreateView, once the host exists to receive it.
        getOwner().onDettaglioTitle(getRecordTitle());
        // Reopens the editor for the field that was open at save time. editorOpen closes the
        // editor instead if that field is gone or no longer editable.
        if (editorOpenedFieldName != null) {
            editorOpen(fieldsByName.get(editorOpenedFieldName));
        }
        if (!scriptOnStartRun) {
            scriptOnStartRun = true;
            runScripts(isNew ? ScriptUtils.TIPO_NUOVA_SCHEDA : ScriptUtils.TIPO_APRI_SCHEDA, true, null);
        }
    }

    private void showTab(int index) {
        currentTabIndex = index;
        Object tag = tabs.getTabAt(index).getTag();
        ViewUtils.setVisibility(panelContentList, tag instanceof Pannello);
        ViewUtils.setVisibility(documentoContainer, tag == DOCUMENTO);
        ViewUtils.setVisibility(tabellaAggiuntivaContainer, tag instanceof String);
        ViewUtils.setVisibility(storicoList, tag instanceof Storico);

        // The previous tab's adapter or grid view is unloaded before a new one is built, so at
        // most one of them is alive.
        unloadTabContent();
        if (tag instanceof Pannello) {
            // Tablets lay fields on 8 columns, phones (or a forced phone scheme) on 4.
            int campiPerRow = getResources().getBoolean(R.bool.is_tablet) && !forceSchemesPhone ? 8 : 4;
            panelAdapter = new PannelloAdapter((Pannello) tag, campiPerRow, SynconeCampoView.CampoViewHost.DYNAMIC, this);
            panelContentList.setAdapter(panelAdapter);
        } else if (tag instanceof String) {
            gridViewTable = (String) tag;
            gridViewManager = new GridViewManager(requireActivity(), syncone, tabellaAggiuntivaContainer, gridManagers.get(gridViewTable), getOwner().getEditor(), false, true);
            // Uses and removes the view state saved for this table, so switching back to it later
            // starts from a fresh view.
            gridViewManager.restoreInstanceState(viewManagersTabelleAggiuntiveInstanceState.remove(gridViewTable));
        } else if (tag instanceof Storico) {
            // History rows are read from the Storico when its tab is shown.
            storicoList.setAdapter(new StoricoAdapter((Storico) tag, ((Storico) tag).getRows()));
        }
    }

    private void refreshTabsVisibility() {
        if (tabs != null) {
            // The tabs are hidden when turned off, or when hide-if-only-one is set and there is at
            // most one tab. Before the view is bound, the call only leaves the stored flags.
            ViewUtils.setVisibility(tabs, tabsVisibility && !(tabsHideIfOnlyOne && tabs.getTabCount() <= 1));
        }
    }

    public void setTabsVisibility(boolean visibility) {
        tabsVisibility = visibility;
        refreshTabsVisibility();
    }

    public void setTabsHideIfOnlyOne(boolean hideIfOnlyOne) {
        tabsHideIfOnlyOne = hideIfOnlyOne;
        refreshTabsVisibility();
    }

    public void setPanelContentListScrollable(boolean scrollable) {
        panelContentListScrollable = scrollable;
        if (panelContentList != null) panelContentList.setNestedScrollingEnabled(scrollable);
    }

    public void setToolbarBottomVisibility(boolean visibility) {
        toolbarBottomVisibility = visibility;
        if (toolbarBottom != null) ViewUtils.setVisibility(toolbarBottom, visibility);
    }

    /**
     * Read only when a panel tab is built, so the change takes effect at the next showTab.
     */
    public void setForceSchemesPhone(boolean force) {
        forceSchemesPhone = force;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Rebuilt on each save, so the bundles reflect only the current grids and views.
        managersTabelleAggiuntiveInstanceState = new HashMap<>();
        for (String nome : gridManagers.keyList()) {
            managersTabelleAggiuntiveInstanceState.put(nome, gridManagers.get(nome).saveInstanceState());
        }
        viewManagersTabelleAggiuntiveInstanceState = new HashMap<>();
        if (gridViewManager != null) {
            viewManagersTabelleAggiuntiveInstanceState.put(gridViewTable, gridViewManager.saveInstanceState());
        }
        if (documentoViewManager != null) {
            viewManagersTabelleAggiuntiveInstanceState.put(tableName + "_rows", documentoViewManager.getRowsViewManager().saveInstanceState());
        }
        SynconeCampo opened = getOwner().getEditor().getOpenedCampo();
        // The name is kept only if the open editor works on this form's own field object; a field
        // with the same name in a grid row fails the identity check.
        editorOpenedFieldName = opened != null && fieldsByName.get(opened.getNomeCampo()) == opened ? opened.getNomeCampo() : null;
        // Runs last, so Icepick stores the bundles and the editor name that were just computed.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The document view has no tab switch of its own, so it is unloaded here together with the
        // tab content.
        unloadTabContent();
        if (documentoViewManager != null) {
            documentoViewManager.unload();
            documentoViewManager = null;
        }
        unbinder.unbind();
    }

    private void unloadTabContent() {
        if (panelAdapter != null) {
            panelAdapter.unload();
            panelAdapter = null;
        }
        if (gridViewManager != null) {
            gridViewManager.unload();
            gridViewManager = null;
            gridViewTable = null;
        }
    }

    private Owner getOwner() {
        // A parent fragment takes precedence; otherwise the activity must implement Owner.
        return getParentFragment() instanceof Owner ? (Owner) getParentFragment() : (Owner) requireActivity();
    }

    private boolean isEditable() {
        return syncone.isUserAllowed(table.getPermessiEditazione());
    }

    private boolean isEditable(SynconeCampo campo) {
        // A field is editable only when the table is editable for the user, the field has an
        // editor and the user holds the field's own edit permission.
        return isEditable() && campo.supportsEditor() && syncone.isUserAllowed(campo.getPermessiEditazione());
    }

    // region Buttons

    @OnClick(R.id.uta)
    void showUtaEditor(View anchor) {
        // Users that are not eliminated, sorted by username ascending, offered for the uta field.
        List<ContentValues> users = syncone.modelForTable("so_users", null, "username", true, "eli = 0", null);
        new UtaEditorPopup(requireContext(), fieldsByName.get("uta"), users, anchor, 240, true);
    }

    @OnClick(R.id.guide)
    void apriGuida() {
        String url = HomeUtils.getURLGuidaTabella(table);
        if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @OnClick(R.id.save)
    void save() {
        save(null);
    }

    /**
     * The host's back asks PENDING_CHANGES_TTL_SAVE when there are changes and runs the close
     * scripts.
     */
    @OnClick(R.id.close)
    void close() {
        requireActivity().onBackPressed();
    }

    @OnClick(R.id.actions)
    void showActions(View anchor) {
        // Every item below is optional. The menu is shown only if at least one item was added, and
        // otherwise a message says that no actions exist.
        NiosMenu menu = NiosMenu.create();

        // Duplicate into this table or into its duplications_tables
        final List<SynconeTable> tabelleDuplicazione = Duplicazione.getTabelleDuplicazione(syncone, tableName, table.getParametriOrEmpty());
        if (!tabelleDuplicazione.isEmpty()) {
            // The submenu items are built when the submenu opens, one per target table.
            menu.addItem(new NiosMenuItem().label(getString(R.string.DUPLICATE)).icon(R.drawable.add_72).subMenu(() -> {
                List<NiosMenuItem> items = new ArrayList<>();
                for (SynconeTable tabella : tabelleDuplicazione) {
                    items.add(new NiosMenuItem().label(tabella.getEtichetta()).icon(R.drawable.add_72).click((id, tag) -> duplica(tabella)));
                }
                return items;
            }));
        }

        // Print: the table's templates, then its print scripts
        if (PrintManagerUI.isSupported()) {
            // Print templates without a name are listed as untitled.
            for (final ContentValues stampa : syncone.modelForTable("so_prints", null, null, "tablename LIKE ? AND eli = 0", new String[]{tableName})) {
                menu.addItem(new NiosMenuItem().label(StringUtils.defaultIfBlank(stampa.getAsString("printname"), getString(R.string.UNTITLED)))
                        .icon(R.drawable.printer).click((id, tag) -> stampa(stampa)));
            }
            for (final ContentValues script : ScriptUtils.getScripts(syncone, tableName, ScriptUtils.TIPO_AZIONE_STAMPA_SCHEDA)) {
                menu.addItem(new NiosMenuItem().label(ScriptUtils.getScriptName(script)).icon(R.drawable.printer)
                        .click((id, tag) -> ScriptUtils.runScripts(this, syncone, Collections.singletonList(script), new DettaglioFragment$1PrintScriptsCallback(this))));
            }
        }

        // Action scripts
        final List<ContentValues> scriptsAzione = ScriptUtils.getScripts(syncone, tableName, ScriptUtils.TIPO_AZIONE_SCHEDA);
        if (!scriptsAzione.isEmpty()) {
            menu.addItem(new NiosMenuItem().label(getString(R.string.SCRIPT_RUN)).icon(R.drawable.script_elenco).subMenu(() -> {
                List<NiosMenuItem> items = new ArrayList<>();
                for (ContentValues script : scriptsAzione) {
                    // The script runs with continueOnErrors false, so the completion toast appears
                    // only when it succeeds.
                    items.add(new NiosMenuItem().label(ScriptUtils.getScriptName(script)).icon(R.drawable.script).click((id, tag) ->
                            runScripts(Collections.singletonList(script), null, false, () -> ToastQueue.enqueue(getContext(),
                                    getString(R.string.SCRIPT_COMPLETED_s, ScriptUtils.getScriptName(script)), Toast.LENGTH_SHORT))));
                }
                return items;
            }));
        }

        // Reminders, archiving, trash and delete apply only to a record that is already saved.
        if (!isNew) {
            // Reminders of a saved record, on cloud databases whose table enables them
            JSONObject remindersParams = table.getParametriOrEmpty().optJSONObject("reminder");
            // Reminders need a cloud database and a truthy A flag in the table's reminder
            // parameters.
            if (!syncone.getDatabase().local && remindersParams != null && SynconeJSONUtils.optTruthy(remindersParams, "A")) {
                menu.addItem(new NiosMenuItem().label(getString(R.string.ADD_NEW_REMINDER)).icon(R.drawable.push_pin)
                        .click((id, tag) -> ReminderEditorActivity.startActivityForNewForRecord(requireContext(), tableName, gguid, tableName, gguid)));
                JSONArray templates = remindersParams.optJSONArray("template");
                for (int i = 0; templates != null && i < templates.length(); i++) {
                    final JSONObject template = templates.optJSONObject(i);
                    if (template != null) {
                        menu.addItem(new NiosMenuItem().label(template.optString("DES", getString(R.string.ADD_NEW_REMINDER))).icon(R.drawable.push_pin2)
                                .click((id, tag) -> ReminderEditorActivity.startActivityForNewForRecord(requireContext(), tableName, gguid, tableName, gguid, template)));
                    }
                }
                for (final ContentValues reminder : ReminderUtils.getRemindersFor(syncone, tableName, gguid)) {
                    menu.addItem(new NiosMenuItem().label(reminder.getAsString("notificationtitle")).icon(R.drawable.bell)
                            .click((id, tag) -> ReminderEditorActivity.startActivityForEdit(requireContext(), reminder.getAsString("gguid"))));
                }
            }

            // Archive: back to the main archive (also restores from the trash) or into another one
            if (isEditable()) {
                final long arc = SynconeCampo.objToLong(fieldsByName.get("arc").getObj());
                final List<NiosMenuItem> archivi = new ArrayList<>();
                // Going back to the main archive is offered when the record is in the trash (as a
                // restore, with its own scripts) or sits in another archive. Both cases pass 0 for
                // eli and arc.
                if (isEli() || arc != 0) {
                    archivi.add(new NiosMenuItem().label(getString(R.string.ARCHIVE_0)).icon(R.drawable.outbox).click((id, tag) -> {
                        // TIPO_NESSUNO skips the pre step, so a restore runs only its post
                        // scripts.
                        if (isEli()) cambiaStato(0, 0, ScriptUtils.TIPO_NESSUNO, ScriptUtils.TIPO_RIPRISTINO_SCHEDA, false);
                        else cambiaStato(0, 0, ScriptUtils.TIPO_PRE_ARCHIVIAZIONE_SCHEDA, ScriptUtils.TIPO_POST_ARCHIVIAZIONE_SCHEDA, false);
                    }));
                }
                if (syncone.hasArchivi() && !isEli()) {
                    for (final SynconeArchive archivio : SynconeArchive.getArchivesForTable(syncone, tableName)) {
                        // The archive the record is already in is left out.
                        if (archivio.getIndex() != arc) {
                            archivi.add(new NiosMenuItem().label(archivio.getEtichetta(requireContext())).icon(R.drawable.folder).click((id, tag) ->
                                    cambiaStato(0, archivio.getIndex(), ScriptUtils.TIPO_PRE_ARCHIVIAZIONE_SCHEDA, ScriptUtils.TIPO_POST_ARCHIVIAZIONE_SCHEDA, false)));
                        }
                    }
                }
                if (!archivi.isEmpty()) {
                    menu.addItem(new NiosMenuItem().label(getString(R.string.ARCHIVE)).icon(R.drawable.outbox).subMenu(() -> archivi));
                }
            }

            // Trash, or delete when there is no trash or the record is already in it
            if (syncone.isUserAllowed(table.getPermessiEliminazione())) {
                // Trash keeps the current arc, sets eli to 1 and closes the form afterwards.
                // Without a trash, or for a record already in it, the only choice is a delete with
                // confirmation.
                if (syncone.hasCestino() && !isEli()) {
                    menu.addItem(new NiosMenuItem().label(getString(R.string.TRASH)).icon(R.drawable.trash_can_72).click((id, tag) ->
                            cambiaStato(1, SynconeCampo.objToLong(fieldsByName.get("arc").getObj()), ScriptUtils.TIPO_PRE_CESTINO_SCHEDA, ScriptUtils.TIPO_POST_CESTINO_SCHEDA, true)));
                } else {
                    menu.addItem(new NiosMenuItem().label(getString(R.string.DELETE)).icon(R.drawable.cancel_72).click((id, tag) -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle(R.string.DELETE_GENERIC_TTL);
                        builder.setMessage(R.string.DELETE_GENERIC_MSG);
                        builder.setPositiveButton(R.string.YES, (dialog, which) -> elimina());
                        builder.setNegativeButton(R.string.NO, null);
                        builder.show();
                    }));
                }
            }
        }

        if (menu.isEmpty()) {
            showMessage(null, getString(R.string.DETTAGLIO_ACTIONS_NONE));
        } else {
            menu.showAsPopup(requireContext(), anchor, 240.0f, true);
        }
    }

    /**
     * The target may be this table or another one. The copied values and rows open in a new detail
     * screen, and this record stays unchanged.
     */
    private void duplica(SynconeTable tabella) {
        Map<String, Object> valori = Duplicazione.duplicaRecord(syncone, tabella.getNomeTabella(), fieldsByName);
        Map<String, List<Map<String, Object>>> righe = Duplicazione.duplicaTabelleAggiuntive(syncone, tableName, tabella.getNomeTabella(), gridManagers);
        DettaglioActivity.startActivityForDuplicate(requireContext(), tabella.getNomeTabella(), valori, righe);
    }

    private void stampa(final ContentValues stampa) {
        // Pre-print scripts must finish without errors (continueOnErrors false) before anything is
        // printed. Post-print scripts run after launchPrint returns and tolerate errors.
        runScripts(ScriptUtils.TIPO_PRE_STAMPA_SCHEDA, false, () -> {
            try {
                // The template is the printmobile column parsed as JSON. A parse or setup failure
                // lands in the catch below and shows a print error.
                PrintManager printManager = PrintManager.createWithTemplate(requireContext(), syncone, fileManager, new JSONObject(stampa.getAsString("printmobile")), this);
                printManager.setDocumentTitle(getRecordTitle());
                // Unsaved edits are printed from a temporary copy of the data.
                if (isNew || hasChanges()) {
                    printManager.initTemporaryDatabase();
                    saveChangesInPrintManager(printManager);
                }
                PrintManagerUI.launchPrint(requireActivity(), printManager, getProgressOverlay(), getOwnFragmentManager(), getPrintEmailsTo());
                runScripts(ScriptUtils.TIPO_POST_STAMPA_SCHEDA, true, null);
            } catch (Exception e) {
                PrintManagerUI.showGenericError(requireContext(), e);
            }
        });
    }

    /**
     * Trash, restore and archive: sets eli/arc (eli also on the child rows), writes, then runs the
     * post scripts.
     */
    private void cambiaStato(final long eli, final long arc, int preScript, final int postScript, final boolean chiudi) {
        // Pre scripts must finish without errors; after an error nothing is changed.
        runScripts(preScript, false, () -> {
            // The flag keeps these two sets out of didChangeObject, so no triggers, expressions or
            // value-changed scripts run and editedValues is left as it is.
            loading = true;
            fieldsByName.get("eli").setObj(eli);
            fieldsByName.get("arc").setObj(arc);
            loading = false;
            // A non-zero eli is passed on to the rows of every child table.
            for (GridManager gridManager : gridManagers.values()) gridManager.rowsSetEli(eli != 0);
            if (saveChanges()) {
                // Post scripts run only after a successful write. chiudi tells the owner that the
                // record is gone once those scripts finish.
                runScripts(postScript, true, chiudi ? () -> getOwner().onDettaglioDeleted() : null);
            } else {
                showMessage(getString(R.string.GENERIC_ERROR), getString(R.string.GENERIC_ERROR_MSG));
            }
        });
    }

    private void elimina() {
        runScripts(ScriptUtils.TIPO_PRE_ELIMINAZIONE_SCHEDA, false, () -> {
            // Opened here because the grid saves and the kill must all run against one open
            // database.
            boolean opened = syncone.openDatabase();
            for (GridManager gridManager : gridManagers.values()) {
                // The child rows are removed and saved before the record itself is killed.
                gridManager.rowsRemoveAll();
                gridManager.saveChanges();
            }
            boolean ok = syncone.killRecords(tableName, Collections.singletonList(SynconeUtils.recordToContentValues(fieldsByName.values())));
            if (ok) {
                // Auto-sync, extraction cleanup and reminder removal happen only when the kill
                // succeeded.
                syncone.flagAutoSync();
                Estrazioni.pulisci(syncone, table, gguid);
                ReminderUtils.killReminders(syncone, tableName, gguid);
            }
            // The database is closed before the post scripts, which run only on success and then
            // tell the owner that the record was deleted.
            if (opened) syncone.closeDatabase();
            if (ok) {
                runScripts(ScriptUtils.TIPO_POST_ELIMINAZIONE_SCHEDA, true, () -> getOwner().onDettaglioDeleted());
            } else {
                showMessage(getString(R.string.GENERIC_ERROR), getString(R.string.GENERIC_ERROR_MSG));
            }
        });
    }

    // endregion

    // region Save

    @Override
    public void save(@Nullable final SaveCallback callback) {
        // Same checks as GridFragment, record first and then each child table. Any failure shows
        // its dialog and nothing is saved.
        final MutableBoolean pochiRecord = new MutableBoolean(false);
        // pochiRecord is set by checkLimiti or by a grid's database-limit check. It only adds the
        // almost-full warning after a successful save.
        if (!checkObbligatori() || !checkLimiti(pochiRecord) || !checkCampiNonDuplicabili()) return;
        for (GridManager gridManager : gridManagers.values()) {
            if (!gridManager.checkObbligatori() || !gridManager.checkLimitiDatabase(pochiRecord)
                    || !gridManager.checkCampiNonDuplicabili() || !gridManager.checkContatori()) return;
        }
        // Order after the checks: pre-save scripts (stopping on error), then cloud counter
        // numbering, then the write. A failed write shows the generic error and skips the
        // post-save scripts.
        runScripts(ScriptUtils.TIPO_PRE_SALVATAGGIO_SCHEDA, false, () -> incrementaContatoriCloud(() -> {
            if (saveChanges()) {
                ToastQueue.enqueue(getContext(), R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
                if (pochiRecord.isTrue()) ControlloLimiti.mostraDialogLimiteQuasiRaggiunto(requireContext());
                getOwner().onDettaglioTitle(getRecordTitle());
                runScripts(ScriptUtils.TIPO_POST_SALVATAGGIO_SCHEDA, true, () -> {
                    // The callback runs only after the post-save scripts complete.
                    if (callback != null) callback.onSaved();
                });
            } else {
                showMessage(getString(R.string.GENERIC_ERROR), getString(R.string.GENERIC_ERROR_MSG));
            }
        }));
    }

    /**
     * A duplicate counts as changed until saved, since its copied values are not edits.
     */
    @Override
    public boolean hasChanges() {
        if (isNew && isDuplicate) return true;
        // Any changed field or any grid with changes is enough.
        for (SynconeCampo campo : fieldsByName.values()) {
            if (campo.isChanged()) return true;
        }
        for (GridManager gridManager : gridManagers.values()) {
            if (gridManager.hasChanges()) return true;
        }
        return false;
    }

    /**
     * Only fields placed in panels are checked, so hidden fields never block a save. The first
     * empty mandatory field shows its label and stops the check.
     */
    private boolean checkObbligatori() {
        for (Pannello panel : panels) {
            for (SynconeCampo campo : panel.rows) {
                if (campo.isObbligatorio() && campo.isEmpty()) {
                    showMessage(getString(R.string.EMPTY_MANDATORY_FIELD), campo.getEtichetta());
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkLimiti(MutableBoolean outPochiRecord) {
        // Limits are checked only when a new record is added to a local database.
        if (isNew && syncone.getDatabase().local) {
            ControlloLimiti.InfoLimite infoLimite = ControlloLimiti.controllaTabella(requireContext(), syncone, table);
            if (infoLimite != null) {
                if (!infoLimite.isValido()) {
                    ControlloLimiti.mostraDialogLimiteRaggiunto(requireContext(), table.getEtichetta());
                    return false;
                }
                // A limit of 100 with 95 used leaves 5, so the warning flag is set; with 94 used,
                // 6 remain and it is not.
                if (infoLimite.getLimite() - infoLimite.getUtilizzato() <= 5) outPochiRecord.setTrue();
            }
        }
        return true;
    }

    /**
     * NODUP fields the user can edit, and counters (with their "cmpdata" year field), must not
     * repeat a value of another record.
     */
    private boolean checkCampiNonDuplicabili() {
        for (SynconeCampo campo : fieldsByName.values()) {
            // Counters are checked whether shown or not. NODUP fields are checked only when
            // visible and editable by the user, and empty values are never checked.
            boolean contatore = campo.getTipoCampo() == SynconeCampo.TIPO_CONTATORE_GLOBALE;
            boolean nodup = SynconeJSONUtils.optTruthy(campo.getJsonParametriOrEmpty(), "NODUP") && campo.getInd() != -10
                    && syncone.isUserAllowed(campo.getPermessiVisualizzazione()) && isEditable(campo);
            if ((contatore || nodup) && !campo.isEmpty()) {
                SynconeCampo campoData = null;
                if (contatore) {
                    String nomeCampoData = Operazionale.nomeCampoInChiaveEspressione(campo.getJsonParametriOrEmpty().optString("cmpdata"));
                    // cmpdata names the field passed along with the counter for the check. A blank
                    // name passes null.
                    campoData = StringUtils.isNotBlank(nomeCampoData) ? fieldsByName.get(nomeCampoData) : null;
                }
                if (!ContatoriUtils.checkValoreNonDuplicabile(syncone, gguid, campo, campoData)) {
                    showMessage(null, String.format(getString(R.string.FIELD_NODUP_ERROR), campo.getEtichetta(), campo.getObj().toString()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counter fields of a new record left empty and never edited: they get their number on save.
     */
    private List<SynconeCampo> getCampiContatoreDaImpostare() {
        List<SynconeCampo> campi = new ArrayList<>();
        // Only a new record qualifies, and a counter the user edited keeps the user's value.
        if (isNew) {
            for (SynconeCampo campo : fieldsByName.values()) {
                if (campo.getTipoCampo() == SynconeCampo.TIPO_CONTATORE_GLOBALE && !campo.isChanged() && campo.isEmpty()) campi.add(campo);
            }
        }
        return campi;
    }

    /**
     * On cloud databases the record's counters, then each child table's, take their numbers from
     * the server; done runs in every case.
     */
    private void incrementaContatoriCloud(final Runnable done) {
        // Iterates a copy of the grids. contatoriGriglie hands itself to each grid as its
        // callback, so the grids number their counters one after another and done runs after the
        // last one.
        final Iterator<GridManager> griglie = new ArrayList<>(gridManagers.values()).iterator();
        final Runnable contatoriGriglie = new Runnable() {
            @Override
            public void run() {
                if (griglie.hasNext()) griglie.next().incrementaContatoriCloud(this::run);
                else done.run();
            }
        };
        final List<SynconeCampo> campi = getCampiContatoreDaImpostare();
        // Local databases, or a record with no counters to set, go straight to the grids; local
        // counters are numbered later in saveChanges.
        if (syncone.getDatabase().local || campi.isEmpty()) {
            contatoriGriglie.run();
            return;
        }
        Map<String, Long> valoriNecessari = new HashMap<>();
        for (SynconeCampo campo : campi) {
            String gcounter = campo.getJsonParametriOrEmpty().optString("gcounter");
            // Counts the numbers each gcounter needs; two fields on the same counter ask for 2.
            valoriNecessari.put(gcounter, valoriNecessari.containsKey(gcounter) ? valoriNecessari.get(gcounter) + 1 : 1L);
        }
        ContatoriUtils.incrementContatoriFromCloud(requireContext(), syncone.getDatabase(), valoriNecessari, new ContatoriUtils.CloudIncrementCallback() {
            @Override
            public void OnContatoriCloudIncremented(Map<String, Long[]> valoriOttenuti, Map<String, String> formatiOttenuti, long tempoImpiegato) {
                Map<String, Integer> indici = new HashMap<>();
                for (SynconeCampo campo : campi) {
                    String gcounter = campo.getJsonParametriOrEmpty().optString("gcounter");
                    Long[] valori = valoriOttenuti.get(gcounter);
                    // The i-th field of a counter takes the i-th value returned. With two fields
                    // on counter X and values [7, 8], the first gets 7 and the second 8, each
                    // formatted with X's format; a missing or short array leaves the remaining
                    // fields unset.
                    int i = indici.containsKey(gcounter) ? indici.get(gcounter) : 0;
                    indici.put(gcounter, i + 1);
                    if (valori != null && i < valori.length) {
                        campo.setObj(SynconeContatore.format(formatiOttenuti.get(gcounter), valori[i]));
                    }
                }
                contatoriGriglie.run();
            }

            @Override
            public void OnContatoriCloudNoNetwork() {
                // No network, like an error, still lets the save go on, with the counters left
                // empty.
                contatoriGriglie.run();
            }

            @Override
            public void OnContatoriCloudError(String errorCode, String errorMessage) {
                contatoriGriglie.run();
            }
        });
    }

    /**
     * Writes the record and the child tables, runs write triggers, extractions and reminders, and
     * queues changed attachments. Returns true on success.
     */
    private boolean saveChanges() {
        boolean opened = syncone.openDatabase();
        boolean needSync = false;

        if (isNew) {
            SynconeCampo indice = fieldsByName.get("ind");
            // A new record without ind gets the table's next one.
            if (indice.isEmpty()) indice.setObj(SynconeUtils.getNextInd(syncone, tableName));
            // Local counters are numbered here, inside the open database, and each counter is
            // saved right after its increment. On the save path, cloud ones were already numbered
            // by incrementaContatoriCloud.
            if (syncone.getDatabase().local) {
                for (SynconeCampo campo : getCampiContatoreDaImpostare()) {
                    SynconeContatore contatore = SynconeContatore.load(syncone, campo.getJsonParametriOrEmpty().optString("gcounter"));
                    if (contatore != null) {
                        campo.setObj(contatore.incrementaValore());
                        contatore.save(syncone);
                    }
                }
            }
        }

        // Built after ind and counters are set, so the written row carries them.
        ContentValues record = SynconeUtils.recordToContentValues(fieldsByName.values(), syncone);
        boolean ok = syncone.updateRecords(tableName, Collections.singletonList(record));
        if (ok) {
            syncone.flagAutoSync();
            Trigger.eseguiTriggerScrittura(getContext(), syncone, table, record, this);
            for (GridManager gridManager : gridManagers.values()) {
                if (gridManager.hasChanges()) {
                    // ok stays true only if every changed grid saved as well; a grid failure does
                    // not stop the remaining steps.
                    ok &= gridManager.saveChanges();
                    needSync |= gridManager.needSyncAfterSave();
                }
            }
            Estrazioni.esegui(syncone, table, record);
            // Allocators take the record's tap and gguidp values as text, so both fields must hold
            // a value here.
            Ripartitore.elaboraDaModificaDettaglioConferma(getContext(), syncone, tableName, gguid, fieldsByName,
                    fieldsByName.get("tap").getObj().toString(), fieldsByName.get("gguidp").getObj().toString());
            needSync |= ReminderUtils.updateReminders(getContext(), syncone, tableName, gguid, fieldsByName);
            // Only file or image fields that changed and are not empty are queued for upload.
            for (SynconeCampo campo : fieldsByName.values()) {
                if (SynconeCampo.isFileOrImage(campo.getTipoCampo()) && campo.isChanged() && !campo.isEmpty()) {
                    fileManager.enqueueUploadForCampo(getContext(), campo);
                }
            }
            // After a successful write the current values become the originals, so the fields no
            // longer count as changed, and the record stops being new or a duplicate.
            for (SynconeCampo campo : fieldsByName.values()) campo.setOriginalObj(campo.getObj());
            isNew = false;
            isDuplicate = false;
            editedValues.clear();
        }

        if (opened) syncone.closeDatabase();
        // Sync runs after the database is closed, and only when a grid or a reminder update asked
        // for it.
        if (needSync) syncone.sync(true);
        return ok;
    }

    @Override
    public void saveChangesInPrintManager(PrintManager printManager) throws Exception {
        // The in-memory record, its write triggers and the grids go into the print's temporary
        // database, so unsaved edits print without touching the real one.
        Syncone temporary = printManager.getSynconeTemporary();
        boolean opened = temporary.openDatabase();
        try {
            ContentValues record = SynconeUtils.recordToContentValues(fieldsByName.values(), syncone);
            // A failed write throws, and stampa then shows the print error instead of printing.
            if (!temporary.updateRecords(tableName, Collections.singletonList(record))) {
                throw new Exception("Failed saving record in print temporary DB");
            }
            Trigger.eseguiTriggerScrittura(getContext(), temporary, table, record, this);
            for (GridManager gridManager : gridManagers.values()) gridManager.saveChangesInPrintManager(printManager);
        } finally {
            if (opened) temporary.closeDatabase();
        }
    }

    // endregion

    // region Scripts

    private void runScripts(int tipo, boolean continueOnErrors, @Nullable Runnable then) {
        // TIPO_NESSUNO runs then directly without looking up scripts.
        if (tipo == ScriptUtils.TIPO_NESSUNO) {
            if (then != null) then.run();
        } else {
            runScripts(ScriptUtils.getScripts(syncone, tableName, tipo), null, continueOnErrors, then);
        }
    }

    /**
     * Scripts see "dataview" (and "datafield" when a field is given); then runs once all completed,
     * or after an error only when continueOnErrors.
     */
    private void runScripts(List<ContentValues> scripts, @Nullable final SynconeCampo field, final boolean continueOnErrors, @Nullable final Runnable then) {
        ScriptUtils.runScripts(this, syncone, scripts, new ScriptUtils.ScriptsRunnerCallback() {
            @Override
            public void onScriptInitialized(Script script) {
                // The activity is held weakly so a running script does not keep a closed screen
                // alive.
                script.setGlobal("dataview", new ScriptLibrary.DataView(new WeakReference<>(getActivity()), DettaglioFragment.this, script));
                if (field != null) script.setGlobal("datafield", new ScriptLibrary.DataField(field, script));
            }

            @Override
            public boolean onScriptErrorDismissWillContinue(ContentValues script, String errorCode, String errorMessage) {
                // The result decides whether the remaining scripts and then still run after an
                // error.
                return continueOnErrors;
            }

            @Override
            public void onScriptsCompleted() {
                if (then != null) then.run();
            }
        });
    }

    // endregion

    // region Editing

    @Override
    public void hasBeenSelected(SynconeCampoView campoView) {
        SynconeCampo campo = campoView.getCampo();
        // Button fields run their ACTIONS array instead of opening an editor.
        if (campo != null && campo.getTipoCampo() == SynconeCampo.TIPO_PULSANTE) {
            AzioniPulsanteUtils.executeAzioniPulsante(requireContext(), requireActivity(), syncone, campo.getJsonParametriOrEmpty().optJSONArray("ACTIONS"), this);
        } else {
            editorOpen(campo);
        }
    }

    @Override
    public void editorOpen(SynconeCampo campo) {
        CampoEditorManager editor = getOwner().getEditor();
        // A null field, or one the user cannot edit, closes any open editor instead.
        if (campo != null && isEditable(campo)) {
            editor.open(campo, this);
        } else {
            editor.close();
        }
    }

    @Override
    public Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campo) {
        return fieldsByName;
    }

    @Override
    public SynconeCampo editorGetPreviousCampo(SynconeCampo campo) {
        return editorFindPreviousOrNext(campo, false);
    }

    @Override
    public SynconeCampo editorGetNextCampo(SynconeCampo campo) {
        return editorFindPreviousOrNext(campo, true);
    }

    /**
     * Moves among the editable fields of the field's own panel; null at either end.
     */
    private SynconeCampo editorFindPreviousOrNext(SynconeCampo campo, boolean next) {
        // The editable list is rebuilt on each call. Example: with editable a, b, c in one panel,
        // next from a gives b, next from c gives null and previous from a gives null.
        for (Pannello panel : panels) {
            List<SynconeCampo> editabili = new ArrayList<>();
            for (SynconeCampo c : panel.rows) {
                if (isEditable(c)) editabili.add(c);
            }
            int index = editabili.indexOf(campo);
            if (index >= 0) {
                index += next ? 1 : -1;
                return index >= 0 && index < editabili.size() ? editabili.get(index) : null;
            }
        }
        return null;
    }

    @Override
    public Operazionale.DataSource editorGetDataSource() {
        return this;
    }

    /**
     * Like GridManager.didChangeObject for the record: finalization, read triggers, expressions,
     * then the child tables and the value-changed scripts. Changes made meanwhile only join the
     * set of changed fields.
     */
    @Override
    public void didChangeObject(SynconeCampo campo, Object oldObj) {
        // script_skip is read and removed before the loading check, so a flag set for one change
        // never carries over to a later one.
        boolean scriptsEnabled = !campo.getUserInfoValueAsBoolean("script_skip", false);
        campo.getUserInfo().remove("script_skip");
        if (loading) return;
        String nomeCampo = campo.getNomeCampo();
        // Stored by name so that onCreate can reapply it after recreation.
        editedValues.put(nomeCampo, campo.getObj());

        // outer is true only for the change that starts a cascade. Calls made while changedCampi
        // is set only add their field, finalize it and run its read triggers, then return.
        boolean outer = changedCampi == null;
        if (outer) {
            changedCampi = new HashSet<>();
            triggerCalcolati.clear();
            triggerSbiancati.clear();
        }
        changedCampi.add(nomeCampo);
        // The flag is off while pairings run, so a linked field that they set again is not
        // finalized a second time.
        if (campo.getTipoCampo() == SynconeCampo.TIPO_SOTTOTABELLA && abbinamentiEnabled) {
            abbinamentiEnabled = false;
            changedCampi.addAll(FinalizeUpdateCampo.finalizeUpdateCampoSottotabella(campo, fieldsByName, getContext(), this));
            abbinamentiEnabled = true;
        } else if (campo.getTipoCampo() == SynconeCampo.TIPO_ALBERO) {
            FinalizeUpdateCampo.finalizeUpdateCampoAlbero(campo, fieldsByName);
        } else if (campo.getTipoCampo() == SynconeCampo.TIPO_POSIZIONE_GEOGRAFICA) {
            FinalizeUpdateCampo.finalizeUpdateCampoPosizioneGeografica(campo, fieldsByName);
        }
        if (triggerLettura.containsKey(nomeCampo)) {
            for (JSONObject trigger : triggerLettura.get(nomeCampo)) {
                Trigger.eseguiTriggerLettura(getContext(), syncone, fieldsByName, trigger, this, triggerCalcolati, triggerSbiancati);
            }
        }
        if (!outer) return;

        // Fields to clear are nulled while changedCampi is still set, so the calls they cause only
        // join the set.
        changedCampi.addAll(triggerCalcolati);
        for (String nome : triggerSbiancati) {
            if (fieldsByName.containsKey(nome)) {
                fieldsByName.get(nome).setObj(null);
                changedCampi.add(nome);
            }
        }
        // Expressions are resolved once, for the whole cascade, and the fields they change join
        // the set.
        changedCampi.addAll(OperazionaleUtils.resolveExpressions(table.getEspressioniOrEmpty(), fieldsByName, this, true));
        Set<String> changed = changedCampi;
        // Reset before the grids, allocators and scripts run, so a change any of them makes starts
        // a cascade of its own.
        changedCampi = null;
        for (GridManager gridManager : gridManagers.values()) gridManager.ownerDidUpdateFields(changed);
        // Each allocator whose rows table exists and whose fields meet the changed set processes
        // each such field, and then its grid view is refreshed.
        if (ripartitoriEnabled) {
            ripartitoriEnabled = false;
            for (Ripartitore ripartitore : ripartitori) {
                GridManager righe = gridManagers.get(ripartitore.getTabellaAggiuntiva());
                Collection<String> interessati = CollectionUtils.intersection(changed, ripartitore.getCampiInteressati());
                if (righe == null || interessati.isEmpty()) continue;
                for (String nome : interessati) {
                    ripartitore.elaboraDaModificaDettaglio(getContext(), syncone, fieldsByName.get(nome), fieldsByName, righe, this);
                }
                refreshGridView(ripartitore.getTabellaAggiuntiva(), false);
            }
            ripartitoriEnabled = true;
        }
        // The scripts receive the edited field as datafield, and errors do not stop the rest of
        // them.
        if (scriptsEnabled && !scriptsValoreCambiato.isEmpty()) {
            runScripts(scriptsValoreCambiato, campo, true, null);
        }
    }

    @Override
    public void shouldOpenAsDocument(SynconeCampo campo) {
        // Attachments open in their editor
    }

    // endregion

    // region GridManager.Owner

    @Override
    public void hadCampiUpdated(@NonNull GridManager grid, @NonNull Set<String> nomiCampo) {
        // The rows of an allocator's table set the record's confirm field
        if (!ripartitoriEnabled) return;
        // Only the grid that is an allocator's table, and only when one of its watched row fields
        // changed, updates the record.
        ripartitoriEnabled = false;
        for (Ripartitore ripartitore : ripartitori) {
            if (grid == gridManagers.get(ripartitore.getTabellaAggiuntiva()) && CollectionUtils.containsAny(nomiCampo, ripartitore.getCampiTabellaInteressati())) {
                ripartitore.elaboraDaModificaTabella(fieldsByName, grid);
            }
        }
        ripartitoriEnabled = true;
    }

    @NonNull
    @Override
    public SynconeTable getTable() {
        return table;
    }

    @NonNull
    @Override
    public String getGguid() {
        return gguid;
    }

    @Override
    public boolean isEli() {
        // Any non-zero eli counts as in the trash.
        return SynconeCampo.objToLong(fieldsByName.get("eli").getObj()) != 0;
    }

    @Nullable
    @Override
    public String getUTA() {
        // Requires the record to have a uta field with a value.
        return fieldsByName.get("uta").getObj().toString();
    }

    @Override
    public void refreshGridView(@NonNull String nomeTabella, boolean needsSync) {
        // Finds the view showing that table: the selected child-table tab or the document's rows.
        // A table not on screen needs no refresh.
        GridViewManager viewManager = nomeTabella.equals(gridViewTable) ? gridViewManager
                : documentoViewManager != null && nomeTabella.equals(tableName + "_rows") ? documentoViewManager.getRowsViewManager() : null;
        if (viewManager != null) {
            // needsSync also clears the selection before the list reloads.
            if (needsSync) viewManager.clearSelectionAndRefreshList();
            else viewManager.refreshList();
        }
    }

    /**
     * "[field]" gives a field of the record, "$name" a constant.
     */
    @Override
    public Object valueForVariable(String key) {
        // An empty key, or one starting with any other character, yields null.
        if (StringUtils.isNotEmpty(key)) {
            switch (key.charAt(0)) {
                case '[':
                    // The map may be null if this is called before onCreate builds it, and the
                    // lookup then yields null.
                    SynconeCampo campo = fieldsByName != null ? fieldsByName.get(Operazionale.nomeCampoInChiaveEspressione(key)) : null;
                    return campo != null ? campo.getObj() : null;
                case '$':
                    return SynconeCostantiProvider.get().getValoreCostante(syncone, key);
            }
        }
        return null;
    }

    // endregion

    // region DataView / Program

    @Override
    public Syncone getSyncone() {
        return syncone;
    }

    /**
     * The table's list title filled from the record, or the table label (its "new" label for a new
     * record).
     */
    @Override
    public String getRecordTitle() {
        JSONObject listLayout = table.getParametriOrEmpty().optJSONObject("list_layout");
        String title = listLayout == null ? null : Operazionale.stringByReplacingVariableDescription(getContext(), listLayout.optString("title"),
                SynconeUtils.recordToContentValues(fieldsByName.values()), this, SynconeUtils.buildFormatInfo(fields));
        // For a new record with no list title, the new-record label is used, or the plain table
        // label when that one is blank; a saved record uses the table label.
        return StringUtils.defaultIfBlank(title, isNew ? StringUtils.defaultIfBlank(table.getEtichettaNuovo(), table.getEtichetta()) : table.getEtichetta());
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public SynconeCampo getFieldByName(String fieldName) {
        return fieldsByName.get(fieldName);
    }

    public Collection<SynconeCampo> getFields() {
        return fieldsByName.values();
    }

    /**
     * The live map, so a caller's changes affect the form.
     */
    public Map<String, SynconeCampo> getFieldsByName() {
        return fieldsByName;
    }

    @Override
    public List<String> getAdditionalTablesNames() {
        // Key order, so the _rows table comes first.
        return gridManagers.keyList();
    }

    @Override
    public ScriptLibrary.TableView.Implementation getAdditionalTable(String nomeTabella) {
        return gridManagers.get(nomeTabella);
    }

    @Override
    public ProgressOverlayUtil getProgressOverlay() {
        return getOwner().getProgressOverlay();
    }

    @Override
    public FragmentManager getOwnFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    /**
     * The record's e-mail fields that hold an address.
     */
    @Override
    public List<String> getPrintEmailsTo() {
        List<String> emails = new ArrayList<>();
        // Non-empty e-mail fields are offered as the print's recipients.
        for (SynconeCampo campo : fieldsByName.values()) {
            if (campo.getTipoCampo() == SynconeCampo.TIPO_EMAIL && !campo.isEmpty()) emails.add(campo.getObj().toString());
        }
        return emails;
    }

    // endregion

    private void showMessage(@Nullable String title, String message) {
        // A null title gives a dialog that shows only the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }
}
