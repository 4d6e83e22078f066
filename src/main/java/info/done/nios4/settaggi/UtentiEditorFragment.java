/*
 * Shows the users of the current Syncone database in an editable grid, where rows can be added by
 * email, the selected row removed, and each row's categories and two checkbox flags changed. Rows
 * are rebuilt from the so_users table, or from the snapshot kept in saved instance state, into
 * maps of SynconeCampo that are shared with the GridAdapter and the CampoEditorManager. save
 * compares rows with rowsOriginal and, on a background thread, posts a user_add request for each
 * changed row and a user_remove request for each removed gguid, then starts a sync. When
 * SynconeEvents.Complete arrives, rows are reloaded from the database and the pending save
 * callback runs.
 */
package info.done.nios4.settaggi;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sellavo.utils.ProgressOverlay;
import com.sellavo.utils.Request;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.editing.grid.GridAdapter;
import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as owner for its fields, its grid rows, the horizontal scroll and the field editor; the
 * hosting activity must also implement GridFragment.Owner, or onActivityCreated throws.
 */
public class UtentiEditorFragment extends FragmentSaveableWithChanges
        implements SynconeCampo.Owner, GridAdapter.Owner, CompatHorizontalScrollView.CompatOnScrollChangeListener, CampoEditorManager.Owner {

    private CampoEditorManager editor;
    private Unbinder unbinder;
    @BindView(R.id.rows_horizontal_scroll) CompatHorizontalScrollView rowsHorizontalScroll; // Container con scroll orizzontale
    @BindView(R.id.rows_header) LinearLayout rowsHeader; // Container con header
    @BindView(R.id.rows_header_and_toolbar) ViewGroup rowsHeaderAndToolbar; // Container di header e toolbar
    @BindView(R.id.rows) RecyclerView rowsList; // Lista delle righe
    @BindView(R.id.rows_content) ViewGroup rowsContent; // ViewGroup che contiene header/toolbar + rowsList
    @BindView(R.id.toolbar) View toolbar; // Container dei bottoni
    @BindView(R.id.rows_remove) View toolbarRowsRemove; // Uno dei bottoni della toolbar (in questo caso serve solo per l'abilitazione disabilitazione)
    /**
     * JSON array of {value, label} category choices; it must be set before any buildRow call,
     * since each categories field embeds it.
     */
    private JSONArray categorieChoices;
    private GridAdapter rowsAdapter;
    private Syncone syncone;
    /**
     * Database rows as last loaded; this is the baseline that hasChanges and hasChangesRow compare
     * against.
     */
    private List<ContentValues> rowsOriginal = new ArrayList<>();
    /**
     * One map per grid row, from field name to SynconeCampo. The same list object is handed to
     * GridAdapter, so it is only cleared and refilled, never reassigned.
     */
    private List<Map<String, SynconeCampo>> rows = new ArrayList<>();
    /**
     * gguids of removed rows that are still to be sent as user_remove requests; the save thread
     * clears the list after sending them.
     */
    @State ArrayList<String> rowsRemovedGGUID = new ArrayList<>();
    /**
     * When non-null, loadUtentiFromDB rebuilds rows from this snapshot instead of from the
     * database rows; it is filled in onSaveInstanceState.
     */
    @State ArrayList<ContentValues> rowsInstanceState = null;
    @State int selectedRowIndex = -1; // -1 = nessun elemento selezionato
    @State Integer editorOpenedRowIndex = null; // Se != null, alla ricreazione viene riaperto l'editor sul campo indicato
    @State String editorOpenedFieldName = null;

    private ProgressDialog progressDialog = null;
    /**
     * Callback of a save in progress, kept until the sync-complete event calls it.
     */
    private SaveCallback syncSaveCallback = null;

    public static UtentiEditorFragment newInstance() {
        return new UtentiEditorFragment();
    }

    public UtentiEditorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored here, before onActivityCreated, so a restored rowsInstanceState is
        // already present when loadUtentiFromDB runs.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_utenti_editor, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Se l'activity non implementa l'interfaccia richiesta, il fragment non può funzionare.
        if (!(getActivity() instanceof GridFragment.Owner)) {
            throw new RuntimeException("Il fragment della griglia è stato creato da una activity che non implementa l'interfaccia richiesta!");
        }
        syncone = DatabaseManager.getCurrentSynconeNN(getContext());

        editor = new CampoEditorManager(getActivity(), savedInstanceState);

        Context context = requireContext();
        // The database is closed at the end only when this openDatabase call returned true.
        boolean opened = syncone.openDatabase();

        // Choices are read before the users are loaded because buildRow copies them into every
        // categories field.
        categorieChoices = getCategorieChoices(syncone.modelForTable("so_categories", new String[]{"bitwiseindex", "categoryname"}, null, null, null));
        loadUtentiFromDB(false);

        // An empty placeholder row supplies one SynconeCampo per column and is used only to build
        // the header cells.
        SynconeCampo[] headers = buildRow("").values().toArray(new SynconeCampo[0]);
        List<String> fixedHeaders = Arrays.asList("username", "categories", "is_user", "is_admin", "id");
        GridViewManager.HeaderCellsInfo cellsInfo = GridViewManager.createHeaderCells(context, getLayoutInflater(), rowsHeader, headers, fixedHeaders);

        // A questo punto Header e Toolbar sono stati aggiunti alla loro ViewGroup (headerAndToolbar).
        // Per far sì che la RecyclerView si posizioni sotto di essi occorre impostarne il marginTop,
        // forzando una passata di misura per conoscerne l'altezza.
        rowsHeaderAndToolbar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ((ViewGroup.MarginLayoutParams) rowsList.getLayoutParams()).setMargins(0, rowsHeaderAndToolbar.getMeasuredHeight(), 0, 0);

        // The adapter gets the column width factors computed from the headers and the same rows
        // list, so later edits to rows appear after the notify calls.
        rowsAdapter = new GridAdapter(context, cellsInfo.colsWidthFactor, this, rows, fixedHeaders);
        rowsList.setAdapter(rowsAdapter);
        rowsList.setLayoutManager(new LinearLayoutManager(context));
        rowsList.setItemAnimator(null); // Animazioni disabilitate per evitare sfarfallii all'aggiornamento del contenuto.

        rowsHorizontalScroll.setCompatOnScrollChangeListener(this);

        updateToolbarButtonsEnabling();

        // Riapre subito l'editor, se era aperto al salvataggio dello stato
        if (editorOpenedRowIndex != null && editorOpenedFieldName != null) {
            // The saved index is checked against the rows just rebuilt, since the list may now be
            // shorter than when it was saved.
            if ((editorOpenedRowIndex >= 0) && (editorOpenedRowIndex < rows.size())) {
                editorOpen(rows.get(editorOpenedRowIndex).get(editorOpenedFieldName));
            }
        }

        // Riporta lo scroll orizzontale a 0 subito dopo il layout, allineando anche la toolbar.
        rowsHorizontalScroll.post(new Runnable() {
            public void run() {
                if(rowsHorizontalScroll != null) { // La view potrebbe essere già stata distrutta
                    rowsHorizontalScroll.scrollTo(0, 0);
                    // Passing the current offset, which is 0, through onScrollChange also resets
                    // the toolbar's translation.
                    onScrollChange(rowsHorizontalScroll, rowsHorizontalScroll.getScrollX(), rowsHorizontalScroll.getScrollY(), 0, 0);
                }
            }
        });

        if (opened) syncone.closeDatabase();
    }
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this); // Scopo: ricevere eventi da Syncone.
    }

    /**
     * With the flag true the saved snapshot is dropped, so the database is read even after a
     * recreation. rowsOriginal is reloaded on both paths, so change detection always compares
     * against the current database contents. The adapter is not notified here; onSynconeEvent does
     * that through clearSelectionAndRefreshList.
     */
    public void loadUtentiFromDB(boolean agibisciIndipendentementeDaSavedInstance) {
        if (agibisciIndipendentementeDaSavedInstance) {
            rowsInstanceState = null;
        }
        boolean opened = syncone.openDatabase();
        rows.clear();
        // Reads the so_users rows that match eli = 0.
        rowsOriginal = syncone.modelForTable("so_users", null, "username", true, "eli = 0", null);
        if (rowsInstanceState == null) {
            for (ContentValues row : rowsOriginal) {
                JSONObject jsonUserParameters = new JSONObject();
                try {
                    // A missing or malformed param string leaves the empty object, so both flags
                    // read as false.
                    jsonUserParameters = new JSONObject(row.getAsString("param"));
                } catch (JSONException e) { }
                // gguid is passed first and id last, because buildRow puts its first argument in
                // the gguid field and its last one in the id field.
                rows.add(buildRow(row.getAsString("gguid"), row.getAsString("username"), row.getAsLong("categories"),
                        SynconeJSONUtils.optTruthy(jsonUserParameters, "is_user"),
                        SynconeJSONUtils.optTruthy(jsonUserParameters, "is_admin"),
                        row.getAsString("id")));
            }
        } else {
            for (ContentValues row : rowsInstanceState) {
                // The snapshot holds the flags as numbers, so any value above 0 counts as checked.
                rows.add(buildRow(row.getAsString("gguid"), row.getAsString("username"), row.getAsLong("categories"),
                        row.getAsLong("is_user") > 0, row.getAsLong("is_admin") > 0,
                        row.getAsString("id")));
            }
        }
        if (opened) syncone.closeDatabase();
    }
    /**
     * Turns category rows into {"value": bitwiseindex, "label": categoryname} objects and skips
     * blank names. For example, a row with bitwiseindex 4 and name "A" gives
     * {"value":4,"label":"A"}. A put that throws leaves that category out.
     */
    public static JSONArray getCategorieChoices(List<ContentValues> results) {
        JSONArray categorieChoices = new JSONArray();
        for (ContentValues row : results) {
            String categoryname = row.getAsString("categoryname");
            if (StringUtils.isNotBlank(categoryname)) {
                try {
                    JSONObject jsonUserParameterDouble = new JSONObject();
                    jsonUserParameterDouble.put("value", row.getAsLong("bitwiseindex"));
                    jsonUserParameterDouble.put("label", categoryname);
                    categorieChoices.put(jsonUserParameterDouble);
                } catch (JSONException e) { }
            }
        }
        return categorieChoices;
    }

    // Cose generiche

    public void updateToolbarButtonsEnabling() {
        // The remove button is enabled only while a row is selected, meaning the index is above
        // -1.
        GridViewManager.toolbarButtonSetEnabled(toolbarRowsRemove, selectedRowIndex > -1);
    }
    /**
     * Called after the rows list changes shape, so the whole grid is redrawn and a stale index
     * can't point at a different row.
     */
    public void clearSelectionAndRefreshList() {
        selectedRowIndex = -1;
        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsEnabling();
    }

    // Pezzi griglia

    private Map<String, SynconeCampo> buildRow(String gguid) {
        // The single argument lands in the username field, with an empty gguid and id and
        // categories set to 1. rowAdd passes the typed email here, and onActivityCreated passes ""
        // for the header row.
        return buildRow("", gguid, 1, false, false, "");
    }
    /**
     * Builds the six fields of one row, all owned by this fragment. The first argument goes to the
     * gguid field and the last to the id field. Only categories, is_user and is_admin get edit
     * permission 1.
     */
    private Map<String, SynconeCampo> buildRow(String ID, String username, long categories, boolean is_user, boolean is_admin, String gguid) {
        Map<String, SynconeCampo> row = new HashMap<>();
        SynconeCampo gguidCampo = new SynconeCampo("gguid", SynconeCampo.TIPO_TESTO, ID, this, ID);
        SynconeCampo usernameCampo = new SynconeCampo("username", SynconeCampo.TIPO_TESTO, username, this, ID);
        SynconeCampo categoriesCampo = new SynconeCampo("categories", SynconeCampo.TIPO_CUSTOM_BITWISE, categories, this, ID);
        SynconeCampo is_userCampo = new SynconeCampo("is_user", SynconeCampo.TIPO_CHECK, is_user, this, ID);
        SynconeCampo is_adminCampo = new SynconeCampo("is_admin", SynconeCampo.TIPO_CHECK, is_admin, this, ID);
        SynconeCampo idCampo = new SynconeCampo("id", SynconeCampo.TIPO_TESTO, gguid, this, ID);
        usernameCampo.setEtichetta(getString(R.string.SETTAGGI_UTENTI_USERNAME));
        categoriesCampo.setEtichetta(getString(R.string.SETTAGGI_UTENTI_CATEGORIA));
        is_userCampo.setEtichetta(getString(R.string.SETTAGGI_UTENTI_OPZIONI_BASE));
        is_adminCampo.setEtichetta(getString(R.string.SETTAGGI_UTENTI_OPZIONI_ADMIN));
        idCampo.setEtichetta("ID");
        categoriesCampo.setPermessiEditazione(1);
        is_userCampo.setPermessiEditazione(1);
        is_adminCampo.setPermessiEditazione(1);
        usernameCampo.setLarghezzaColonna(250);
        categoriesCampo.setLarghezzaColonna(200);
        is_userCampo.setLarghezzaColonna(100);
        is_adminCampo.setLarghezzaColonna(100);
        idCampo.setLarghezzaColonna(100);
        // Embeds the choices as {"choices":[...]} parameters of the bitwise field, so
        // categorieChoices must already be loaded.
        categoriesCampo.setJsonParametri("{\"choices\":"+categorieChoices.toString()+"}");
        row.put(gguidCampo.getNomeCampo(), gguidCampo);
        row.put(usernameCampo.getNomeCampo(), usernameCampo);
        row.put(categoriesCampo.getNomeCampo(), categoriesCampo);
        row.put(is_userCampo.getNomeCampo(), is_userCampo);
        row.put(is_adminCampo.getNomeCampo(), is_adminCampo);
        row.put(idCampo.getNomeCampo(), idCampo);
        return row;
    }

    // Altro

    private void showError(String error) {
        // Maps error codes to messages: "401" gives unauthorized, "415" gives the user-limit
        // message, and anything else, such as "500", gives the generic message.
        if (StringUtils.equals(error, "401")) {
            showErrorMessage(getString(R.string.unauthorized), true);
        }
        else if (StringUtils.equals(error, "415")) {
            showErrorMessage(getString(R.string.LIMITE_UTENTI_SYNC_ERROR), true);
        }
        else {
            showErrorMessage(getString(R.string.GENERIC_ERROR_MSG), true);
        }
    }
    private void showErrorOnUiThread(final String error) {
        // When the fragment is not added or has no activity, the error is dropped and never shown.
        if (this.isAdded() && (getActivity() != null)) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(error);
                }
            });
        }
    }

    private void showErrorMessage(String errorMessage, boolean isErrore) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // With isErrore false the dialog has no error title, as in rowsRemove.
        if (isErrore) builder.setTitle(R.string.GENERIC_ERROR);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }
    private void showErrorMessageOnUiThread(final int errorMessage) {
        if (this.isAdded() && (getActivity() != null)) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorMessage(getString(errorMessage), true);
                }
            });
        }
    }

    // Editor

    public Map<String, SynconeCampo> rowForCampo(SynconeCampo campo) {
        // Matches by identity (==) on the campo stored under its field name, so only the row
        // holding that exact object is returned. A null campo or no match gives null.
        if (campo != null) {
            String attributeName = campo.getNomeCampo();
            for (Map<String, SynconeCampo> row : rows) {
                if (row.get(attributeName) == campo) {
                    return row;
                }
            }
        }
        return null;
    }
    public Integer rowIndexForCampo(SynconeCampo campo) {
        // When rowForCampo finds nothing, indexOf(null) gives -1, which becomes null here.
        int index = rows.indexOf(rowForCampo(campo));
        return (index >= 0) ? index : null;
    }

    @Override
    public Operazionale.DataSource editorGetDataSource() {
        return null;
    }
    @Override
    public Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campo) {
        return rowForCampo(campo);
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
     * Moves only among the editable fields, in the chain categories, is_user, is_admin. For
     * example, next from categories gives is_user, while next from is_admin, previous from
     * categories, or any other field gives null.
     */
    private SynconeCampo editorFindPreviousOrNext(SynconeCampo campo, boolean next) {
        Map<String, SynconeCampo> row = rowForCampo(campo);
        if (row != null) {
            if (next) {
                if (campo.getNomeCampo().equals("categories")) {
                    return row.get("is_user");
                }
                else if (campo.getNomeCampo().equals("is_user")) {
                    return row.get("is_admin");
                }
            } else {
                if (campo.getNomeCampo().equals("is_admin")) {
                    return row.get("is_user");
                }
                else if (campo.getNomeCampo().equals("is_user")) {
                    return row.get("categories");
                }
            }
        }
        return null;
    }

    @Override
    public void shouldOpenAsDocument(SynconeCampo campo) { }

    // Click Listener

    @OnClick(R.id.rows_add)
    void rowAdd() {

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // The view is inflated with no parent because the AlertDialog hosts it through setView,
        // and the lint check for that is suppressed.
        @SuppressLint("InflateParams")
        final View dialogView = inflater.inflate(R.layout.dialog_user_add_prompt, null);

        TextView dialogMessage = dialogView.findViewById(R.id.message);
        dialogMessage.setText(String.format("%s:", getString(R.string.SETTAGGI_UTENTI_INDIRIZZO_EMAIL)));

        final DialogInterface.OnClickListener dialogPositiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The email is trimmed, and blank input adds nothing.
                String username = ((EditText) dialogView.findViewById(R.id.email)).getText().toString().trim();
                if (StringUtils.isNotBlank(username)) {
                    // The appended row makes rows.size() differ from rowsOriginal, so hasChanges
                    // reports a change.
                    rows.add(buildRow(username));
                    rowsAdapter.notifyItemInserted(rows.size()-1);
                    updateToolbarButtonsEnabling();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.SETTAGGI_UTENTI_NUOVO_CLOUD);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.setPositiveButton(R.string.OK, dialogPositiveButtonListener);
        final AlertDialog dialog = builder.create();

        ((EditText) dialogView.findViewById(R.id.email)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Calling the listener directly does not close the dialog, so it is dismissed
                    // here; returning true consumes the keyboard action.
                    dialogPositiveButtonListener.onClick(dialog, 0);
                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        dialog.show();
    }

    @OnClick(R.id.rows_remove)
    void rowsRemove() {
        // Guards against no selection (-1) and against an index beyond the current list.
        if ((selectedRowIndex >= 0) && (selectedRowIndex < rows.size())) {
            Map<String, SynconeCampo> removedRow = rows.get(selectedRowIndex);


            User currentUser = UserLoginManager.getUser(requireContext());
            // A row whose username equals the logged-in user's email, ignoring case, cannot be
            // removed.
            if (currentUser != null && StringUtils.equalsIgnoreCase(currentUser.email, removedRow.get("username").getObj().toString())) {
                showErrorMessage(getString(R.string.SETTAGGI_UTENTI_ELIMINA_ADMIN_ERROR), false);
                return;
            }

            String removedRowGGUID = removedRow.get("gguid").getObj().toString();
            rows.remove(removedRow);
            // Rows added with rowAdd have an empty gguid, so removing them queues no request.
            if (StringUtils.isNotBlank(removedRowGGUID)) rowsRemovedGGUID.add(removedRowGGUID);
            clearSelectionAndRefreshList();
        }
    }

    @Override
    public void save(SaveCallback callback) {
        // With no changes the callback runs at once, and no request or sync is made.
        if (hasChanges()) {

            // Una richiesta sincrona per ogni riga, in un thread separato da quello della UI; al termine viene avviato il sync.
            progressDialog = ProgressOverlay.show(requireContext());

            // The requests are synchronous, so they run off the UI thread. Errors reach the user
            // through the OnUiThread helpers, and the loop carries on with the next row.
            new Thread(new Runnable() {
                public void run() {

                    for (Map<String, SynconeCampo> row : rows) {

                        // Only rows flagged by hasChangesRow are sent. username goes as text, the
                        // two flags travel inside a "param" object as numbers, and categories goes
                        // as its bitmask number.
                        if (hasChangesRow(row)) {
                            try {

                                String url = syncone.prepareURL("user_add").toString();
                                JSONObject requestObject = new JSONObject();
                                JSONObject jsonUserParameters = new JSONObject();

                                requestObject.put("username", row.get("username").getObj().toString());
                                jsonUserParameters.put("is_user", SynconeCampo.objToLong(row.get("is_user").getObj()));
                                jsonUserParameters.put("is_admin", SynconeCampo.objToLong(row.get("is_admin").getObj()));
                                requestObject.put("param", jsonUserParameters);
                                requestObject.put("categories", SynconeCampo.objToLong(row.get("categories").getObj()));

                                JSONObject response;
                                response = Request.JSON.requestJSONObjectSync(url, null, "POST", requestObject.toString());
                                if (!response.optString("result").equals("OK")) {
                                    // A response without "error" reports 500, which showError maps
                                    // to the generic message.
                                    showErrorOnUiThread(String.valueOf(response.optInt("error", 500)));
                                }

                            } catch (IOException e) {
                                // Connection failures get their own message; any other exception,
                                // including JSONException, is shown as code "500".
                                showErrorMessageOnUiThread(R.string.ERR_UNABLE_TO_CONNECT);
                            } catch (Exception e) {
                                showErrorOnUiThread("500");
                            }
                        }
                    }

                    for (String removedRowGGUID : rowsRemovedGGUID) {

                        if (StringUtils.isNotBlank(removedRowGGUID)) {
                            try {

                                String url = syncone.prepareURL("user_remove").toString();
                                JSONObject requestObject = new JSONObject();

                                JSONObject response;
                                requestObject.put("gguid", removedRowGGUID);

                                response = Request.JSON.requestJSONObjectSync(url, null, "POST", requestObject.toString());
                                if (!response.optString("result").equals("OK")) {
                                    showErrorOnUiThread(String.valueOf(response.optInt("error", 500)));
                                }

                            } catch (IOException e) {
                                showErrorMessageOnUiThread(R.string.ERR_UNABLE_TO_CONNECT);
                            } catch (Exception e) {
                                showErrorOnUiThread("500");
                            }
                        }
                    }
                    // The list is cleared after every attempt, whatever the responses were, so the
                    // next hasChanges no longer counts these removals.
                    rowsRemovedGGUID.clear();

                    // The callback is stored before sync starts and runs only from onSynconeEvent,
                    // which needs the fragment registered on EventBus (between onStart and onStop)
                    // when the sync completes.
                    syncSaveCallback = callback;
                    syncone.sync();
                }
            }).start();

        }

        else {
            if (callback != null) callback.onSaved();
        }
    }
    @Override
    public boolean hasChanges() {
        // A pending removal or a different row count counts as a change before any row is
        // compared. For example, 3 loaded rows plus 1 added gives 4, which is not 3.
        if (rowsRemovedGGUID.size() > 0) return true;
        if (rows.size() != rowsOriginal.size()) return true;
        for (int a=0; a<rows.size(); a++) {
            if (hasChangesRow(rows.get(a))) return true;
        }
        return false;
    }
    public boolean hasChangesRow(Map<String, SynconeCampo> row) {
        // An id that converts to 0 marks a row with no database id, which counts as changed.
        int my_id = (int) SynconeCampo.objToLong(row.get("id").getObj());
        if (my_id == 0) return true;

        ContentValues contentValuesOriginal = null;
        // Looks up the database row with the same numeric id; if none is found, the row counts as
        // changed.
        for (ContentValues contentValues : rowsOriginal) {
            if (my_id == contentValues.getAsInteger("id")) {
                contentValuesOriginal = contentValues;
                break;
            }
        }
        if (contentValuesOriginal == null) return true;

        // Only categories and the two flags are compared, so a differing username is not detected
        // here.
        if (SynconeCampo.objToLong(row.get("categories").getObj()) != contentValuesOriginal.getAsLong("categories")) return true;

        JSONObject jsonUserParameters = new JSONObject();
        try {
            jsonUserParameters = new JSONObject(contentValuesOriginal.getAsString("param"));
        } catch (JSONException e) { }

        // Each flag's objToLong value is compared with 1 or 0, taken from whether the original
        // param has a truthy value under that key.
        if (SynconeCampo.objToLong(row.get("is_user").getObj()) != (SynconeJSONUtils.optTruthy(jsonUserParameters, "is_user") ? 1 : 0)) return true;
        if (SynconeCampo.objToLong(row.get("is_admin").getObj()) != (SynconeJSONUtils.optTruthy(jsonUserParameters, "is_admin") ? 1 : 0)) return true;
        return false;
    }

    @Override
    public boolean rowIsSelected(int position) {
        return selectedRowIndex == position;
    }
    @Override
    public void rowToggleSelection(int position) {
        // Toggling the already selected position clears the selection; any other position moves
        // the selection there.
        selectedRowIndex = (rowIsSelected(position) ? -1 : position);
        rowsAdapter.notifyDataSetChanged();
        updateToolbarButtonsEnabling();
    }
    @Override
    public void rowCampoHasBeenSelected(SynconeCampo campo) {
        editorOpen(campo);
    }
    @Override
    public void editorOpen(SynconeCampo campo) {
        if (campo != null) {
            // E' stato richiesto l'inizio dell'editazione del campo. In base ai permessi occorre distinguere due casi:
            if (campo.getPermessiEditazione() > 0) {
                // 1) Il campo può essere editato. In tal caso, attiva l'editing.
                editor.open(campo, this);
            } else {
                // 2) Editing del campo non autorizzato. In tal caso, seleziona solamente la riga del campo.
                Integer selectionPosition = rowIndexForCampo(campo);
                if (selectionPosition != null) rowToggleSelection(selectionPosition);
            }
        } else {
            // E' stato richiesta la chiusura dell'editor.
            editor.close();
        }
    }
    @Override
    public void didChangeObject(SynconeCampo campo, Object oldValue) {
    }

    // Fine del sync: ricarica gli utenti dal database
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.Complete event) {
        // Passes true so the stale instance-state snapshot is ignored and the freshly synced
        // database rows are shown.
        loadUtentiFromDB(true);
        clearSelectionAndRefreshList();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (syncSaveCallback != null) {
            // The field is cleared before the call, so the callback runs once even if another
            // Complete event follows.
            SaveCallback callback = syncSaveCallback;
            syncSaveCallback = null;
            callback.onSaved();
        }
    }

    @Override
    public void onScrollChange(CompatHorizontalScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Translating the toolbar by scrollX keeps it in place while the grid scrolls
        // horizontally.
        toolbar.setTranslationX(scrollX);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        rowsInstanceState = new ArrayList<>();
        // Snapshots every row as ContentValues so unsaved edits survive recreation;
        // loadUtentiFromDB reads them back.
        for (Map<String, SynconeCampo> row : rows) rowsInstanceState.add(SynconeUtils.recordToContentValues(row.values()));

        // Reset first, so a closed editor or a campo no longer in rows saves nothing.
        editorOpenedRowIndex = null;
        editorOpenedFieldName = null;
        SynconeCampo openedCampo = editor.getOpenedCampo();
        if (openedCampo != null) {
            Integer rowIndex = rowIndexForCampo(openedCampo);
            if (rowIndex != null) {
                editorOpenedRowIndex = rowIndex;
                editorOpenedFieldName = openedCampo.getNomeCampo();
            }
        }

        // The fields are set before this call because Icepick writes their current values.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView () {
        // The editor and adapter are dropped with the views; onActivityCreated creates new ones
        // for the next view.
        editor = null;
        rowsAdapter = null;
        unbinder.unbind();
        super.onDestroyView();
    }

}
