/*
 * Loads one record of `so_lists`, chosen by the `gguid` extra, after checking the view permission.
 * It parses the record's JSON array of `{v, c}` objects into two lists: `rowsOriginal` keeps the
 * last loaded or saved values, and `rows` holds editable rows of SynconeCampo cells shown through
 * a GridAdapter. Toolbar clicks add, remove and move the selected rows. A cell tap opens
 * CampoEditorManager, but only with edit permission. Leaving through back or a notification
 * compares `rows` with `rowsOriginal` and offers to save, which writes the JSON back to
 * `listvalue`. The rows, selection and open cell live in `@State` fields, which `onCreate`
 * restores before it builds the rows and `onSaveInstanceState` fills before handing them to
 * Icepick.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.Ads;
import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.editing.grid.GridAdapter;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

//
// Elenco editor activity.
//
// Shows the rows of a single list (value + color) in a grid; each cell can be edited
// using the standard Syncone field editor.
//


public class ElenchiEditorActivity
    extends PushNotificationReceiverActivity
    implements
        SynconeCampo.Owner,
        GridAdapter.Owner,
        CompatHorizontalScrollView.CompatOnScrollChangeListener,
        CampoEditorManager.Owner
{
    // Class Attributes -------------------------------------------------------------------------------------------- //

    private boolean isEditable = false;
    /**
     * The `so_lists` record being edited; `saveChanges` replaces its `listvalue` and writes the
     * whole record back.
     */
    private ContentValues elenco;

    /**
     * One ContentValues per row, in the same order as `rows`. This list is rebuilt from the JSON
     * on every `onCreate` and after each successful save, and `hasChanges` compares against it
     * index by index.
     */
    private List<ContentValues> rowsOriginal = new ArrayList<>(); // List of ContentValues like the table
    /**
     * This is the list handed to GridAdapter, so every change to it below is followed by a notify
     * call on `rowsAdapter`.
     */
    private List<Map<String, SynconeCampo>> rows = new ArrayList<>(); // There's a Map per row, there's a SynconeCampo per column + color

    private GridAdapter rowsAdapter;
    private Syncone syncone;
    /**
     * Label for every `v` cell. It must be set before any `buildRow` call, which is why `onCreate`
     * reads it before building rows.
     */
    private String elencoNome;

    /**
     * Created in `onCreate` from the saved bundle. `onBackPressed` checks it first, and
     * `onSaveInstanceState` asks it for the open cell.
     */
    private CampoEditorManager editor;

    // Views
    @BindView(R.id.rows_header_and_toolbar) ViewGroup rowsHeaderAndToolbar;
    @BindView(R.id.rows_header) LinearLayout rowsHeader;
    @BindView(R.id.rows) RecyclerView rowsList;
    @BindView(R.id.rows_horizontal_scroll) CompatHorizontalScrollView rowsHorizontalScroll;
    @BindView(R.id.rows_content) ViewGroup rowsContent;

    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.toolbar) View toolbar;
    /**
     * These three buttons are enabled and disabled only by `updateToolbarButtonsEnabling`.
     */
    @BindView(R.id.rows_remove) View toolbarRowsRemove;
    @BindView(R.id.rows_move_down) View toolbarRowsMoveDown;
    @BindView(R.id.rows_move_up) View toolbarRowsMoveUp;

    // Array used for saving and restoring the state
    @State ArrayList<ContentValues> rowsInstanceState = null;

    // Selection data
    @State HashSet<Integer> selectedRowsIndexes = new HashSet<>();

    // Composite edit status
    @State Integer editorOpenedRowIndex = null;
    /**
     * Set only in `onSaveInstanceState` and read once in `onCreate`, which reopens the editor on
     * that cell when both values are present and the index is in range.
     */
    @State String editorOpenedFieldName = null;


    // Lifecycle Methods ------------------------------------------------------------------------------------------- //

    // Landing methods
    public static void startActivity(Context context, String gguid) {
        // `onCreate` looks up the list record by this `gguid` extra.
        Intent intent = new Intent(context, ElenchiEditorActivity.class);
        intent.putExtra("gguid", gguid);
        context.startActivity(intent);
    }

    // Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_elenchi_editor);

        // Magic butterknife
        ButterKnife.bind(this);

        // Magic icepick
        Icepick.restoreInstanceState(this, savedInstanceState);

        // Make the syncone object available to all
        syncone = DatabaseManager.getCurrentSynconeNN(this);

        // Setup editor
        editor = new CampoEditorManager(this, savedInstanceState);

        // Open database if needed
        boolean didOpenDatabase = syncone.openDatabase();

        //
        // Load data
        //
        try
        {
            //
            // Read Lists Table and check permissions
            //
            ContentValues tableValues = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[] {"so_lists"}));
            // The `so_tables` entry for `so_lists` provides the view and edit permissions checked
            // below.
            SynconeTable table = new SynconeTable(tableValues);

            // Every exception in this block ends in the error dialog in the catch below, whose OK
            // button finishes the activity.
            if (!syncone.isUserAllowed(table.getPermessiVisualizzazione()))
                throw new Exception("Lists are not displayable: no permission");

            //
            // Load Lists and data
            //
            elenco = syncone.modelForTable("so_lists", getIntent().getStringExtra("gguid"));

            // A `gguid` with no matching record takes the same error path.
            if (elenco == null)
                throw new Exception("List not found: " + getIntent().getStringExtra("gguid"));

            // Edit permission decides whether the toolbar is visible, whether `editorOpen` opens
            // the editor, and whether cell navigation returns anything.
            isEditable = syncone.isUserAllowed(table.getPermessiEditazione());
            ViewUtils.setVisibility(toolbar, isEditable);

            // Read before the rows are built because `buildRow` labels each `v` cell with this
            // name.
            elencoNome = elenco.getAsString("listname");
            titleView.setText(elencoNome);

            //
            // Load list data
            //
            final JSONArray elencoJson = new JSONArray(elenco.getAsString("listvalue"));

            // Build original rows as ContentValues, then build the adapter rows as Map(SynconeCampo)
            for (int i = 0; i < elencoJson.length(); i++) {
                // Missing keys get defaults: for example, `{"v":"Red"}` becomes v = "Red", c = -1,
                // and `{}` becomes v = "", c = -1.
                JSONObject rowJson = elencoJson.getJSONObject(i);

                // Load original row
                ContentValues rowContentValues = new ContentValues();
                rowContentValues.put("v", rowJson.optString("v", ""));
                rowContentValues.put("c", rowJson.optInt("c", -1));
                // The snapshot comes from the stored JSON even after recreation, so unsaved edits
                // restored from `rowsInstanceState` still count as changes.
                rowsOriginal.add(rowContentValues);
            }

            // Build current rows from original rows
            for (ContentValues rowContentValues : (rowsInstanceState != null) ? rowsInstanceState : rowsOriginal)
                rows.add(buildRow(rowContentValues.getAsString("v"), rowContentValues.getAsInteger("c")));

            // Two throwaway blank rows supply the column cells (name, type, label) for the header.
            // The order v then c matches `headerCellsNames`.
            final SynconeCampo headerCells[] = { buildRow().get("v"), buildRow().get("c") };
            final List<String> headerCellsNames = Arrays.asList("v", "c");

            final GridViewManager.HeaderCellsInfo headerCellsInfo;

            // Setup columns
            headerCellsInfo = GridViewManager.createHeaderCells(this, getLayoutInflater(), rowsHeader, headerCells, headerCellsNames);

            // Leave some space for the header at the top of the list: measure header
            rowsHeaderAndToolbar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Leave some space for the header at the top of the list: offset list
            ViewGroup.MarginLayoutParams rowsListLayoutParams = (ViewGroup.MarginLayoutParams) rowsList.getLayoutParams();
            // The views are not laid out yet, so the header and toolbar are measured with
            // unspecified specs. Their height becomes the list's top margin, so the first row
            // starts below the overlay.
            rowsListLayoutParams.setMargins(0, rowsHeaderAndToolbar.getMeasuredHeight(), 0, 0);

            // Setup rows
            rowsAdapter = new GridAdapter(this, headerCellsInfo.colsWidthFactor, this, rows, headerCellsNames);
            // The adapter gets the header's column width factors, so row cells line up with the
            // header columns.
            rowsList.setAdapter(rowsAdapter);
            rowsList.setLayoutManager(new LinearLayoutManager(this));
            // With no item animator, the frequent `notifyItemChanged` and `notifyDataSetChanged`
            // calls redraw rows without change animations.
            rowsList.setItemAnimator(null);

            // Attach scrolling sync listener
            rowsHorizontalScroll.setCompatOnScrollChangeListener(this);

            // Finalize stuff
            updateToolbarButtonsEnabling();

            // Restored state: reopen editor
            if (editorOpenedRowIndex != null && editorOpenedFieldName != null)
                if (editorOpenedRowIndex >= 0 && editorOpenedRowIndex < rows.size())
                   editorOpen(rows.get(editorOpenedRowIndex).get(editorOpenedFieldName));


            // Fix initial content scroll position
            rowsHorizontalScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (rowsHorizontalScroll != null) {
                        // After the first layout the content is scrolled to the left edge.
                        // `onScrollChange` is called directly so the toolbar translation matches
                        // that zero offset.
                        rowsHorizontalScroll.scrollTo(0, 0);
                        ElenchiEditorActivity.this.onScrollChange(rowsHorizontalScroll, rowsHorizontalScroll.getScrollX(), rowsHorizontalScroll.getScrollY(), 0, 0);
                    }
                }
            });

        }
        catch (Exception e)
        {
            // Any failure in loading (permission, missing record or bad JSON) is logged and shown
            // as a generic error. Even then, the code after the catch closes the database only if
            // this method opened it, and sets up the banner.
            Timber.e(e);

            // Alert user
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.GENERIC_ERROR);
            alert.setMessage(R.string.GENERIC_ERROR_MSG);
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        }

        // Close database if needed
        if (didOpenDatabase)
            syncone.closeDatabase();

        // Set banner ad
        Ads.setupBanner(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Send analytics info
        ((App) getApplication()).analyticsSendScreen("Settaggi - Elenco");
    }

    // Helpers

    public void updateToolbarButtonsEnabling() {
        // Remove needs any selection. Move up is disabled when row 0 is selected, and move down
        // when the last row is selected, which mirrors the early returns in `rowsMoveUp` and
        // `rowsMoveDown`. Example: with 3 rows and selection {2}, remove and up are enabled and
        // down is disabled.
        boolean areSelectedRows = !selectedRowsIndexes.isEmpty();

        GridViewManager.toolbarButtonSetEnabled(toolbarRowsRemove, areSelectedRows);
        GridViewManager.toolbarButtonSetEnabled(toolbarRowsMoveUp, areSelectedRows && !selectedRowsIndexes.contains(0));
        GridViewManager.toolbarButtonSetEnabled(toolbarRowsMoveDown, areSelectedRows && !selectedRowsIndexes.contains(rows.size() - 1));
    }

    /**
     * A full refresh is used because removing rows shifts every later index.
     */
    public void clearSelectionAndRefreshList() {
        selectedRowsIndexes.clear();
        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsEnabling();
    }


    // Rows: Data Management & Helpers ------------------------------------------------------------------------------ //

    // Build rows and relative elements

    private Map<String, SynconeCampo> buildRow() {
        // A blank row has v = "" and c = -1, the same defaults that parsing uses for missing keys.
        return buildRow("", -1);
    }

    private Map<String, SynconeCampo> buildRow(String v, int c) {
        Map<String, SynconeCampo> row = new HashMap<>();

        // Both cells report to this activity as their owner. `v` is a text cell and `c` is a
        // colour cell.
        SynconeCampo cellV = new SynconeCampo("v", SynconeCampo.TIPO_TESTO, v, this, null);
        SynconeCampo cellC = new SynconeCampo("c", SynconeCampo.TIPO_COLORE, c, this, null);

        cellV.setEtichetta(elencoNome);
        cellC.setEtichetta(getString(R.string.LISTE_COLORE));

        // Each row is keyed by the cells' own names, which are the literals `v` and `c` that
        // lookups elsewhere use.
        row.put(cellV.getNomeCampo(), cellV);
        row.put(cellC.getNomeCampo(), cellC);

        return row;
    }

    // Rows: Wrappers/manipulators

    public Map<String, SynconeCampo> rowForCampo(SynconeCampo campo) {
        // Matches by identity (`==`), so it finds the row that holds this exact cell object. A
        // null cell, or one that belongs to no row (such as a header cell), gives null.
        if (campo != null) {
            String campoNome = campo.getNomeCampo();
            for (Map<String, SynconeCampo> row : rows)
                if (row.get(campoNome) == campo)
                    return row;
        }
        return null;
    }

    public Integer rowIndexForCampo(SynconeCampo campo) {
        Map<String, SynconeCampo> row = rowForCampo(campo);
        // A null row is not in `rows`, so `indexOf` gives -1 and the method returns null.
        int i = rows.indexOf(row);

        if (i >= 0)
            return i;
        return null;
    }

    // Rows: Click Listeners

    @OnClick(R.id.rows_add)
    void rowAdd() {
        // The new blank row is appended, so the inserted position is the new last index.
        rows.add(buildRow());
        rowsAdapter.notifyItemInserted(rows.size() - 1);

        // The old last row is no longer last, so if it is selected, move down becomes possible
        // again.
        updateToolbarButtonsEnabling();
    }

    @OnClick(R.id.rows_remove)
    void rowsRemove() {
        // The indexes are sorted and removed from the highest down so that earlier removals don't
        // shift the ones still pending. Example: selection {1,3} removes index 3, then index 1.
        // The `(int)` cast picks `remove(int index)` over `remove(Object)`.
        List<Integer> sel = new ArrayList<>(selectedRowsIndexes);
        Collections.sort(sel);

        for (int i = sel.size() - 1; i >= 0; --i)
            rows.remove((int) sel.get(i));

        clearSelectionAndRefreshList();
    }

    @OnClick(R.id.rows_move_up)
    void rowsMoveUp() {
        // The selection moves as a block, so nothing happens when any selected row is already at
        // the top.
        if (selectedRowsIndexes.contains(0))
            return;

        // Ascending order lets each row move into the slot just freed above it. Example: {1,2}
        // swaps 1↔0, then 2↔1, and the selection becomes {0,1}. The loop goes over a sorted copy,
        // so changing the set inside it is allowed.
        for (int i : getSortedSelectedRowsIndexes(false)) {
            Collections.swap(rows, i, i - 1);
            selectedRowsIndexes.remove(i);
            selectedRowsIndexes.add(i - 1);
        }

        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsEnabling();
    }

    @OnClick(R.id.rows_move_down)
    void rowsMoveDown() {
        if (selectedRowsIndexes.contains(rows.size() - 1))
            return;

        // This mirrors move up in descending order. Example: with 4 rows, {1,2} swaps 2↔3, then
        // 1↔2, and the selection becomes {2,3}.
        for (int i : getSortedSelectedRowsIndexes(true)) {
            Collections.swap(rows, i, i + 1);
            selectedRowsIndexes.remove(i);
            selectedRowsIndexes.add(i + 1);
        }

        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsEnabling();
    }

    // Data Management

    private void save(boolean andBack) {
        // Check data
        if (!checkObbligatori())
            return;

        // A failed mandatory check has already shown its own dialog and returns before this point.
        // After a successful save `rowsOriginal` matches `rows`, so `onBackPressed` (with
        // `andBack`) finds no changes and leaves without asking again.
        if (saveChanges()) {
            // Show success message with toast
            ToastQueue.enqueue(this, R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
            if (andBack)
                onBackPressed();
        }
        else {
            // something went wrong, alert
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.GENERIC_ERROR);
            alert.setMessage(R.string.GENERIC_ERROR_MSG);
            // On failure the activity stays open with its edits intact.
            alert.setPositiveButton(R.string.OK, null);
            alert.show();
        }
    }

    /**
     * A different row count counts as a change before any values are compared. The comparison is
     * positional, so reordering rows also counts as a change.
     */
    private boolean hasChanges() {
        // Compare original values with current values, if at least a difference is found exit true, else exit false
        if (rows.size() != rowsOriginal.size())
            return true;

        for (int i = 0; i < rows.size(); i++) {
            Map<String, SynconeCampo> row = rows.get(i);
            ContentValues orig = rowsOriginal.get(i);

            // All fields of all rows ...

            if (!row.get("v").getObj().equals(orig.getAsString("v")))
                return true;

            // The colour is compared as a number. Example: an original c = -1 and a cell still
            // holding -1 are equal.
            if (SynconeCampo.objToLong(row.get("c").getObj()) != orig.getAsInteger("c"))
                return true;
        }

        // ...no differences found!
        return false;
    }

    /**
     * Every row needs a non-empty `v`. The first empty one shows a single dialog naming the column
     * label and blocks the save.
     */
    private boolean checkObbligatori() {
        // Check fields containing data and allow/deny save based on data
        for (Map<String, SynconeCampo> row : rows)
            if (row.get("v").isEmpty()) {
                // Alert user
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.EMPTY_MANDATORY_FIELD);
                alert.setMessage(row.get("v").getEtichettaColonna());
                alert.setPositiveButton(R.string.OK, null);
                alert.show();

                return false;
            }

        return true;
    }

    /**
     * Builds a new JSON array from all rows, with one object per row keyed by cell name. It stores
     * the array in `elenco.listvalue` and updates the record. Only on success does it flag
     * auto-sync and reset `rowsOriginal` to the current values. A JSONException returns false,
     * which makes `save` show the error dialog.
     */
    private boolean saveChanges() {
        // Save fields to record, save record to database
        try {

            final JSONArray elencoJson = new JSONArray();

            for (Map<String, SynconeCampo> row : rows) { // You will receive a Map<String, SynconeCampo> per row
                // Write current row to JSON
                final JSONObject rowJson = new JSONObject();

                // Each row holds exactly the `v` and `c` cells, so every JSON object gets both
                // keys.
                for (SynconeCampo campo : row.values())
                    rowJson.put(campo.getNomeCampo(), campo.getObj());

                // Add current row to array
                elencoJson.put(rowJson);
            }

            // Write JSON data to ContentValue
            elenco.put("listvalue", elencoJson.toString());

            // Open database if needed
            boolean didOpenDatabase = syncone.openDatabase();

            // Save ContentValue to DB
            boolean success = syncone.updateRecords("so_lists", Collections.singletonList(elenco));

            // The database is opened here only if needed and closed below only if this method
            // opened it.
            if (success) {
                // Flag autoSync on
                syncone.flagAutoSync();

                // Update original data values: <ContentValues> rowsOriginal
                rowsOriginal.clear();

                for (Map<String, SynconeCampo> row : rows) {
                    rowsOriginal.add(SynconeUtils.recordToContentValues(row.values()));
                }
            }

            // Close database if needed
            if (didOpenDatabase)
                syncone.closeDatabase();

            return success;
        } catch (JSONException e) {
            Timber.e(e);
            return false;
        }
    }

    // Selection

    private void rowSetSelection(int i, boolean selected) {
        // Acts only when the selection state actually changes. An index is selected only if it is
        // below `rows.size()`, so out-of-range indexes never enter the set.
        if (selectedRowsIndexes.contains(i)) {
            if (!selected) {
                // Deselect
                selectedRowsIndexes.remove(i);
                rowsAdapter.notifyItemChanged(i);

                updateToolbarButtonsEnabling();
            }
        } else {
            // Select
            if (selected && i < rows.size()) {
                selectedRowsIndexes.add(i);
                rowsAdapter.notifyItemChanged(i);

                updateToolbarButtonsEnabling();
            }
        }
    }

    /**
     * GridAdapter can call this to learn whether a row is selected.
     */
    public boolean rowIsSelected(int i) {
        return selectedRowsIndexes.contains(i);
    }

    public void rowToggleSelection(int i) {
        rowSetSelection(i, !rowIsSelected(i));
    }

    /**
     * Each row gets its own change notification through `rowSetSelection`, and then one full
     * refresh follows.
     */
    private void rowSelectAll() {
        for (int i = 0, l = rows.size(); i < l; i++)
            rowSetSelection(i, true);

        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsEnabling();
    }

    private void rowDeselectAll() {
        for (int i = 0, l = rows.size(); i < l; i++)
            rowSetSelection(i, false);

        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsEnabling();
    }

    /**
     * If any row is unselected, every row gets selected; otherwise every row is deselected. With
     * no rows it falls through to deselect, which changes nothing.
     */
    @OnClick(R.id.rows_select_all)
    void rowToggleSelection() {
        for (int i = 0, l = rows.size(); i < l; i++)
            if (!rowIsSelected(i)) {
                rowSelectAll();
                return;
            }

        rowDeselectAll();
    }

    /**
     * Returns a sorted copy, so the move methods can change `selectedRowsIndexes` while they loop
     * over the result.
     */
    private List<Integer> getSortedSelectedRowsIndexes(boolean reverse) {
        List<Integer> sorted = new ArrayList<>(selectedRowsIndexes);
        Collections.sort(sorted);
        if (reverse)
            Collections.reverse(sorted);

        return sorted;
    }

    // Fields

    @Override // GridAdapter.Owner
    public void rowCampoHasBeenSelected(SynconeCampo campo) {
        // Tapping a cell in the grid goes through `editorOpen`, so it has no effect when the list
        // is read-only.
        editorOpen(campo);
    }


    // Record Editor ----------------------------------------------------------------------------------------------- //

    // Editor SynconeCampo.Owner Callbacks

    @Override
    public void didChangeObject(SynconeCampo campo, Object newObj) {
        // NOP
    }

    public void shouldOpenAsDocument(SynconeCampo campo) {
        // NOP
    }

    /**
     * No data source is provided to the field editor.
     */
    public Operazionale.DataSource editorGetDataSource() {
        return null;
    }

    // Editor Methods

    public void editorOpen(SynconeCampo campo) {
        // A null cell, or a read-only list, closes any open editor instead of opening one.
        if (campo != null && isEditable)
            editor.open(campo, this);
        else
            editor.close();
    }

    // Editor Callbacks & Helpers

    public Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campo) {
        // The editor sees the sibling cells from the same row, looked up by name.
        return rowForCampo(campo);
    }

    public SynconeCampo editorGetPreviousCampo(SynconeCampo campoAttuale) {
        return editorFindPreviousOrNext(campoAttuale, false);
    }

    public SynconeCampo editorGetNextCampo(SynconeCampo campoAttuale) {
        return editorFindPreviousOrNext(campoAttuale, true);
    }

    /**
     * Navigation stays inside one row: next goes from `v` to `c` and previous from `c` to `v`.
     * Every other move returns null, as do a read-only list and a cell that belongs to no row.
     */
    private SynconeCampo editorFindPreviousOrNext(SynconeCampo campoAttuale, boolean next) {
        if (!isEditable)
            return null;

        Map<String, SynconeCampo> row = rowForCampo(campoAttuale);

        if (row != null) {
            if (!next && campoAttuale.getNomeCampo().equals("c"))
                return row.get("v");

            if (next && campoAttuale.getNomeCampo().equals("v"))
                return row.get("c");
        }

        return null;
    }


    // Lifecycle ---------------------------------------------------------------------------------------------------- //

    @OnClick(R.id.close)
    void close() {
        // The close button goes through the same back handling, so the editor close and
        // pending-changes prompt apply here too.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Go back to editor or exit
        if (editor.isOpen()) {
            // While the editor is open, back only closes it.
            editor.close();
            return;
        }

        // Check data
        if (hasChanges()) {

            // Alert User
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
            // YES calls `save(true)`, which leaves only if the mandatory check and the update both
            // succeed.
            alertDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    save(true);
                    return;

                }
            });

            alertDialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // NO calls the parent's `onBackPressed` directly, skipping this override so
                    // the prompt does not appear again. CANCEL just dismisses the dialog.
                    ElenchiEditorActivity.super.onBackPressed();
                    return;

                }
            });

            alertDialog.setNeutralButton(R.string.CANCEL, null);

            alertDialog.show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onScrollChange(CompatHorizontalScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Moving the toolbar by the horizontal scroll offset keeps it in view while the grid
        // content scrolls sideways.
        toolbar.setTranslationX(scrollX);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The `@State` fields are filled before `Icepick.saveInstanceState`, which must run last
        // so that it writes the current values.
        super.onSaveInstanceState(outState);

        // Create deep copy
        rowsInstanceState = new ArrayList<>();
        // Each row becomes a ContentValues copy of its cells' current values, and `onCreate`
        // rebuilds `rows` from these copies.
        for (Map<String, SynconeCampo> row : rows)
            rowsInstanceState.add(SynconeUtils.recordToContentValues(row.values()));

        // Save current editor status
        editorOpenedRowIndex = null;
        // Both values are reset so a closed editor is saved as null and not reopened.
        editorOpenedFieldName = null;

        // The cell is recorded only if it belongs to a row. `onCreate` reopens the editor only
        // when both values are set.
        SynconeCampo campo = editor.getOpenedCampo();

        if (campo != null) {
            // Find row
            Integer rowIndex = rowIndexForCampo(campo);

            if (rowIndex != null) {
                editorOpenedRowIndex = rowIndex;
                editorOpenedFieldName = campo.getNomeCampo();
            }
        }

        // Magic icepick
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * With pending changes, YES runs `save(true)` and then the callback, and NO finishes without
     * saving and then runs the callback. Without changes, the activity finishes and the callback
     * runs straight away.
     */
    protected void notificationGoRequest(final PushNotificationReceiverActivity.Callback callback) {
        if (hasChanges()) {

            // Alert User
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
            alertDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    save(true);
                    callback.go(ElenchiEditorActivity.this);

                }
            });

            alertDialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    finish();
                    callback.go(ElenchiEditorActivity.this);

                }
            });

            alertDialog.setNeutralButton(R.string.CANCEL, null);

            alertDialog.show();
        } else {
            finish();
            callback.go(this);
        }
    }
}
