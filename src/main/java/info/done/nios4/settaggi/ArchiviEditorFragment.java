/*
 * Shows the so_archives table as an editable grid in which the user lists, creates, renames,
 * removes and reorders archives. onActivityCreated builds a GridManager for the rows and a
 * GridViewManager for the on-screen grid. It rewrites the field metadata so only table name,
 * archive name and index are shown, then loads rows from saved state or the database. Toolbar
 * clicks arrive through the view binding and act on the view manager's selection, while selection
 * and field-change callbacks come back through the two listener interfaces. The two Bundle fields
 * carry grid state across recreation via Icepick and must be filled before Icepick saves.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.editing.grid.GridManager;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArchiviEditorFragment extends Fragment implements GridManager.Listener, GridViewManager.SelectionListener {

    @BindView(R.id.grid_container)
    ViewGroup gridContainer;

    @BindView(R.id.rows_add)
    View toolbarRowsAdd;
    @BindView(R.id.rows_remove)
    View toolbarRowsRemove;
    @BindView(R.id.rows_move_up)
    View toolbarRowsMoveUp;
    @BindView(R.id.rows_move_down)
    View toolbarRowsMoveDown;

    private Unbinder unbinder;

    private GridManager manager;
    private GridViewManager viewManager;

    /**
     * Package-private so Icepick's helper can read and write them; they are filled just before
     * saving, read back in onCreate, then used in onActivityCreated.
     */
    Bundle managerInstanceState = null;
    Bundle viewManagerInstanceState = null;

    public static ArchiviEditorFragment newInstance() {
        return new ArchiviEditorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring here, before onActivityCreated runs, makes the saved bundles available when
        // the managers are built.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archivi_editor, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity must supply the editor passed to GridViewManager below, so any other host
        // is rejected at once.
        if (!(getActivity() instanceof GridFragment.Owner))
            throw new RuntimeException("Il fragment della griglia è stato creato da una activity che non implementa l'interfaccia richiesta!");

        Syncone sync = DatabaseManager.getCurrentSynconeNN(getContext());
        SynconeFileManager sfm = DatabaseManager.getCurrentFileManagerNN(getContext());
        // The returned flag decides the closeDatabase call at the end, which comes only after both
        // managers are built.
        boolean opened = sync.openDatabase();

        manager = new GridManager(getActivity(), sync, sfm, null, "so_archives");
        manager.setListener(this);

        // Sistemo i campi con i valori corretti
        for (ContentValues field : manager.getFields()) {
            // Field metadata is overridden in memory. tablename (column 1) and arcindex (column 3)
            // are shown read-only, archivename (column 2) is the only editable one, and any other
            // field gets viewcolumn 0.
            switch (field.getAsString("fieldname")) {
                case "tablename":
                    field.put("fieldlabel", getString(R.string.ARCHIVI_NOME_TABELLA));
                    field.put("fieldlabel2", getString(R.string.ARCHIVI_NOME_TABELLA));
                    field.put("viewcolumn", 1);
                    field.put("displayable", Syncone.DEFAULT_MAX_BITMASK);
                    field.put("editable", 0);
                    field.put("columnindex", 1);
                    field.put("columnwidth", 200);
                    break;
                case "archivename":
                    field.put("fieldlabel", getString(R.string.ARCHIVI_NOME_ARCHIVIO));
                    field.put("fieldlabel2", getString(R.string.ARCHIVI_NOME_ARCHIVIO));
                    field.put("viewcolumn", 1);
                    field.put("displayable", Syncone.DEFAULT_MAX_BITMASK);
                    field.put("editable", Syncone.DEFAULT_MAX_BITMASK);
                    field.put("columnindex", 2);
                    field.put("columnwidth", 200);
                    break;
                case "arcindex":
                    field.put("fieldlabel", getString(R.string.ARCHIVI_INDICE_ARCHIVIO));
                    field.put("fieldlabel2", getString(R.string.ARCHIVI_INDICE_ARCHIVIO));
                    field.put("viewcolumn", 1);
                    field.put("displayable", Syncone.DEFAULT_MAX_BITMASK);
                    field.put("editable", 0);
                    field.put("columnindex", 3);
                    field.put("columnwidth", 80);
                    break;
                default:
                    field.put("viewcolumn", 0);
                    break;
            }
        }

        // Sorts the field list in place by ascending columnindex, so the shown columns come in the
        // order tablename, archivename, arcindex.
        Collections.sort(manager.getFields(), new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues cv1, ContentValues cv2) {
                int c1 = cv1.getAsInteger("columnindex");
                int c2 = cv2.getAsInteger("columnindex");
                return (c1 < c2 ? -1 : (c1 == c2 ? 0 : 1));
            }
        });

        // Saved manager state takes precedence, so rows come back as they were when saved and only
        // a fresh start queries the database. viewManager is still null here, so loadArchiviFromDB
        // skips its refresh.
        if (managerInstanceState != null)
            manager.restoreInstanceState(managerInstanceState);
        else
            loadArchiviFromDB();

        viewManager = new GridViewManager(getActivity(), sync, gridContainer, manager, ((GridFragment.Owner) getActivity()).getEditor());
        viewManager.setToolbarVisibility(false);
        // viewManagerInstanceState is null on a fresh start and is passed as it is.
        viewManager.restoreInstanceState(viewManagerInstanceState);
        viewManager.setSelectionListener(this);

        if (opened)
            sync.closeDatabase();

        // Runs after viewManager exists because it reads the selection; with nothing selected, the
        // remove, up and down buttons start disabled.
        updateToolbarButtonsEnabling();
    }

    public void loadArchiviFromDB() {
        loadArchiviFromDB(false);
    }

    /**
     * Reloads only rows whose eli column is 0. Passing true clears the selection, as after
     * deletions where selected rows may be gone; false keeps it and only refreshes the list.
     */
    public void loadArchiviFromDB(boolean reloadSelection) {
        manager.loadRowsFromDB("eli = 0", null, null);
        if (viewManager != null) {
            if (reloadSelection)
                viewManager.clearSelectionAndRefreshList();
            else
                viewManager.refreshList();
        }
    }

    @OnClick(R.id.rows_add)
    void add() {
        // Opens the create dialog with the table picker. The grid reloads only through the
        // callback, which runs once an archive has been saved.
        Context context = requireContext();
        ArchiviEditorUtils.creaArchivio(context, DatabaseManager.getCurrentSynconeNN(context), new ArchiviEditorUtils.Callback() {
            @Override
            public void onCompleted(int indiceArchivio) {
                loadArchiviFromDB();
            }
        });
    }

    @OnClick(R.id.rows_remove)
    void remove() {
        // Asks for confirmation first. On DELETE, each selected row's tablename and arcindex
        // identify the archive to remove, then the grid reloads with the selection cleared.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.DELETE_GENERIC_TTL);
        builder.setMessage(R.string.ARCHIVI_ELIMINA_CONFERMA);
        builder.setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Syncone sync = DatabaseManager.getCurrentSynconeNN(requireContext());
                for (Map<String, SynconeCampo> row : viewManager.getSelectedRows()) {
                    ArchiviEditorUtils.eliminaArchivio(sync, row.get("tablename").getObj().toString(),
                            (int) SynconeCampo.objToLong(row.get("arcindex").getObj()));
                }
                loadArchiviFromDB(true);
            }
        });
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }

    @OnClick(R.id.rows_move_up)
    void moveUp() {
        // The view manager reorders the selected rows, and saveChanges is then called so the new
        // order goes through the manager's save.
        viewManager.rowsMoveUp();
        manager.saveChanges();
    }

    @OnClick(R.id.rows_move_down)
    void moveDown() {
        viewManager.rowsMoveDown();
        manager.saveChanges();
    }

    @Override
    public void onSelectionChanged() {
        updateToolbarButtonsEnabling();
    }

    /**
     * Example: with 5 rows and rows 2 and 4 selected, remove and move-up are enabled but move-down
     * is not, since 4 equals 5 - 1. With row 0 selected, move-up is disabled.
     */
    private void updateToolbarButtonsEnabling() {
        List<Integer> selectedRows = viewManager.getSortedSelectedRowsIndexes();
        boolean areSelectedRows = !selectedRows.isEmpty();
        GridViewManager.toolbarButtonSetEnabled(toolbarRowsRemove, areSelectedRows);
        GridViewManager.toolbarButtonSetEnabled(toolbarRowsMoveUp, areSelectedRows && !selectedRows.contains(0));
        GridViewManager.toolbarButtonSetEnabled(toolbarRowsMoveDown, areSelectedRows && !selectedRows.contains(manager.getRows().size() - 1));
    }

    @Override
    public void hadCampiUpdated(GridManager sender, Set<String> pFieldNames) {
        if (pFieldNames.contains("archivename")) {
            // Controllo il nuovo nome dell'archivio
            Context context = requireContext();
            Syncone sync = DatabaseManager.getCurrentSynconeNN(context);
            boolean opened = sync.openDatabase();

            for (Map<String, SynconeCampo> row : manager.getRows()) {
                SynconeCampo sa = row.get("archivename");
                if (sa != null && sa.isChanged()) {
                    if (!ArchiviEditorUtils.controllaNomeArchivio(context, sync, row.get("tablename").getObj().toString(), sa.getObj().toString())) {
                        sa.setObj(sa.getOriginalObj());
                    }
                }
            }
            manager.saveChanges();

            if (opened)
                sync.closeDatabase();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Manager state is copied into the fields before Icepick writes them, so the order
        // matters. After onDestroyView, viewManager is null and the previously captured view state
        // is kept.
        super.onSaveInstanceState(outState);
        managerInstanceState = manager.saveInstanceState();
        if (viewManager != null)
            viewManagerInstanceState = viewManager.saveInstanceState();
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        // Unbinding clears the bound view fields. The view manager is then unloaded and nulled, so
        // later saves and checks skip it.
        unbinder.unbind();
        super.onDestroyView();
        if (viewManager != null) {
            viewManager.unload();
            viewManager = null;
        }
    }

}
