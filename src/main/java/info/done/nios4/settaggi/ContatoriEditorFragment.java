package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.editing.ContatoriUtils;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.editing.grid.GridManager;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;

/**
 * Edits the so_counters table in a grid. Local databases are saved directly, while cloud databases
 * are sent through ContatoriUtils and the grid is then reloaded from the local copy.
 */
public class ContatoriEditorFragment extends FragmentSaveableWithChanges implements ContatoriUtils.CloudLoadCallback {

    private GridManager manager;
    private GridViewManager viewManager;

    // Variabili Icepick
    Bundle managerInstanceState = null;
    /**
     * These stay non-private because ContatoriEditorFragment$$Icepick assigns them directly. They
     * are null on first creation and filled by Icepick.restoreInstanceState in onCreate.
     */
    Bundle viewManagerInstanceState = null;

    /**
     * Non-private for the same reason: ContatoriEditorFragment_ViewBinding assigns these views.
     */
    @BindView(R.id.grid_container)
    ViewGroup gridContainer;
    @BindView(R.id.refresh_button)
    View refreshButton;

    private Database database;

    private Unbinder unbinder;

    //--- Inizializzazione

    public ContatoriEditorFragment() {
        // Richiesto un costruttore vuoto
    }

    public static ContatoriEditorFragment newInstance() {
        return new ContatoriEditorFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Ci andiamo a salvare il database corrente
        database = DatabaseManager.getCurrentDatabaseNN(requireContext());

        // Ripristiniamo il fragment con Icepick
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contatori_editor, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Checked early because the grid editor is later taken from the activity cast to
        // GridFragment.Owner.
        if (!(getActivity() instanceof GridFragment.Owner))
            throw new RuntimeException("Il fragment della griglia è stato creato da una activity che non implementa l'interfaccia richiesta!");

        Syncone syncone = DatabaseManager.getCurrentSynconeNN(getContext());
        SynconeFileManager fileManager = DatabaseManager.getCurrentFileManagerNN(getContext());

        // Istanziamo un manager per gestire le informazioni del grid fragment
        boolean opened = syncone.openDatabase();
        manager = new GridManager(getActivity(), syncone, fileManager, null, "so_counters");

        // Sistemiamo il modello dei campi
        List<ContentValues> fields = manager.getFields();

        // A field whose fieldname is null makes the string switch throw NullPointerException.
        // Fields other than the three counter columns keep their stored values.
        for (ContentValues field : fields)
            switch (field.getAsString("fieldname")) {
                case "counterlabel":
                    field.put("fieldlabel", getString(R.string.CONTATORI_NOME));
                    field.put("fieldlabel2", getString(R.string.CONTATORI_NOME));
                    // The columnindex values 1, 2 and 3 set the display order once the list is
                    // sorted below.
                    field.put("columnindex", 1);
                    field.put("columnwidth", 250);
                    break;
                case "countervalue":
                    field.put("fieldlabel", getString(R.string.CONTATORI_VALORE));
                    field.put("fieldlabel2", getString(R.string.CONTATORI_VALORE));
                    field.put("columnindex", 2);
                    field.put("columnwidth", 100);
                    break;
                case "countermask":
                    field.put("fieldlabel", getString(R.string.CONTATORI_MASCHERA));
                    field.put("fieldlabel2", getString(R.string.CONTATORI_MASCHERA));
                    field.put("columnindex", 3);
                    field.put("columnwidth", 200);
                    break;
            }

        // Ordiniamo l'elenco usando columnindex
        Collections.sort(fields, new Comparator<ContentValues>() {
            @Override public int compare(ContentValues o1, ContentValues o2) {
                // Unboxing a null columnindex throws, so every field must carry one.
                // Collections.sort is stable, so equal indexes keep the manager's order.
                int idx1 = o1.getAsInteger("columnindex");
                int idx2 = o2.getAsInteger("columnindex");
                return idx1 < idx2 ? -1 : idx1 == idx2 ? 0 : 1;
            }
        });

        // Ripristiniamo la situazione precedente (se possibile) oppure carichiamo i dati dal database
        if (managerInstanceState != null)
            manager.restoreInstanceState(managerInstanceState);
        else
            loadContatoriFromDB();

        // Istanziamo un manager per la view del griglia
        viewManager = new GridViewManager(getActivity(), syncone, gridContainer, manager, ((GridFragment.Owner)getActivity()).getEditor());

        // La toolbar non serve
        viewManager.setToolbarVisibility(false);

        // Nascondiamo i pulsanti di selezione perche non li useremo
        viewManager.setShowSelectCheckboxes(false);

        // Ripristiniamo lo stato della view
        viewManager.restoreInstanceState(viewManagerInstanceState);

        // Il pulsante di refresh lo vogliamo vedere solo se siamo online
        ViewUtils.setVisibility(refreshButton, !database.local);

        // The database is closed only when openDatabase returned true.
        if (opened)
            syncone.closeDatabase();
    }

    @Override public void onStart() {

        super.onStart();

        // Se siamo online, inizializzare la griglia con i dati aggiornati dal cloud
        if (!database.local)
            ContatoriUtils.loadContatoriFromCloud(requireContext(), database, this);
    }

    // Il contenuto della griglia è sempre basato su quel che viene caricato dal database locale,
    // che nel caso di un database cloud viene aggiornato nello startup dal cloud stesso
    public void loadContatoriFromDB() {
        // Rows are ordered by counterlabel only.
        ListOrderedMap<String, Boolean> sortFields = new ListOrderedMap<>();
        sortFields.put("counterlabel", true);
        manager.loadRowsFromDB(null, null, sortFields);
        // viewManager is null during the first load in onActivityCreated and after onDestroyView.
        // Cloud callbacks may arrive in either state.
        if (viewManager != null)
            viewManager.clearSelectionAndRefreshList();
    }

    //--- UI

    @OnClick(R.id.refresh_button)
    void refreshButton() {

        // Repeats the visibility rule so only cloud databases can trigger a download.
        if (!database.local) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(R.string.CONTATORI_SCARICA_DA_SERVER);
            builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContatoriUtils.loadContatoriFromCloud(requireContext(), database, ContatoriEditorFragment.this);
                }
            });
            builder.setNegativeButton(R.string.NO, null);
            builder.show();
        }
    }

    //--- Interfaccia CloudLoadCallback

    @Override public void OnContatoriCloudLoaded() {
        loadContatoriFromDB();
    }

    /**
     * Only errorCode picks the message; errorMsg is not shown.
     */
    @Override public void OnContatoriCloudError(String errorCode, String errorMsg) {
        showError(errorCode);
    }

    private void showError(String errorCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.GENERIC_ERROR);

        // A null errorCode, as from a failed local save, falls through to the generic message.
        if (errorCode != null && errorCode.equals("401")) // Sessione scaduta
            builder.setMessage(R.string.unauthorized);
        else if (errorCode != null && errorCode.equals("409")) // Duplicato
            builder.setMessage(R.string.CONTATORI_ERRORE_409);
        else // Generico
            builder.setMessage(R.string.GENERIC_ERROR_MSG);

        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }

    //--- Interfaccia FragmentSaveableWithChanges

    @Override public void save(@Nullable SaveCallback callback) {

        // Controllare se esistono campi obbligatori non popolati
        if (!checkObbligatori()) return;

        // Se non ci sono cambiamenti, non salviamo niente
        if (!manager.hasChanges()) {
            // When a required field is empty, the method returns above without calling the
            // callback. With no changes the callback still runs, so the caller can go on.
            if (callback != null)
                callback.onSaved();
            return;
        }

        // Se siamo in modalità locale
        if (database.local) {

            // Salviamo i record e informare l'utente del risultato dell'operazione
            boolean success = manager.saveChanges();

            // On failure the callback is not called and the generic error is shown.
            if (success) {
                ToastQueue.enqueue(getContext(), R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
                // Chiamare eventualmente il callback per fare partire il resto del codice
                if (callback != null)
                    callback.onSaved();
            }
            else
                showError(null);
        }
        else { // Versione online

            // Prepariamo l'elenco dei contatori da salvare
            List<ContentValues> contatori = new ArrayList<>();
            // Every row in the grid is sent, not only the changed ones.
            for (Map<String, SynconeCampo> row : manager.getRows())
                contatori.add(SynconeUtils.recordToContentValues(row.values()));

            // Salviamo i dati (passandogli il callback, verrà poi richiamato il callback per gestire l'uscita da questo metodo)
            ContatoriUtils.saveContatoriInCloud(requireContext(), database, contatori, new ContatoriUtils.CloudSaveCallback() {
                // The callback runs only after the cloud save succeeds and the grid has been
                // reloaded.
                @Override public void OnContatoriCloudSaved() {
                    loadContatoriFromDB();
                    ToastQueue.enqueue(getContext(), R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
                    // Chiamare eventualmente il callback per fare partire il resto del codice
                    if (callback != null)
                        callback.onSaved();
                }

                // On error the callback is never called, so the caller stays where it is.
                @Override public void OnContatoriCloudError(String errorCode, String errorMsg) {
                    showError(errorCode);
                }
            });

        }
    }

    @Override public boolean hasChanges() {
        return manager.hasChanges();
    }

    private boolean checkObbligatori() {
        return manager.checkObbligatori();
    }

    //--- Icepick

    @Override public void onSaveInstanceState(Bundle outState) {

        // Both manager states must be copied into the Icepick fields before
        // Icepick.saveInstanceState writes them. Reversing the order would store stale bundles.
        super.onSaveInstanceState(outState);

        // Prima di salvare lo stato del fragment, salviamo anche lo stato del gridManager
        managerInstanceState = manager.saveInstanceState();

        // E anche lo stato del gridViewManager
        if (viewManager != null)
            viewManagerInstanceState = viewManager.saveInstanceState();

        Icepick.saveInstanceState(this, outState);
    }

    //--- Distruzione

    @Override public void onDestroyView() {

        // Unbinding clears gridContainer and refreshButton. A second unbind throws
        // IllegalStateException.
        unbinder.unbind();

        super.onDestroyView();

        // Distruggiamo il manager della view
        if (viewManager != null) {
            // Set to null so a late cloud callback does not refresh a destroyed view.
            viewManager.unload();
            viewManager = null;
        }
    }
}
