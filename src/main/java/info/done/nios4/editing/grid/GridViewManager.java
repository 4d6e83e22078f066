/*
 * Shows the rows held by a GridManager as a horizontally scrollable table with a header row and an
 * action toolbar, and turns taps and toolbar presses into row edits. The constructor inflates the
 * layout, picks the visible and editable columns from field settings and user permissions, builds
 * the header cells and attaches a GridAdapter in the same column order. The selected rows are kept
 * as a set of positions shared by every toolbar action: remove, move, select all, modifiers,
 * comments, reminders and scripts. After each change the code notifies the adapter and the
 * selection listener, then recomputes the toolbar. A cell tap either opens the CampoEditorManager
 * or, in selection-only mode, selects one row and reports it to a listener. State goes through
 * saveInstanceState and restoreInstanceState via Icepick, and unload must be the last call.
 */
package info.done.nios4.editing.grid;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.editing.Commenti;
import info.done.nios4.editing.Modificatore;
import info.done.nios4.editing.dettaglio.DettaglioFragment;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.reminders.ReminderEditorActivity;
import info.done.nios4.reminders.ReminderUtils;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeJSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class GridViewManager implements
        GridAdapter.Owner,
        CompatHorizontalScrollView.CompatOnScrollChangeListener,
        CampoEditorManager.Owner,
        ScriptLibrary.Program.Implementation {
    /**
     * Multipliers for each field's declared column width, scaled by display density before use.
     * For example, a width of 100 on a phone at density 2.0 gives 100 * 0.90 * 2.0 = 180 px.
     */
    public static float COLS_WIDTH_FACTOR_PHONE = 0.90f;
    public static float COLS_WIDTH_FACTOR_TABLET = 1.20f;
    /**
     * Disabled-button background shared by all instances, loaded the first time any button is
     * disabled.
     */
    private static Drawable TOOLBAR_DISABLED_BG;
    @BindView(R.id.rows_header) LinearLayout rowsHeader;
    @BindView(R.id.rows_horizontal_scroll) CompatHorizontalScrollView rowsHorizontalScroll;
    @BindView(R.id.rows) RecyclerView rowsList;
    @BindView(R.id.rows_header_and_toolbar) ViewGroup rowsHeaderAndToolbar;
    @BindView(R.id.rows_content) ViewGroup rowsContent;
    @BindView(R.id.toolbar) View toolbar;
    @BindView(R.id.rows_add) View toolbarRowsAdd;
    @BindView(R.id.rows_add_tip) TextView toolbarRowsAddTip;
    @BindView(R.id.rows_remove) View toolbarRowsRemove;
    @BindView(R.id.rows_move_up) View toolbarRowsMoveUp;
    @BindView(R.id.rows_move_down) View toolbarRowsMoveDown;
    @BindView(R.id.rows_select_all) View toolbarRowsSelectAll;
    @BindView(R.id.rows_refresh) View toolbarRowsRefresh;
    @BindView(R.id.rows_functions) View toolbarRowsFunctions;
    @BindView(R.id.rows_comments) View toolbarRowsComments;
    @BindView(R.id.rows_reminders) View toolbarRowsReminders;
    @BindView(R.id.rows_scripts) View toolbarRowsScripts;
    /**
     * Editor for cell values. It can be null, and then editorOpen does nothing.
     */
    public CampoEditorManager editor;
    private Unbinder viewUnbinder;
    private ViewGroup viewContainer;
    private GridAdapter rowsAdapter;
    private float displayDensity;
    private View headerViewForCheckbox;
    private final FragmentActivity context;
    /**
     * Names of shown columns the current user may edit, in column order. This order drives
     * previous/next navigation in the editor and picks the field opened on a newly added row.
     */
    private List<String> colonneEditabili = new ArrayList<>();
    private GridManager gridManager;
    /**
     * Positions in gridManager.getRows(), not row identities, so every reorder or removal must
     * update or clear this set. It is package-visible so the Icepick class can read and write it.
     */
    HashSet<Integer> selectedRowsIndexes = new HashSet<>();
    /**
     * Filled only by saveInstanceState. Holds the row position and field name of the cell being
     * edited, so restore can reopen it.
     */
    Integer editorOpenedRowIndex = null;
    String editorOpenedFieldName = null;
    private boolean selectionOnly = false;
    private SelectionListener selectionListener = null;
    private SelectionOnlyListener selectionOnlyListener = null;
    /**
     * Checkbox and toolbar flags persisted with the state;
     * updateToolbarButtonsVisibilityAndEnabling combines the toolbar ones with the row count.
     */
    boolean showSelectCheckboxes = true;
    boolean toolbarAddVisibility = true;
    boolean toolbarRemoveVisibility = true;
    boolean toolbarMoveVisibility = true;
    boolean toolbarSelectAllVisibility = true;
    /**
     * Turned on only in the constructor, when reminders are enabled, the database is not local and
     * the table's "reminder" parameters have a truthy "A".
     */
    boolean toolbarRemindersVisibility = false;
    /**
     * Fixed at construction: true only when the grid manager allows editing and the grid is not in
     * selection-only mode.
     */
    private final boolean isEditable;

    /**
     * Called after every change to the selected positions made by this class, including restore
     * and clear.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }

    /**
     * Receives the full field map of the row picked in selection-only mode.
     */
    public interface SelectionOnlyListener {
        void onSelect(Map<String/*nome campo*/, SynconeCampo> riga);
    }

    public GridViewManager(@NonNull FragmentActivity context, @NonNull Syncone syncone, @NonNull ViewGroup viewContainer, @NonNull GridManager gridManager, @Nullable CampoEditorManager editor) {
        this(context, syncone, viewContainer, gridManager, editor, false);
    }

    public GridViewManager(@NonNull FragmentActivity context, @NonNull Syncone syncone, @NonNull ViewGroup viewContainer, @NonNull GridManager gridManager, @Nullable CampoEditorManager editor, boolean selectionOnly) {
        this(context, syncone, viewContainer, gridManager, editor, selectionOnly, false);
    }

    /**
     * Main constructor. The two shorter overloads pass false for selectionOnly and
     * remindersEnabled.
     */
    public GridViewManager(@NonNull FragmentActivity context, @NonNull Syncone syncone, @NonNull ViewGroup viewContainer, @NonNull GridManager gridManager, @Nullable CampoEditorManager editor, boolean selectionOnly, boolean remindersEnabled) {
        this.context = context;
        this.selectionOnly = selectionOnly;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.gridManager = gridManager;
        this.viewContainer = viewContainer;

        // Passing true attaches the inflated layout to viewContainer, which unload later empties.
        // ButterKnife binding must come before any use of the bound view fields below.
        View gridView = inflater.inflate(R.layout.fragment_grid, viewContainer, true);
        viewUnbinder = ButterKnife.bind(this, gridView);

        // Starts with the refresh button hidden and without a listener until a caller calls
        // setToolbarRefresh.
        setToolbarRefresh(false, null);
        toolbarRowsAddTip.setText(gridManager.getTable().getEtichettaNuovo());

        // The returned flag says whether this call opened the database. The database is closed
        // after the field loop only in that case, so a database already open elsewhere stays open.
        boolean closeSynconeOnExit = syncone.openDatabase();
        List<String> nomiCampi = new ArrayList<>();

        isEditable = gridManager.isEditable() && !selectionOnly;

        // The order of getFields decides the column order for the header, the adapter and
        // colonneEditabili.
        for (ContentValues campoValues : gridManager.getFields()) {
            SynconeCampo campo = new SynconeCampo(campoValues, null, null, null);
            // i campi di tipo 11 e 33 non vengono mostrati come colonne
            boolean isStarterField = campo.getTipoCampo() == SynconeCampo.TIPO_TESTADESCRITTIVA || campo.getTipoCampo() == SynconeCampo.TIPO_PULSANTE;
            // A field becomes a column when it is flagged for column display, is not one of the
            // two excluded types, and the user has view permission. Edit permission is checked
            // only on kept columns, so every editable column is also a shown one.
            if(campo.getVisualizzaColonna() && !isStarterField && syncone.isUserAllowed(campo.getPermessiVisualizzazione())) {
                String nomeCampo = campoValues.getAsString("fieldname");
                nomiCampi.add(nomeCampo);
                if(isEditable && syncone.isUserAllowed(campo.getPermessiEditazione())) {
                    colonneEditabili.add(nomeCampo);
                }
            }
        }
        if (closeSynconeOnExit) { syncone.closeDatabase(); }
        // The header gets the same nomiCampi list as the adapter, so header cells line up with row
        // cells.
        HeaderCellsInfo headerCellsInfo = createHeaderCells(context, inflater, rowsHeader, gridManager.getFields(), nomiCampi);
        this.displayDensity = headerCellsInfo.displayDensity;
        this.headerViewForCheckbox = headerCellsInfo.headerViewForCheckbox;

        if (!syncone.getDatabase().local && remindersEnabled) {
            JSONObject parametri = gridManager.getTable().getParametriOrEmpty().optJSONObject("reminder");
            if (parametri != null && SynconeJSONUtils.optTruthy(parametri, "A")) {
                this.toolbarRemindersVisibility = true;
            }
        }
        // Non-editable grids keep the toolbar hidden, since setToolbarVisibility also checks
        // isEditable.
        setToolbarVisibility(isEditable);
        this.rowsAdapter = new GridAdapter(
                context,
                headerCellsInfo.colsWidthFactor,
                this,
                gridManager.getRows(),
                nomiCampi
        );
        this.rowsAdapter.setShowSelectCheckboxes(showSelectCheckboxes);
        this.rowsList.setAdapter(this.rowsAdapter);
        this.rowsList.setLayoutManager(new LinearLayoutManager(context));
        // Without an item animator, the frequent notifyItemChanged and notifyDataSetChanged calls
        // redraw rows at once, with no change animations.
        this.rowsList.setItemAnimator(null);

        this.editor = editor;

        rowsHorizontalScroll.setCompatOnScrollChangeListener(this);
        // Posted so the reset to the left edge runs after layout. The null check covers the case
        // where unload has already unbound the view fields.
        rowsHorizontalScroll.post(new Runnable() {
            @Override public void run() {
                if (rowsHorizontalScroll != null) {
                    rowsHorizontalScroll.scrollTo(0, 0);
                }
            }
        });

        // Runs last, once the reminders flag and the adapter are set, so the first toolbar state
        // matches the initial rows.
        updateToolbarButtonsVisibilityAndEnabling();
    }

    /* COSTRUZIONE TESTATA */
    public static class HeaderCellsInfo {
        /**
         * Pixels per unit of field width: the phone or tablet factor multiplied by the display
         * density.
         */
        public float colsWidthFactor;
        public float displayDensity;
        /**
         * The blank leading header cell above the row checkboxes. It is kept so
         * setShowSelectCheckboxes can hide or show it.
         */
        public View headerViewForCheckbox;
    }

    /**
     * Rebuilds headerLayout as one blank cell of checkbox width followed by one cell per entry of
     * nomiCampi, each sized from its field width.
     */
    public static HeaderCellsInfo createHeaderCells(Context context, LayoutInflater inflater, LinearLayout headerLayout, SynconeCampo[] campi, List<String> nomiCampi) {
        HeaderCellsInfo headerCellsInfo = new HeaderCellsInfo();
        headerCellsInfo.displayDensity = context.getResources().getDisplayMetrics().density;
        headerCellsInfo.colsWidthFactor = context.getResources().getBoolean(R.bool.is_tablet) ? COLS_WIDTH_FACTOR_TABLET : COLS_WIDTH_FACTOR_PHONE;
        headerCellsInfo.colsWidthFactor *= headerCellsInfo.displayDensity;
        // Clearing first lets the method be called again on the same layout without duplicating
        // cells.
        headerLayout.removeAllViews();

        headerCellsInfo.headerViewForCheckbox = inflater.inflate(R.layout.item_syncone_campo_grid_header, headerLayout, false);
        TextView headerTextView = headerCellsInfo.headerViewForCheckbox.findViewById(R.id.text);
        headerTextView.setText("");
        // The checkbox cell shows both dividers, while each column cell shows only its right one,
        // so neighbouring cells share a single line.
        headerCellsInfo.headerViewForCheckbox.findViewById(R.id.divider_left).setVisibility(View.VISIBLE);
        headerCellsInfo.headerViewForCheckbox.findViewById(R.id.divider_right).setVisibility(View.VISIBLE);
        headerLayout.addView(headerCellsInfo.headerViewForCheckbox, new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.grid_cell_check_width),
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Puts the fields in nomiCampi order. A name with no matching field is skipped, and when
        // two fields share a name the first one found is used.
        List<SynconeCampo> campiOrdinati = new ArrayList<>();
        for (String nomeCampo : nomiCampi) {
            for (SynconeCampo campo : campi) {
                if(campo.getNomeCampo().equals(nomeCampo)) {
                    campiOrdinati.add(campo);
                    break;
                }
            }
        }

        for (SynconeCampo campo : campiOrdinati) {
            View headerColumnView = inflater.inflate(R.layout.item_syncone_campo_grid_header, headerLayout, false);
            TextView columnHeaderTextView = headerColumnView.findViewById(R.id.text);
            String etichetta = campo.getEtichettaColonna();
            columnHeaderTextView.setText(etichetta);
            // Labels containing a space may wrap to two lines, while single-word labels stay on
            // one line.
            columnHeaderTextView.setMaxLines(etichetta.contains(" ") ? 2 : 1);
            headerColumnView.findViewById(R.id.divider_left).setVisibility(View.GONE);
            headerColumnView.findViewById(R.id.divider_right).setVisibility(View.VISIBLE);

            // The pixel width is truncated to an int. For example, a field width of 120 with the
            // tablet factor at density 1.5 gives (int)(120 * 1.8) = 216 px.
            headerLayout.addView(headerColumnView, new LinearLayout.LayoutParams(
                    (int) (campo.getLarghezzaColonna() * headerCellsInfo.colsWidthFactor),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        }
        return headerCellsInfo;
    }

    /**
     * Wraps each ContentValues in a SynconeCampo with no extra context, then delegates to the
     * array overload.
     */
    public static HeaderCellsInfo createHeaderCells(Context context, LayoutInflater inflater, LinearLayout headerLayout, List<ContentValues> campiValues, List<String> nomiCampi) {
        SynconeCampo[] campi = new SynconeCampo[campiValues.size()];
        for (int i = 0; i < campiValues.size(); i++) {
            campi[i] = new SynconeCampo(campiValues.get(i), null, null, null);
        }
        return createHeaderCells(context, inflater, headerLayout, campi, nomiCampi);
    }


    /* CYCLE */
    public void restoreInstanceState(@Nullable Bundle savedState) {
        // Without a bundle the current state is left as it is.
        if (savedState == null) { return; }
        // Overwrites the selection, the saved editor position and the checkbox and toolbar flags
        // with the saved values.
        Icepick.restoreInstanceState(this, savedState);

        // deseleziona righe cancellate
        final int rowsSize = gridManager.getRows().size();
        // Rows may have been removed since the save, so selected positions at or past the current
        // row count are dropped. For example, a saved {1, 4} with 3 rows keeps {1}. They are
        // collected first and removed after the loop, so the set is not changed while it is being
        // iterated.
        Set<Integer> offimits = new HashSet<>();
        for (Integer selectedRowsIndex : selectedRowsIndexes) {
            if (selectedRowsIndex >= rowsSize) {
                offimits.add(selectedRowsIndex);
            }
        }
        selectedRowsIndexes.removeAll(offimits);
        if (this.selectionListener != null) { this.selectionListener.onSelectionChanged(); }

        // A full refresh, because the restored selection can touch any row.
        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsVisibilityAndEnabling();

        // Reopens the editor only when both the position and the field name were saved and the
        // position still exists in the rows.
        if (editorOpenedRowIndex != null && editorOpenedFieldName != null && editorOpenedRowIndex >= 0 && editorOpenedRowIndex < gridManager.getRows().size()) {
            editorOpen(gridManager.getRows().get(editorOpenedRowIndex).get(editorOpenedFieldName));
        }
        // Posted to run after layout. It replays the current horizontal scroll so the toolbar's X
        // translation matches the restored scroll position.
        rowsHorizontalScroll.post(new Runnable() {
            @Override public void run() {
                if (rowsHorizontalScroll != null) {
                    onScrollChange(rowsHorizontalScroll, rowsHorizontalScroll.getScrollX(), rowsHorizontalScroll.getScrollY(), 0, 0);
                }
            }
        });
    }


    /* TOOLBAR */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * The toolbar shows only when the grid is editable and the caller asks for it. The header
     * group is then measured without limits, and its height becomes the list's top margin, so the
     * first row starts just below the header whether or not the toolbar is shown.
     */
    public void setToolbarVisibility(boolean visible) {
        ViewUtils.setVisibility(toolbar, isEditable && visible);
        rowsHeaderAndToolbar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ((ViewGroup.MarginLayoutParams)rowsList.getLayoutParams()).setMargins(0, rowsHeaderAndToolbar.getMeasuredHeight(), 0, 0);
    }

    /**
     * Visibility depends on the flags and on whether rows exist; enabling depends on the
     * selection. For example, with 3 rows and selection {2}, Remove and Move Up are enabled, but
     * Move Down is disabled because 2 is the last position.
     */
    public void updateToolbarButtonsVisibilityAndEnabling() {
        boolean areRows = gridManager.getRows().size() > 0;
        ViewUtils.setVisibility(toolbarRowsAdd, toolbarAddVisibility);
        // The add tip shows only while the grid has no rows.
        ViewUtils.setVisibility(toolbarRowsAddTip, !areRows && toolbarAddVisibility);
        ViewUtils.setVisibility(toolbarRowsRemove, areRows && toolbarRemoveVisibility);
        ViewUtils.setVisibility(toolbarRowsMoveDown, areRows && toolbarMoveVisibility);
        ViewUtils.setVisibility(toolbarRowsMoveUp, areRows && toolbarMoveVisibility);
        ViewUtils.setVisibility(toolbarRowsSelectAll, areRows && toolbarSelectAllVisibility);
        ViewUtils.setVisibility(toolbarRowsFunctions, areRows && gridManager.getModificatori().size() > 0);
        ViewUtils.setVisibility(toolbarRowsComments, areRows && gridManager.getCommenti().size() > 0 );

        ViewUtils.setVisibility(toolbarRowsReminders, areRows && toolbarRemindersVisibility);
        ViewUtils.setVisibility(toolbarRowsScripts, areRows && gridManager.getScripts().size() > 0 );

        boolean areSelectedRows = !selectedRowsIndexes.isEmpty();
        toolbarButtonSetEnabled(toolbarRowsRemove, areSelectedRows);
        toolbarButtonSetEnabled(toolbarRowsMoveUp, areSelectedRows && !selectedRowsIndexes.contains(0));
        toolbarButtonSetEnabled(toolbarRowsMoveDown, areSelectedRows && !selectedRowsIndexes.contains(gridManager.getRows().size()-1));
        toolbarButtonSetEnabled(toolbarRowsFunctions, areSelectedRows);
        toolbarButtonSetEnabled(toolbarRowsComments, areSelectedRows);
        // Reminders and scripts read getSelectedRows().get(0), so they are enabled only when
        // exactly one row is selected.
        toolbarButtonSetEnabled(toolbarRowsReminders, selectedRowsIndexes.size()==1);
        toolbarButtonSetEnabled(toolbarRowsScripts, selectedRowsIndexes.size()==1);
    }
    
    /**
     * The first call stores the button's own background in its view tag so a later enable can put
     * it back. These buttons' tags must therefore not be used for anything else.
     */
    public static void toolbarButtonSetEnabled(View button, boolean enabled) {
        if (button.getTag() == null) {
            button.setTag(button.getBackground());
        }
        button.setEnabled(enabled);
        if (enabled) {
            button.setBackgroundDrawable((Drawable) button.getTag());
        } else {
            // Loaded from the first button's context and then reused for every disabled button.
            if (TOOLBAR_DISABLED_BG == null) {
                TOOLBAR_DISABLED_BG = ContextCompat.getDrawable(button.getContext(), R.drawable.document_toolbar_button_bg_disabled);
            }
            button.setBackgroundDrawable(TOOLBAR_DISABLED_BG);
        }
    }

    public void setSelectionOnlyListener(SelectionOnlyListener listener) {
        this.selectionOnlyListener = listener;
    }

    /**
     * Each setter reapplies the toolbar state straight away.
     */
    public void setToolbarAddVisibility(boolean visibility) { this.toolbarAddVisibility = visibility; updateToolbarButtonsVisibilityAndEnabling(); }
    public void setToolbarRemoveVisibility(boolean visibility) { this.toolbarRemoveVisibility = visibility; updateToolbarButtonsVisibilityAndEnabling(); }
    public void setToolbarMoveVisibility(boolean visibility) { this.toolbarMoveVisibility = visibility; updateToolbarButtonsVisibilityAndEnabling(); }
    public void setToolbarSelectAllVisibility(boolean visibility) { this.toolbarSelectAllVisibility = visibility; updateToolbarButtonsVisibilityAndEnabling(); }

    /**
     * Passing a null listener removes any earlier click handler.
     */
    public void setToolbarRefresh(boolean visible, View.OnClickListener listener) {
        ViewUtils.setVisibility(toolbarRowsRefresh, visible);
        toolbarRowsRefresh.setOnClickListener(listener);
    }


    /* AZIONI RIGHE */
    @OnClick({R.id.rows_add, R.id.rows_add_tip})
    void rowAdd() {
        // The GridManager decides where the new row goes and returns its position, and the adapter
        // is told about that single insertion.
        int rowIndex = gridManager.rowAdd();
        rowsAdapter.notifyItemInserted(rowIndex);
        updateToolbarButtonsVisibilityAndEnabling();
        Map<String/*nome campo*/, SynconeCampo> rigaCampi = gridManager.getRows().get(rowIndex);
        // Opens the editor on the new row's first editable column. With no editable columns, no
        // editor opens.
        if (!colonneEditabili.isEmpty()) {
            editorOpen(rigaCampi.get(colonneEditabili.get(0)));
        }
    }

    @OnClick(R.id.rows_remove)
    void rowsRemove() {
        // Rows are deleted only after confirmation; Cancel leaves the rows and the selection
        // untouched.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.DELETE_GENERIC_TTL);
        alertBuilder.setMessage(R.string.DELETE_GENERIC_MSG);
        alertBuilder.setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Uses the current selected positions. The selection is then cleared, because any
                // remaining positions would point at shifted rows.
                gridManager.rowsRemove(selectedRowsIndexes);
                clearSelectionAndRefreshList();
            }
        });
        alertBuilder.setNegativeButton(R.string.CANCEL, null);
        alertBuilder.show();
    }

    public void setShowSelectCheckboxes(boolean showCheckboxes) {
        this.showSelectCheckboxes = showCheckboxes;
        rowsAdapter.setShowSelectCheckboxes(showCheckboxes);
        ViewUtils.setVisibility(headerViewForCheckbox, showCheckboxes);
        // Child 0 is the checkbox header cell and child 1 the first column. The first column's
        // left divider shows only when the checkbox cell is hidden, so the header keeps a line on
        // its left edge either way.
        View firstColumnView = rowsHeader.getChildAt(1);
        if (firstColumnView != null) {
            View firstColumnDividerLeftView = firstColumnView.findViewById(R.id.divider_left);
            if (firstColumnDividerLeftView != null) {
                ViewUtils.setVisibility(firstColumnDividerLeftView, !showCheckboxes);
            }
        }
    }

    /**
     * Acts only when the state really changes, so repeated calls send no extra notifications.
     * Selecting a position at or past the row count is ignored.
     */
    private void rowSetSelection(final int position, boolean isSelected) {
        if (selectedRowsIndexes.contains(position)) {
            if (!isSelected) {
                selectedRowsIndexes.remove(position);
                rowsAdapter.notifyItemChanged(position);
                if (selectionListener != null) { selectionListener.onSelectionChanged(); }
                updateToolbarButtonsVisibilityAndEnabling();
            }
        } else {
            if (isSelected && position < gridManager.getRows().size()) {
                selectedRowsIndexes.add(position);
                rowsAdapter.notifyItemChanged(position);
                if (selectionListener != null) { selectionListener.onSelectionChanged(); }
                updateToolbarButtonsVisibilityAndEnabling();

                // In selection-only mode the chosen row is reported after 200 ms through a Handler
                // on the current thread's Looper. The row is looked up by position when the delay
                // runs.
                if (selectionOnly) {
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            if (selectionOnlyListener != null) {
                                selectionOnlyListener.onSelect(gridManager.getRows().get(position));
                            }
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    public boolean rowIsSelected(int position) {
        return selectedRowsIndexes.contains(position);
    }

    @Override
    public void rowToggleSelection(int position) {
        rowSetSelection(position, !rowIsSelected(position));
    }

    /**
     * Each per-row call already notifies. The final full refresh and toolbar update cover all rows
     * together.
     */
    private void rowSelectAll() {
        int rowsCount = gridManager.getRows().size();
        for (int i=0; i<rowsCount; i++) {
            rowSetSelection(i, true);
        }
        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsVisibilityAndEnabling();
    }
    private void rowDeselectAll() {
        int rowsCount = gridManager.getRows().size();
        for (int i=0; i<rowsCount; i++) {
            rowSetSelection(i, false);
        }
        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsVisibilityAndEnabling();
    }

    /**
     * The select-all button works as a toggle: if any row is unselected, all rows get selected;
     * otherwise all are deselected. With zero rows the loop is skipped and the deselect pass
     * changes nothing.
     */
    @OnClick(R.id.rows_select_all)
    void rowToggleSelection() {
        int rowsCount = gridManager.getRows().size();
        for (int i=0; i<rowsCount; i++) {
            if (!rowIsSelected(i)) {
                rowSelectAll();
                return;
            }
        }
        rowDeselectAll();
    }

    public List<Integer> getSortedSelectedRowsIndexes() { return getSortedSelectedRowsIndexes(false); }
    /**
     * Sorts a copy, so the live set stays untouched while callers loop over the result and change
     * the set.
     */
    private List<Integer> getSortedSelectedRowsIndexes(boolean reverseOrder) {
        List<Integer> sortedSelectedRowsIndexes = new ArrayList<>(selectedRowsIndexes);
        Collections.sort(sortedSelectedRowsIndexes);
        if (reverseOrder) { Collections.reverse(sortedSelectedRowsIndexes); }
        return sortedSelectedRowsIndexes;
    }

    /**
     * Rows come out in HashSet iteration order, not row order, and positions outside the row list
     * are skipped.
     */
    public List<Map<String, SynconeCampo>> getSelectedRows() {
        List<Map<String, SynconeCampo>> selectedRows = new ArrayList<>();
        List<Map<String, SynconeCampo>> rows = gridManager.getRows();
        for (Integer i : selectedRowsIndexes) {
            if (i>=0 && i<rows.size()) {
                selectedRows.add(rows.get(i));
            }
        }
        return selectedRows;
    }

    public void refreshList() {
        rowsAdapter.notifyDataSetChanged();
    }

    /**
     * Clears before refreshing so the adapter redraws with no row marked, then tells the listener
     * and the toolbar.
     */
    public void clearSelectionAndRefreshList() {
        selectedRowsIndexes.clear();
        refreshList();
        if (selectionListener != null) { selectionListener.onSelectionChanged(); }
        updateToolbarButtonsVisibilityAndEnabling();
    }

    @OnClick(R.id.rows_move_up)
    public void rowsMoveUp() {
        // Moving up is refused as a whole when the first row is selected, since no row is above
        // it.
        if (selectedRowsIndexes.contains(0)) {
            return;
        }

        List<Map<String, SynconeCampo>> rows = gridManager.getRows();
        // Ascending order moves a block of adjacent rows together. With selection {2, 3}, the code
        // swaps 2 with 1 and then 3 with 2, leaving the block one place higher and the selection
        // {1, 2}.
        for (Integer i : getSortedSelectedRowsIndexes(false)) {
            // Swaps inside the list returned by getRows; markRowsMoved then tells the GridManager
            // that the order changed.
            Collections.swap(rows, i, i-1);
            selectedRowsIndexes.remove(i);
            selectedRowsIndexes.add(i-1);
        }

        gridManager.markRowsMoved();
        rowsAdapter.notifyDataSetChanged();
        if (selectionListener != null) { selectionListener.onSelectionChanged(); }
        updateToolbarButtonsVisibilityAndEnabling();
    }

    @OnClick(R.id.rows_move_down)
    public void rowsMoveDown() {
        List<Map<String, SynconeCampo>> rows = gridManager.getRows();
        if (selectedRowsIndexes.contains(rows.size()-1)) {
            return;
        }

        // Descending order, for the same reason as moving up. With 5 rows and selection {2, 3},
        // the code swaps 3 with 4 and then 2 with 3, giving selection {3, 4}.
        for (Integer i : getSortedSelectedRowsIndexes(true)) {
            Collections.swap(rows, i, i+1);
            selectedRowsIndexes.remove(i);
            selectedRowsIndexes.add(i+1);
        }

        gridManager.markRowsMoved();
        rowsAdapter.notifyDataSetChanged();
        if (selectionListener != null) { selectionListener.onSelectionChanged(); }
        updateToolbarButtonsVisibilityAndEnabling();
    }


    /* FUNZIONI */
    @OnClick(R.id.rows_functions)
    void rowsAddModificatore(View anchor) {
        // Each submenu item carries an Object[] tag holding the modifier and an action code from 1
        // to 4, which is unpacked here.
        NiosMenuItem.OnClickListener menuClick = new NiosMenuItem.OnClickListener() {
            @Override
            public void onClick(int menuItemId, Object menuItemTag) {
                Object[] tag = ((Object[]) menuItemTag);
                rowsAddModificatore(((Modificatore) tag[0]), (int)tag[1]);
            }
        };

        // One entry per modifier. Its submenu of four actions is built only when it is opened.
        NiosMenu modsMenu = NiosMenu.create();
        List<Modificatore> modificatori = gridManager.getModificatori();
        for (int i=0; i<modificatori.size(); i++) {
            final Modificatore modificatore = modificatori.get(i);
            modsMenu.addItem(new NiosMenuItem()
                    .label(modificatore.getDescrizione())
                    .icon(R.drawable.the_sum_of)
                    .subMenu(new NiosMenuItem.SubMenuGetter() {
                        @Override
                        public List<NiosMenuItem> getSubMenuItems() {
                            List<NiosMenuItem> items = new ArrayList<>();
                            items.add(new NiosMenuItem().tag(new Object[]{ modificatore, 1 }).label(context.getString(R.string.MODIFICATORE_MODIFICA_PERC_INC)).icon(R.drawable.discountb).click(menuClick));
                            items.add(new NiosMenuItem().tag(new Object[]{ modificatore, 2 }).label(context.getString(R.string.MODIFICATORE_MODIFICA_PERC_DEC)).icon(R.drawable.discount).click(menuClick));
                            items.add(new NiosMenuItem().tag(new Object[]{ modificatore, 3 }).label(context.getString(R.string.MODIFICATORE_MODIFICA_AZZERA)).icon(R.drawable.zero).click(menuClick));
                            items.add(new NiosMenuItem().tag(new Object[]{ modificatore, 4 }).label(context.getString(R.string.MODIFICATORE_MODIFICA_RESET)).icon(R.drawable.power_button).click(menuClick));
                            return items;
                        }
                    })
            );
        }
        modsMenu.showAsPopup(context, anchor, 300, false);
    }

    /**
     * Codes 1 and 2 ask the user for a number. Any other code asks for yes/no confirmation and
     * passes 0 as the value.
     */
    private void rowsAddModificatore(final Modificatore modificatore, final int modifica) {
        if (modifica == 1 || modifica == 2) {
            @SuppressLint("InflateParams") final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_modificatore_prompt, null);
            TextView message = dialogView.findViewById(R.id.message);
            message.setText(modifica==1 ? R.string.MODIFICATORE_MODIFICA_PERC_INC_PROMPT : R.string.MODIFICATORE_MODIFICA_PERC_DEC_PROMPT);

            DialogInterface.OnClickListener dialogPositiveButtonListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface promptDialog, int which) {
                    try {
                        // Text that is not a number, including empty text, throws
                        // NumberFormatException, which is logged, and no row is changed. Otherwise
                        // each selected row is passed to the modifier with the parsed value.
                        double value = Double.valueOf(((EditText) dialogView.findViewById(R.id.value)).getText().toString());
                        for (Map<String, SynconeCampo> riga : getSelectedRows()) {
                            modificatore.applica(riga, modifica, value);
                        }
                    } catch (NumberFormatException ex) { Timber.e(ex); }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            builder.setNegativeButton(R.string.CANCEL, null);
            builder.setPositiveButton(R.string.OK, dialogPositiveButtonListener);
            final AlertDialog dialog = builder.create();

            // The keyboard's Done action runs the same handler as OK and then closes the dialog.
            EditText valueEditText = dialogView.findViewById(R.id.value);
            valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        dialogPositiveButtonListener.onClick(dialog, 0);
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(modifica == 3 ? R.string.MODIFICATORE_MODIFICA_AZZERA_CONFERMA : R.string.MODIFICATORE_MODIFICA_RESET_CONFERMA);
            builder.setNegativeButton(R.string.NO, null);
            builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface promptDialog, int which) {
                    for (Map<String, SynconeCampo> riga : getSelectedRows()) {
                        modificatore.applica(riga, modifica, 0);
                    }
                }
            });
            builder.show();
        }
    }


    /* COMMENTI */
    @OnClick(R.id.rows_comments)
    void rowsAddComment(View anchor) {
        // A single comment definition starts straight away and several show a menu; with none,
        // nothing happens.
        List<Commenti> commenti = gridManager.getCommenti();
        if (commenti.size() == 1) {
            rowsAddComment(commenti.get(0));
        } else if (commenti.size() > 1) {
            NiosMenu commentiMenu = new NiosMenu();
            for (int i=0; i<commenti.size(); i++) {
                final Commenti commento = commenti.get(i);
                commentiMenu.addItem(new NiosMenuItem()
                        .label(commento.getDescrizione())
                        .icon(R.drawable.chat32)
                        .click(new NiosMenuItem.OnClickListener() {
                            @Override
                            public void onClick(int menuItemId, Object menuItemTag) {
                                rowsAddComment(commento);
                            }
                        })
                );
            }
            commentiMenu.showAsPopup(context, anchor, 300, false);
        }
    }

    private void rowsAddComment(Commenti commento) {
        GridSelectionActivity.startActivity(context, commento.getTabellaCommenti());
    }


    /* REMINDERS */
    @OnClick(R.id.rows_reminders)
    void rowsReminders(View anchor) {
        // Needs at least one selected row; the button is enabled only when exactly one row is
        // selected.
        NiosMenu menu = NiosMenu.create();
        final Map<String, SynconeCampo> selectedRow = getSelectedRows().get(0);

        final NiosMenuItem newReminderNoTemplateItem;
        // Menu entries are added only when the table's "reminder" parameters have a truthy "A";
        // otherwise the popup opens with no items.
        JSONObject remindersParams = gridManager.getTable().getParametriOrEmpty().optJSONObject("reminder");
        if (remindersParams != null && SynconeJSONUtils.optTruthy(remindersParams, "A")) {
            newReminderNoTemplateItem = new NiosMenuItem()
                    .label(context.getString(R.string.ADD_NEW_REMINDER))
                    .icon(R.drawable.push_pin)
                    .click(new NiosMenuItem.OnClickListener() {
                        @Override
                        public void onClick(int menuItemId, Object menuItemTag) {
                            rowsRemindersCreateNew(selectedRow, null);
                        }
                    });
            final JSONArray reminderTemplates = remindersParams.optJSONArray("template");
            // With templates, the add entry becomes a submenu. It starts with the no-template
            // item, followed by one item per template object. Array entries that are not objects
            // are skipped, and a template without "DES" uses the default label.
            if (reminderTemplates != null && reminderTemplates.length() > 0) {
                menu.addItem(new NiosMenuItem()
                        .label(context.getString(R.string.ADD_NEW_REMINDER))
                        .icon(R.drawable.push_pin2)
                        .subMenu(new NiosMenuItem.SubMenuGetter() {
                            @Override
                            public List<NiosMenuItem> getSubMenuItems() {
                                List<NiosMenuItem> items = new ArrayList<>();
                                items.add(newReminderNoTemplateItem);
                                for (int i=0; i<reminderTemplates.length(); i++) {
                                    final JSONObject reminderTemplate = reminderTemplates.optJSONObject(i);
                                    if (reminderTemplate != null) {
                                        String description = reminderTemplate.optString("DES", context.getString(R.string.ADD_NEW_REMINDER));
                                        items.add(new NiosMenuItem().label(description).icon(R.drawable.push_pin)
                                                .click(new NiosMenuItem.OnClickListener() {
                                                    @Override public void onClick(int menuItemId, Object menuItemTag) {
                                                        rowsRemindersCreateNew(selectedRow, reminderTemplate);
                                                    }
                                                })
                                        );
                                    }
                                }
                                return items;
                            }
                        })
                );
            } else {
                menu.addItem(newReminderNoTemplateItem);
            }

            // Existing reminders are listed only for rows that isRowNew does not flag. They are
            // found by table name and the row's gguid, and each entry opens the reminder editor on
            // that reminder's gguid.
            if (!gridManager.isRowNew(selectedRow)) {
                Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
                List<ContentValues> reminders = ReminderUtils.getRemindersFor(syncone, gridManager.getTable().getNomeTabella(), selectedRow.get("gguid").getObj().toString());
                for (final ContentValues reminder : reminders) {
                    menu.addItem(new NiosMenuItem()
                            .label(reminder.getAsString("notificationtitle"))
                            .icon(R.drawable.bell)
                            .click(new NiosMenuItem.OnClickListener() {
                                @Override public void onClick(int menuItemId, Object menuItemTag) {
                                    ReminderEditorActivity.startActivityForEdit(context, reminder.getAsString("gguid"));
                                }
                            })
                    );
                }
            }
        }
        menu.showAsPopup(context, anchor, 260, false);
    }

    @OnClick(R.id.rows_scripts)
    void rowsScripts(View anchor) {
        List<ContentValues> scripts = gridManager.getScripts();
        // Needs at least one selected row; the button is enabled only when exactly one row is
        // selected.
        final Map<String, SynconeCampo> selectedRow = getSelectedRows().get(0);
        NiosMenu scriptsMenu = new NiosMenu();
        for (int i=0; i<scripts.size(); i++) {
            final ContentValues script = scripts.get(i);
            scriptsMenu.addItem(new NiosMenuItem()
                    .label(ScriptUtils.getScriptName(script))
                    .icon(R.drawable.script)
                    .click(new NiosMenuItem.OnClickListener() {
                        @Override
                        public void onClick(int menuItemId, Object menuItemTag) {
                            // When this check returns true, the purchase screen opens and the
                            // script does not run.
                            if (ScriptUtils.areScriptsPurchasable(gridManager.getSyncone())) {
                                PurchaseUtils.startPurchaseUnlockActivity(context);
                            } else {
                                // The script gets this manager as its implementation, plus two
                                // globals set before start(): datarow wraps the selected row, and
                                // tableview wraps the grid manager.
                                Script program = ScriptUtils.buildScript(GridViewManager.this, gridManager.getSyncone(), script);
                                program.addListener(new ScriptUtils.ErrorDialogListener(context, script) {
                                    @Override
                                    public void onScriptCompleted(Script program) {
                                        ToastQueue.enqueue(context, context.getString(R.string.SCRIPT_COMPLETED_s, ScriptUtils.getScriptName(script)), Toast.LENGTH_SHORT);
                                    }
                                });
                                program.setGlobal("datarow", new ScriptLibrary.DataRow(gridManager.getSyncone(), gridManager.getTableName(), selectedRow, program));
                                program.setGlobal("tableview", new ScriptLibrary.TableView(gridManager, program));
                                program.start();
                            }
                        }
                    })
            );
        }
        scriptsMenu.showAsPopup(context, anchor, 300, false);
    }

    /**
     * For rows flagged by isRowNew, a message is shown and no reminder editor opens. Otherwise the
     * editor opens for this record, with the owner's table name and gguid when the grid has an
     * owner, and nulls when it has none.
     */
    private void rowsRemindersCreateNew(Map<String, SynconeCampo> recordCampi, JSONObject reminderTemplate) {
        if (gridManager.isRowNew(recordCampi)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.REMINDERS_SAVE_ROW_BEFORE_NEW_REMINDER);
            builder.setPositiveButton(R.string.OK, null);
            builder.show();
        } else {
            String tableName = gridManager.getTable().getNomeTabella();
            String recordGguid = recordCampi.get("gguid").getObj().toString();
            GridManager.Owner owner = gridManager.getOwner();
            String ownerTableName = owner!=null ? owner.getTable().getNomeTabella() : null;
            String ownerGguid = owner!=null ? owner.getGguid() : null;
            ReminderEditorActivity.startActivityForNewForRecord(context, tableName, recordGguid, ownerTableName, ownerGguid, reminderTemplate);
        }
    }


    /* INTERFACCIA CELLA */
    @Override
    public void rowCampoHasBeenSelected(SynconeCampo campoSelezionato) {
        // In selection-only mode, a cell tap makes its row the only selected one, which also
        // starts the delayed onSelect. A cell whose row cannot be found is ignored.
        if (selectionOnly) {
            Integer selectedRowIndex = gridManager.rowIndexForCampo(campoSelezionato);
            if (selectedRowIndex != null) {
                rowDeselectAll();
                rowSetSelection(selectedRowIndex, true);
            }
        } else {
            editorOpen(campoSelezionato);
        }
    }


    /* INTERFACCIA EDITOR */
    @Override
    public void editorOpen(SynconeCampo campo) {
        // With no editor, nothing happens. A null cell or a column outside colonneEditabili closes
        // the editor, so tapping a read-only cell dismisses it.
        if (editor == null) { return; }

        if (campo != null && colonneEditabili.contains(campo.getNomeCampo())) {
            editor.open(campo, this);
        } else {
            editor.close();
        }
    }

    @Override
    public Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campo) {
        return gridManager.rowForCampo(campo);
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
     * Steps through colonneEditabili within the same row. With columns [a, b, c], next from b
     * gives c. Next from c (position 3) and previous from a (position -1) both throw
     * IndexOutOfBoundsException, which is caught and gives null.
     */
    private SynconeCampo editorFindPreviousOrNext(SynconeCampo campo, boolean next) {
        try {
            if (colonneEditabili.contains(campo.getNomeCampo())) {
                int nextIndex = colonneEditabili.indexOf(campo.getNomeCampo()) + (next ? +1 : -1);
                Map<String, SynconeCampo> rowCampi = gridManager.rowForCampo(campo);
                if (rowCampi != null) {
                    return rowCampi.get(colonneEditabili.get(nextIndex));
                }
            }
        } catch (IndexOutOfBoundsException ignored) {}
        return null;
    }

    @Override
    public Operazionale.DataSource editorGetDataSource() {
        // The grid manager itself is the Operazionale.DataSource handed to the editor.
        return gridManager;
    }


    /* SCROLL */
    public void setHeaderOffset(int headerOffset) {
        // The null check covers use after unload. The offset is kept between 0 and the content
        // height minus the header height minus 10 dp. For example, content 800 px, header 120 px
        // and density 2 allow at most 660 px.
        if (rowsContent != null && rowsHeaderAndToolbar != null) {
            headerOffset = Math.max(0, headerOffset);
            headerOffset = (int)Math.min(rowsContent.getHeight() - rowsHeaderAndToolbar.getHeight() - 10*displayDensity, headerOffset);
            // When the content is shorter than the header, the upper bound goes negative, and this
            // max brings the translation back to 0.
            rowsHeaderAndToolbar.setTranslationY(Math.max(0, headerOffset));
        }
    }

    @Override
    public void onScrollChange(CompatHorizontalScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Shifts the toolbar along X by exactly the current horizontal scroll offset.
        toolbar.setTranslationX(scrollX);
    }


    /* VIEW OWNER INTERFACE */
    @Override
    public FragmentActivity getActivity() {
        return context;
    }

    @Override
    public ProgressOverlayUtil getProgressOverlay() {
        // Only a DettaglioFragment owner supplies a progress overlay; any other owner gets null.
        return gridManager.getOwner() instanceof DettaglioFragment ? ((DettaglioFragment)gridManager.getOwner()).getProgressOverlay() : null;
    }

    @Override
    public FragmentManager getOwnFragmentManager() {
        // Without a DettaglioFragment owner, the activity's support fragment manager is used.
        return gridManager.getOwner() instanceof DettaglioFragment ? ((DettaglioFragment)gridManager.getOwner()).getOwnFragmentManager() : this.context.getSupportFragmentManager();
    }


    /* BUNDLER */
    @NonNull
    public Bundle saveInstanceState() {
        // Cleared first so values from an earlier save are not kept when no editor is open now.
        editorOpenedRowIndex = null;
        editorOpenedFieldName = null;

        if (editor != null) {
            SynconeCampo campoAperto = editor.getOpenedCampo();
            if (campoAperto != null) {
                // Stores the row position and field name rather than the cell object, so
                // restoreInstanceState can find the cell again in the current rows.
                Integer rowIndex = gridManager.rowIndexForCampo(campoAperto);
                if (rowIndex != null) {
                    editorOpenedRowIndex = rowIndex;
                    editorOpenedFieldName = campoAperto.getNomeCampo();
                }
            }
        }

        Bundle bundle = new Bundle();
        Icepick.saveInstanceState(this, bundle);
        return bundle;
    }


    /* UNLOAD */
    public void unload() {
        // The editor is dropped and the adapter released before ButterKnife unbinds the view
        // fields, and then the inflated layout is removed. After this, viewContainer and the bound
        // views are null, so the instance cannot be used again.
        editor = null;
        rowsAdapter.unload();
        viewUnbinder.unbind();
        viewContainer.removeAllViews();
        viewContainer = null;
    }

}
