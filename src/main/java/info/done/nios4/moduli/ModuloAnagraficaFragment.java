/*
 * Shows one module's records as a searchable list with an alphabet index bar, or as an agenda list
 * scrolled once to today, with up to three summary totals under it. onCreateView binds the views
 * and registers the adapter, the search listener and the row-click listener. load() clears the
 * screen, opens the current database and loads the table and its data. It then builds the totals
 * from the module's JSON param, sets the visibility of the buttons and the empty state, and closes
 * the connection. search() reloads only the data and the totals that depend on the query. The
 * totaleT/P/N fields and newInsertionAllowed are shared state: load() and clear() set them, while
 * updateTotaliRiepilogativi and updateListEmptyVisibility read them; the latter also runs on each
 * adapter change through the data observer.
 */
package info.done.nios4.moduli;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import icepick.Icepick;
import icepick.State;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.DataListAgendaAdapter;
import info.done.nios4.moduli.common.ModuloCSVExport;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.RecyclerViewItemClickSupport;
import info.done.nios4.utils.ui.SearchView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeTable;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as both the search listener and the row-click listener, so the same instance is registered
 * with the SearchView and with the click support in onCreateView.
 */
public class ModuloAnagraficaFragment extends ModuloFragment implements SearchView.OnSearchListener, RecyclerViewItemClickSupport.OnItemClickListener {
    @BindView(R.id.list) IndexFastScrollRecyclerView list;
    @BindView(R.id.search) SearchView search;

    @Nullable @BindView(R.id.archives) View archivesButton;
    @Nullable @BindView(R.id.as_calendar) View asCalendarButton;
    @Nullable @BindView(R.id.as_map) View asMapButton;
    @Nullable @BindView(R.id.new_insertion) View newInsertionButton;

    @BindView(R.id.list_empty) View listEmpty;
    @BindView(R.id.list_empty_icon) ImageView listEmptyIcon;
    @BindView(R.id.list_empty_label) TextView listEmptyLabel;
    @BindView(R.id.list_empty_wrapper) View listEmptyWrapper;

    @BindView(R.id.totali_wrapper) View totaliWrapperView;
    @BindView(R.id.totale_t) View totaleTView;
    @BindView(R.id.totale_p) View totalePView;
    @BindView(R.id.totale_n) View totaleNView;
    @BindView(R.id.totale_t_title) TextView totaleTTitleView;
    @BindView(R.id.totale_t_value) TextView totaleTValueView;
    @BindView(R.id.totale_p_title) TextView totalePTitleView;
    @BindView(R.id.totale_p_value) TextView totalePValueView;
    @BindView(R.id.totale_n_title) TextView totaleNTitleView;
    @BindView(R.id.totale_n_value) TextView totaleNValueView;

    private DataListAdapter adapter;
    private Unbinder unbinder;

    /**
     * Summary totals read from the module param; null means the total is absent, invalid or not
     * viewable by the user, and its row is hidden.
     */
    private TotaleRiepilogativo totaleT = null;
    private TotaleRiepilogativo totaleP = null;
    private TotaleRiepilogativo totaleN = null;

    /**
     * Set in load() from the table's editing permission; it gates both the new-insertion button
     * and the clickable empty placeholder.
     */
    private boolean newInsertionAllowed = false;
    /**
     * Set from formtype in onCreateView; when true the adapter is a DataListAgendaAdapter, which
     * the cast in load() relies on.
     */
    private boolean isAgenda = false;
    private boolean isMap = false;

    // Agenda
    @State boolean scrolledToToday = false;

    /**
     * Restores scrolledToToday before the view is built, so the scroll to today in load() is not
     * repeated after recreation.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modulo_anagrafica, container, false);
        unbinder = ButterKnife.bind(this, view);
        FragmentActivity activity = requireActivity();

        // Configure data list
        adapter = new DataListAdapter(inflater, moduloInfo);
        // formtype selects the mode: TIPO_AGENDA switches to the agenda adapter and shows the
        // calendar button, and TIPO_MAPPA shows the map button.
        isAgenda = moduloInfo != null && moduloInfo.getAsInteger("formtype") == TIPO_AGENDA;
        isMap = moduloInfo != null && moduloInfo.getAsInteger("formtype") == TIPO_MAPPA;
        adapter = isAgenda ? new DataListAgendaAdapter(inflater, moduloInfo) : new DataListAdapter(inflater, moduloInfo);
        ViewUtils.setVisibility(asCalendarButton, isAgenda);
        ViewUtils.setVisibility(asMapButton, isMap);

        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The index bar starts hidden; load() and clear() turn it on only when the adapter reports
        // sections.
        list.setIndexBarVisibility(false);
        // The index bar takes a color string, so the color is masked to its low 24 bits and
        // printed as six hex digits: 0xFF336699 becomes "#336699", and the alpha byte is dropped.
        list.setIndexBarTextColor(String.format("#%06X", (0xFFFFFF & ResourcesCompat.getColor(getResources(), R.color.text_light, activity.getTheme()))));
        list.setIndexBarColor(String.format("#%06X", (0xFFFFFF & ResourcesCompat.getColor(getResources(), R.color.background, activity.getTheme()))));
        list.setIndexBarTransparentValue(0.75f);
        list.setIndexBarCornerRadius(getResources().getDimensionPixelSize(R.dimen.list_index_border_radius));
        list.setIndexbarMargin(getResources().getDimensionPixelSize(R.dimen.list_index_margin));
        list.setIndexbarWidth(getResources().getDimensionPixelSize(R.dimen.list_index_bar_width));

        final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
        list.addItemDecoration(headersDecoration);
        // Each full data change must invalidate the sticky headers, or the decoration can keep
        // headers of the previous data. The change also refreshes the empty placeholder.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                headersDecoration.invalidateHeaders();
                updateListEmptyVisibility();
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(activity, R.drawable.list_divider));
        list.addItemDecoration(dividerItemDecoration);

        // Configure click listener for data list
        RecyclerViewItemClickSupport itemClickSupport = RecyclerViewItemClickSupport.addTo(list);
        itemClickSupport.setOnItemClickListener(this);

        // Configure search
        search.setSearchWhileTyping(true);
        search.setOnSearchListener(this);

        return view;
    }

    @Override public void load() {
        // clear() empties the list and drops the totals first, so an early return below leaves an
        // empty screen rather than stale data.
        clear();

        if (getContext() == null) {
            return;
        }

        // Open database
        Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
        if (syncone == null) {
            return;
        }
        // The result of openDatabase decides whether the connection is closed at the end of this
        // method.
        boolean opened = syncone.openDatabase();

        // Load data into list
        if (tableInfo != null) {
            adapter.setModulo(moduloInfo);
            adapter.loadTable(syncone, tableInfo, eli, arc);
            // Search is hidden for tables the adapter can't search, and a leftover query is
            // cleared so that it no longer filters loadData below.
            ViewUtils.setVisibility(search, adapter.isDataSearchable());
            if (!adapter.isDataSearchable() && !StringUtils.isEmpty(search.getQuery())) {
                search.setQuery("");
            }
            // Sectioned lists use the index bar instead of the plain scrollbar; the index bar is
            // switched on further down.
            list.setVerticalScrollBarEnabled(!adapter.hasSections());

            // Load totale riepilogativo
            if (moduloInfo != null) {
                try {
                    // All three totals come from one param object and share the TOTDATA date key,
                    // but each has its own title, field and SQL key: the P total, for example,
                    // reads TEXTP, FIELDP and FSQLP.
                    JSONObject param = new JSONObject(moduloInfo.getAsString("param"));
                    totaleT = loadTotaleRiepilogativo(syncone, param, "TEXTTOT", "FIELDT", "TOTDATA", "FSQL");
                    totaleP = loadTotaleRiepilogativo(syncone, param, "TEXTP", "FIELDP", "TOTDATA", "FSQLP");
                    totaleN = loadTotaleRiepilogativo(syncone, param, "TEXTN", "FIELDN", "TOTDATA", "FSQLN");

                    ViewUtils.setVisibility(totaleTView, totaleT != null);
                    ViewUtils.setVisibility(totalePView, totaleP != null);
                    ViewUtils.setVisibility(totaleNView, totaleN != null);
                } catch (JSONException e) {
                    Timber.w(e);
                }
            }
            ViewUtils.setVisibility(totaliWrapperView, totaleT != null || totaleP != null || totaleN != null);
            // Data is loaded with the current query, so a search typed before a reload keeps
            // filtering.
            adapter.loadData(syncone, search.getQuery());
            // With deferred set to false the whole-table total T is computed here too; search()
            // refreshes only P and N.
            updateTotaliRiepilogativi(false);
            list.setIndexBarVisibility(adapter.hasSections());

            // Scrolls the agenda to today only once per saved state, so later reloads and
            // recreation keep the user's position. A position of -1 means today is not in the
            // list, and the flag is still set.
            if (isAgenda && !scrolledToToday) {
                int todayPosition = ((DataListAgendaAdapter)adapter).getTodayPosition();
                Timber.i("Today is at position %d in the list", todayPosition);
                if (todayPosition > -1) {
                    list.scrollToPosition(todayPosition);
                }
                scrolledToToday = true;
            }
        }

        // Check user permission to insert new record
        newInsertionAllowed = false;
        // The table's editing permissions are checked against the current user; without table
        // info, insertion stays denied.
        if (getTableInfo() != null) {
            SynconeTable table = new SynconeTable(getTableInfo());
            Syncone currentSyncone = DatabaseManager.getCurrentSynconeNN(requireContext());
            newInsertionAllowed = currentSyncone.isUserAllowed(table.getPermessiEditazione());
        }
        ViewUtils.setVisibility(newInsertionButton, newInsertionAllowed);
        // The archives button appears when the database has archives or a trash.
        ViewUtils.setVisibility(archivesButton, syncone.hasArchivi() || syncone.hasCestino());

        // This runs after the totals are set, so it can hide their wrapper again while the empty
        // message is shown.
        updateListEmptyVisibility();

        // Close connection
        if (opened) {
            syncone.closeDatabase();
        }
    }

    private TotaleRiepilogativo loadTotaleRiepilogativo(Syncone syncone, JSONObject param, String titleJsonKey, String fieldJsonKey, String dateJsonKey, String sqlJsonKey) {
        TotaleRiepilogativo t = new TotaleRiepilogativo(syncone, tableName, param, titleJsonKey, fieldJsonKey, dateJsonKey, sqlJsonKey);
        // A total is kept only if its value field exists in so_fields with a non-blank name and
        // the user may view that field; otherwise null hides it.
        return t.isValid() && syncone.isUserAllowed(t.getCampoValore().getPermessiVisualizzazione()) ? t : null;
    }

    /**
     * The SearchView calls this with the new query. Only the data and the query-filtered totals P
     * and N are refreshed, because T does not use the query. The empty state is updated even when
     * there is no current database.
     */
    @Override public void search(String query) {
        if (isAdded()) {
            Syncone syncone = DatabaseManager.getCurrentSyncone(getActivity());
            if (syncone != null) {
                boolean opened = syncone.openDatabase();
                adapter.loadData(syncone, query);
                updateTotaliRiepilogativi(true);
                if (opened) {
                    syncone.closeDatabase();
                }
            }
            updateListEmptyVisibility();
        }
    }

    /**
     * With deferred set to true, T is skipped: T is summed with a null query, while P and N always
     * pass the current search query. Each value is formatted by its value field's type, parameters
     * and style.
     */
    private void updateTotaliRiepilogativi(boolean deferred) {
        if (isAdded()) {
            Context context = requireContext();
            Syncone syncone = DatabaseManager.getCurrentSyncone(context);
            if (syncone != null) {
                boolean opened = syncone.openDatabase();
                if (totaleT != null && !deferred) {
                    double value = adapter.getTotaleRiepilogativo(syncone, totaleT.campoValore, totaleT.campoData, null, totaleT.sql);
                    totaleTTitleView.setText(totaleT.titolo);
                    totaleTValueView.setText(totaleT.formatValore(context, value));
                }
                if (totaleP != null) {
                    double value = adapter.getTotaleRiepilogativo(syncone, totaleP.campoValore, totaleP.campoData, search.getQuery(), totaleP.sql);
                    totalePTitleView.setText(totaleP.titolo);
                    totalePValueView.setText(totaleP.formatValore(context, value));
                }
                if (totaleN != null) {
                    double value = adapter.getTotaleRiepilogativo(syncone, totaleN.campoValore, totaleN.campoData, search.getQuery(), totaleN.sql);
                    totaleNTitleView.setText(totaleN.titolo);
                    totaleNValueView.setText(totaleN.formatValore(context, value));
                }
                if (opened) {
                    syncone.closeDatabase();
                }
            }
        }
    }

    /**
     * The placeholder shows only for an empty list with a blank query, so a search with no hits
     * shows a bare empty list. The totals wrapper is hidden whenever the placeholder shows.
     */
    private void updateListEmptyVisibility() {
        boolean emptyData = adapter.getItemCount() == 0;
        boolean showMessage = emptyData && StringUtils.isBlank(search.getQuery());
        ViewUtils.setVisibility(listEmptyWrapper, showMessage);
        ViewUtils.setVisibility(totaliWrapperView, !showMessage && (totaleT != null || totaleP != null || totaleN != null));

        // The placeholder becomes a new-record button only when insertion is allowed, eli is false
        // and arc is 0. Its label is the table's new-record label when table info exists, and the
        // generic string otherwise.
        if (newInsertionAllowed && !eli && arc == 0) {
            SynconeTable table = null;
            if (getTableInfo() != null) {
                table = new SynconeTable(getTableInfo());
            }
            listEmptyLabel.setText(table != null ? table.getEtichettaNuovo() : getString(R.string.NEW_INSERTION));
            listEmptyIcon.setVisibility(View.VISIBLE);
            listEmptyIcon.setImageResource(R.drawable.add_300);
            listEmpty.setEnabled(true);
            // setOnClickListener replaces the previous listener, so repeated calls don't pile up
            // handlers.
            listEmpty.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    newInsertion();
                }
            });
        } else {
            // Otherwise the placeholder is a disabled label with no icon and no click handler.
            listEmptyLabel.setText(R.string.EDITING_FIELD_EMPTY);
            listEmptyIcon.setVisibility(View.GONE);
            listEmpty.setEnabled(false);
            listEmpty.setOnClickListener(null);
        }
    }

    @Override public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // A position with no data item is ignored; otherwise the record is opened for editing by
        // its gguid.
        ContentValues item = adapter.getDataItem(position);
        if (item != null) {
            String gguid = item.getAsString("gguid");
            Timber.i("Clicked item %s in table %s", gguid, tableName);
            DettaglioActivity.startActivityForEditing(requireActivity(), tableName, gguid);
        }
    }

    /**
     * The empty placeholder also reaches this method, so the permission check guards both paths
     * before the base class starts the insertion.
     */
    @Override @OnClick(R.id.new_insertion) public void newInsertion() {
        if (newInsertionAllowed) {
            super.newInsertion();
        }
    }

    /**
     * Both the calendar and the map buttons call the base class's reloadAsList(false).
     */
    @OnClick({ R.id.as_calendar, R.id.as_map }) void asCalendar() {
        reloadAsList(false);
    }

    /**
     * Builds a popup anchored to the pressed view, with CSV export, program scripts and
     * empty-trash entries.
     */
    @OnClick(R.id.actions) void showActions(View view) {
        NiosMenu menu = NiosMenu.create();
        final FragmentActivity activity = requireActivity();

        // Actions
        buildExportCsvMenuItem(menu, new NiosMenuItem.OnClickListener() {
            @Override public void onClick(int identifier, Object data) {
                Syncone syncone = DatabaseManager.getCurrentSyncone(activity);
                if (syncone != null) {
                    // Only fields whose displayable bitmask shares a bit with the user permission
                    // are exported: with permission 4, displayable 6 (6 & 4 = 4) is included and
                    // displayable 1 (1 & 4 = 0) is left out.
                    List<ContentValues> tableFields = syncone.modelForTable("so_fields", null, null, "tablename LIKE ? AND displayable & ? != 0", new String[] { tableName, String.valueOf(syncone.getUserPermission()) });
                    // Exported rows follow the current search query, and the file title falls back
                    // to tableName when the module title is blank.
                    List<ContentValues> data2 = adapter.getDataWithAllColumns(syncone, search.getQuery());
                    ModuloCSVExport.export(requireActivity(), data2, tableFields, StringUtils.defaultIfBlank(getTitle(), tableName), true);
                }
            }
        });
        buildScriptsAzioneProgrammaMenuItem(menu);
        buildSvuotaCestinoMenuItem(menu);

        // Open menu
        menu.showAsPopup(requireContext(), view, 250, true);
    }

    @Nullable @OnClick(R.id.archives) void showArchives(View v) {
        showArchivesMenu(v);
    }

    /**
     * Also runs at the start of load(): it resets the totals and hides their wrapper and the index
     * bar before any new data arrives.
     */
    @Override public void clear() {
        adapter.clearData();
        totaleT = null;
        totaleP = null;
        totaleN = null;
        ViewUtils.setVisibility(totaliWrapperView, false);
        list.setIndexBarVisibility(adapter.hasSections());
        updateListEmptyVisibility();
    }

    @Override public void refreshScriptsAzioneProgrammaUI() {
        // Intentionally empty
    }

    /**
     * Stores scrolledToToday with the base state so the scroll to today isn't repeated after
     * recreation.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings; the bound views must not be used after this.
        unbinder.unbind();
    }

    /**
     * One summary total: a title, the value and date field names, an SQL string, and the so_fields
     * definition of the value field, used to check permission and to format the result.
     */
    private static class TotaleRiepilogativo {
        private final SynconeCampo campoValoreSyncone;
        private String titolo;
        private String campoValore;
        private String campoData;
        private String sql;

        public TotaleRiepilogativo(Syncone syncone, String tableName, JSONObject param, String titleJsonKey, String fieldJsonKey, String dateJsonKey, String sqlJsonKey) {
            // optString returns an empty string for a missing key, so a missing field key gives a
            // blank field name and an invalid total.
            this(syncone, tableName, param.optString(titleJsonKey), param.optString(fieldJsonKey), param.optString(dateJsonKey), param.optString(sqlJsonKey));
        }

        public TotaleRiepilogativo(Syncone syncone, String tableName, String title, String field, String date, String sql) {
            this.titolo = title;
            // The field and date keys pass through Operazionale.nomeCampoInChiaveEspressione
            // before they are used as field names.
            this.campoValore = Operazionale.nomeCampoInChiaveEspressione(field);
            this.campoData = Operazionale.nomeCampoInChiaveEspressione(date);
            this.sql = sql;

            // Takes the first so_fields row whose table and field names match with LIKE; with no
            // match the definition stays null and isValid() returns false.
            ContentValues campoValore = Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "tablename LIKE ? AND fieldname LIKE ?", new String[] { tableName, this.campoValore }));
            this.campoValoreSyncone = campoValore != null ? new SynconeCampo(campoValore, null, null, null) : null;
        }

        public boolean isValid() {
            return campoValoreSyncone != null && StringUtils.isNotBlank(this.campoValore);
        }

        /**
         * Needs a valid total, because campoValoreSyncone is null otherwise; only totals kept by
         * loadTotaleRiepilogativo reach this call.
         */
        public String formatValore(Context context, Object value) {
            return SynconeCampoView.valueDescriptionForTipoCampo(context, campoValoreSyncone.getTipoCampo(), value, campoValoreSyncone.getJsonParametri(), campoValoreSyncone.getJsonStile());
        }

        public SynconeCampo getCampoValore() {
            return campoValoreSyncone;
        }
    }
}
