/*
 * Builds the parameter form shown before a report runs, as a list of SynconeCampo fields rendered
 * through PannelloAdapter. On attach it reads the report row and then follows one of two paths: it
 * builds the standard date and filter fields from the report body, or it starts the report's
 * script, which receives this fragment as its ReportFilter implementation. The ok flag holds back
 * rendering until either path finishes. Edited values are mirrored into editedValues, saved by
 * Icepick together with the open editor field, and reapplied in onActivityCreated; the next button
 * hands the values, or just the gguid for script reports, to ReportActivity.
 */
package info.done.nios4.report;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import icepick.Icepick;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.FinalizeUpdateCampo;
import info.done.nios4.editing.dettaglio.Pannello;
import info.done.nios4.editing.dettaglio.PannelloAdapter;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReportParametersFragment extends Fragment implements SynconeCampoView.Listener, CampoEditorManager.Owner, SynconeCampo.Owner, ScriptLibrary.ReportFilter.Implementation, ScriptLibrary.Program.Implementation {

    /**
     * Names of the date-filter fields built in loadReportStandard; next() sends their values to
     * startReportTable under these keys.
     */
    protected static final String FIELD_DATE_FILTER_CHECK = "_date_filter_check";
    protected static final String FIELD_DATE_FILTER_FROM = "_date_filter_from";
    protected static final String FIELD_DATE_FILTER_TO = "_date_filter_to";
    /**
     * Static, so each call to loadReportScript, in any instance, replaces these; the static
     * getters below return whatever was set last.
     */
    private static ScriptLibrary.ReportFilter scriptFilter = null;
    private static ScriptLibrary.ReportTable scriptTable = null;
    private Unbinder unbinder;
    @BindView(R.id.toolbar)
    View toolbar;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.panel_content_list)
    RecyclerView panelContentList;
    @BindView(R.id.toolbar_bottom)
    View toolbarBottom;
    /**
     * Set once the panel content is ready, either at the end of loadReportStandard or on script
     * completion; refreshPanel does nothing while it is false.
     */
    private boolean ok = false;
    /**
     * The fields the editor steps through with previous/next, in panel order; descriptive header
     * rows are excluded.
     */
    private final List<SynconeCampo> fieldsEditable = new ArrayList<>();
    /**
     * Every panel row plus one extra field for each variant of a composite type, keyed by field
     * name; next() sends all of these, and the restore step looks names up here.
     */
    private final Map<String, SynconeCampo> fieldsByName = new HashMap<>();
    private final Pannello panel = new Pannello();
    private CampoEditorManager editor;
    private PannelloAdapter panelAdapter;
    private ContentValues report;

    /**
     * Persisted by Icepick; it names the field whose editor was open and is reopened in
     * onActivityCreated.
     */
    String editorOpenedFieldName = null;
    /**
     * Persisted by Icepick; it holds the latest value per field name, is written on every change
     * and is replayed after recreation.
     */
    HashMap<String, Object> editedValues = new HashMap<>();
    /**
     * True only while saved values are being replayed, so didChangeObject skips subtable
     * finalization for those replays.
     */
    private boolean editedValuesRestoring = false;
    /**
     * Persisted by Icepick and applied to the bottom toolbar in onCreateView.
     */
    boolean toolbarBottomVisibility = true;

    public ReportParametersFragment() {
        // Empty constructor required
    }

    /**
     * Fragment factory method
     *
     * @param gguid gguid
     * @return new instance
     */
    public static ReportParametersFragment newInstance(String gguid) {
        // The gguid argument is read back in onAttach to load the so_reports row, so instances
        // must be created here rather than with the bare constructor.
        ReportParametersFragment f = new ReportParametersFragment();
        Bundle args = new Bundle();
        args.putString("gguid", gguid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so report and the standard panel already exist when
        // the view is built.
        try {
            // Read report info
            report = DatabaseManager.getCurrentSynconeNN(context).modelForTable("so_reports", getArguments().getString("gguid"));
            // Read report body
            JSONObject reportBody = new JSONObject(report.getAsString("reportbody"));
            // Script reports fill in asynchronously through their script. The others build their
            // fields right away, with usingCsv true for the two sub-table report types, which
            // makes the subtable and search fields come from STAB instead of TAB.
            if (ReportUtils.isScript(report)) {
                loadReportScript(context, reportBody);
            } else {
                final int reportType = report.getAsInteger("reporttype");
                loadReportStandard(context, reportBody, (reportType == ReportUtils.REPORT_TYPE_VALORI_SOTTO_TABELLA_STAB || reportType == ReportUtils.REPORT_TYPE_VALORI_SOTTO_TABELLA));
            }
        } catch (JSONException ex) {
            // A malformed body is logged and handed to the activity to show and close;
            // showErrorAndClose rethrows when the host is not a ReportBaseActivity.
            Timber.e(ex);
            showErrorAndClose(ex);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores editorOpenedFieldName, editedValues and toolbarBottomVisibility before the view
        // and the editor are set up again.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_report_parameters, container, false);
        unbinder = ButterKnife.bind(this, v);
        // Header
        title.setText(StringUtils.defaultIfBlank(report.getAsString("reportname"), getString(R.string.REPORTS)));
        // Panel & containers
        refreshPanel();
        // Mostra pannelli toolbar solo se single container
        if (getActivity() != null && getActivity() instanceof ReportActivity) {
            // The top toolbar is shown only when ReportActivity reports a single container.
            ViewUtils.setVisibility(toolbar, !((ReportActivity) getActivity()).hasDoubleContainer());
        }
        // Toolbar
        setToolbarBottomVisibility(toolbarBottomVisibility);
        // OK
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires a ReportActivity host and throws otherwise; the editor must be set
        // before editorOpen below uses it.
        editor = ((ReportActivity) requireActivity()).getEditor();
        // Restore edited items
        editedValuesRestoring = true;
        for (String key : editedValues.keySet()) {
            // Saved keys that have no matching field, for instance because a script produced
            // different fields, are skipped.
            if (fieldsByName.containsKey(key)) {
                fieldsByName.get(key).setObj(editedValues.get(key));
            }
        }
        editedValuesRestoring = false;
        // Reopen editor
        if (editorOpenedFieldName != null) {
            // get may return null if the saved name no longer exists; editorOpen treats null as a
            // request to close.
            editorOpen(fieldsByName.get(editorOpenedFieldName));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics: screen
        String screenName = report.getAsString("reportname");
        ((App) requireActivity().getApplication()).analyticsSendScreen("Report: " + StringUtils.defaultIfBlank(screenName, "?"));
    }

    /**
     * Adds a date section to the panel: a header, a filter toggle (type 4, length 1, starting at
     * 0L), and from/to fields copied from the table's date column. An optional filters section
     * follows, and then every row is registered in fieldsByName and fieldsEditable.
     */
    public void loadReportStandard(@NonNull Context context, @NonNull JSONObject reportBody, boolean usingCsv) throws JSONException {
        boolean closeDatabase;
        SynconeCampo campo;
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
        // Le tabelle di origine dei dati
        String tabella = Operazionale.nomeCampoInChiaveEspressione(reportBody.getString("TAB"));
        String subtabella = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("STAB"));
        String campoData = Operazionale.nomeCampoInChiaveEspressione(reportBody.getString("CDATE"));
        String campoSottotabella = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CSUBT"));
        String campoCerca = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CSEARCH"));
        String campoVerifica = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CCHECK"));
        // The database is closed at the end only if this call is the one that opened it.
        closeDatabase = syncone.openDatabase();
        // Campi di filtro per le varie entità
        panel.rows.add(creaCampoSeparatore(getString(R.string.REPORTS_PARAMETRI_DATA)));
        panel.rows.add(creaCampo(FIELD_DATE_FILTER_CHECK, getString(R.string.REPORTS_PARAMETRI_DATA_FILTRO), 4, 1, 0L));
        panel.rows.add(copiaCampo(syncone, tabella, campoData, FIELD_DATE_FILTER_FROM, getString(R.string.REPORTS_PARAMETRI_DATA_DAL), 2, null));
        panel.rows.add(copiaCampo(syncone, tabella, campoData, FIELD_DATE_FILTER_TO, getString(R.string.REPORTS_PARAMETRI_DATA_AL), 2, null));
        // The filters header is added only when at least one of the three filter columns is
        // configured.
        if (StringUtils.isNotBlank(campoSottotabella) || StringUtils.isNotBlank(campoCerca) || StringUtils.isNotBlank(campoVerifica)) {
            panel.rows.add(creaCampoSeparatore(getString(R.string.REPORTS_PARAMETRI_FILTRI)));
            if (StringUtils.isNotBlank(campoSottotabella)) {
                String tabellaDaUsare = usingCsv ? subtabella : tabella;
                panel.rows.add(copiaCampo(syncone, tabellaDaUsare, campoSottotabella, campoSottotabella, null, 1, null));
            }
            if (StringUtils.isNotBlank(campoCerca)) {
                String tabellaDaUsare = usingCsv ? subtabella : tabella;
                // The search field is forced to type 0 instead of taking the source column's type.
                panel.rows.add(copiaCampo(syncone, tabellaDaUsare, campoCerca, campoCerca, 0, null, 1, null));
            }
            if (StringUtils.isNotBlank(campoVerifica)) {
                // The check field always reads from the main table, whatever usingCsv says, and
                // starts at 0L.
                panel.rows.add(copiaCampo(syncone, tabella, campoVerifica, campoVerifica, null, 1, 0L));
            }
        }
        // Popola radice
        for (SynconeCampo campoCurrent : panel.rows) {
            // Caso base
            fieldsByName.put(campoCurrent.getNomeCampo(), campoCurrent);
            // Campi modificabili
            if (campoCurrent.getTipoCampo() != SynconeCampo.TIPO_TESTADESCRITTIVA) fieldsEditable.add(campoCurrent);
            // Campi composti
            Map<String, Integer> variants = SynconeCampo.CAMPI_COMPOSTI.get(campoCurrent.getTipoCampo());
            if (variants != null) {
                for (Map.Entry<String, Integer> variant : variants.entrySet()) {
                    String suffissoCampo = variant.getKey();
                    int tipo = variant.getValue();
                    campo = new SynconeCampo(suffissoCampo + campoCurrent.getNomeCampo(), tipo, null, this, null);
                    fieldsByName.put(campo.getNomeCampo(), campo);
                }
            }
        }
        // Once ok is set, the refreshPanel call in onCreateView builds the list.
        ok = true;
        if (closeDatabase) syncone.closeDatabase();
    }

    /**
     * Decrypts the BODY entry and builds a script from its REP1 text under a random gguid. It
     * exposes the ReportFilter and ReportTable to the script as the globals filtertable and
     * reporttable and starts it; only completion marks the form ready.
     */
    public void loadReportScript(@NonNull Context context, @NonNull JSONObject reportBody) throws JSONException {
        JSONObject jsonBody = new JSONObject(Syncone.decrypt(reportBody.getString("BODY")));
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);

        // Report con script
        String scriptText = jsonBody.optString("REP1");
        Script script = ScriptUtils.buildScript(this, syncone, SynconeUtils.randomGguid(), report.getAsString("reportname"), scriptText, null);
        scriptFilter = new ScriptLibrary.ReportFilter(this, syncone, script);
        scriptTable = new ScriptLibrary.ReportTable(syncone, script);
        script.setGlobal("filtertable", scriptFilter);
        script.setGlobal("reporttable", scriptTable);
        script.addListener(new Script.SimpleListener() {
            @Override
            public void onScriptError(Script script, String error, String extraMessage) {
                // Script errors go through showErrorAndClose, which throws if the fragment is not
                // hosted by a ReportBaseActivity.
                showErrorAndClose(new Exception("Script " + error + ": " + extraMessage));
            }

            @Override
            public void onScriptCompleted(Script script) {
                ok = true;
                // Aggiorna grafica
                if (getView() != null) {
                    refreshPanel();
                }
            }
        });
        script.start();
    }

    public void refreshPanel() {
        // Builds a new adapter each time and only when both ok and a bound list are present, so it
        // can be called before or after the view exists.
        if (ok && panelContentList != null) {
            panelAdapter = new PannelloAdapter(panel, 8, SynconeCampoView.CampoViewHost.DYNAMIC, this);
            panelContentList.setLayoutManager(new LinearLayoutManager(getContext()));
            panelContentList.setAdapter(panelAdapter);
        }
    }

    public void setToolbarBottomVisibility(boolean visibility) {
        // The flag is stored even without a view so that onCreateView and Icepick can reapply it
        // later.
        toolbarBottomVisibility = visibility;
        if (toolbarBottom != null) ViewUtils.setVisibility(toolbarBottom, visibility);
    }

    // region Funzioni di supporto

    private SynconeCampo creaCampo(String nome, String etichetta, int tipo, int lunghezza, Object oValore) {
        return ReportUtils.buildParameterField(nome, etichetta, tipo, lunghezza, oValore, this);
    }

    private SynconeCampo creaCampoSeparatore(String etichetta) {
        return ReportUtils.buildParameterFieldHeader(etichetta, this);
    }

    private SynconeCampo copiaCampo(@NonNull Syncone syncone, String tabella, String campo, String nomenuovo, String etichetta, int lunghezzanuovo, Object oValore) {
        // A type of -1 makes the copy keep the source column's type.
        return copiaCampo(syncone, tabella, campo, nomenuovo, -1, etichetta, lunghezzanuovo, oValore);
    }

    /**
     * Looks up the source column in so_fields. If a type-3 scheme for the table is visible to the
     * user's categories, the label and style of its matching entry replace the ones from
     * so_fields. The new field then takes that label, the parameters and the style, with the style
     * length forced to lunghezzanuovo and the pho key removed.
     */
    private SynconeCampo copiaCampo(@NonNull Syncone syncone, String tabella, String campo, String nomenuovo, int tiponuovo, String etichetta, int lunghezzanuovo, Object oValore) {
        SynconeCampo campoNew;
        ContentValues camposi = Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "tablename LIKE ? AND fieldname LIKE ?", new String[]{tabella, campo}));
        if (camposi != null) {
            // The user's categories bitmask is formatted in with Locale.US; categories 6, for
            // example, gives "(displayable & 6 != 0)".
            String schemeTableClause = "tablename = ? AND eli == 0 AND schemetype = ? AND (displayable & %d != 0)";
            long currentUserFilterCategories = syncone.getUserInfo().getAsLong("categories");
            // Controlla se per questa tabella esiste uno schema
            ContentValues scheme = Syncone.getFirst(syncone.modelForTable("so_schemesmo",
                    null, null,
                    String.format(Locale.US, schemeTableClause, currentUserFilterCategories),
                    new String[]{tabella, String.valueOf(3)}));
            // Il parametro eventuale può essere recuperato dai parametri o dall'etichetta dal database campi
            if (scheme != null) {
                try {
                    JSONArray jsonSchemetable = new JSONArray(scheme.getAsString("schemetable"));
                    for (int j = 0; j < jsonSchemetable.length(); j++) {
                        try {
                            JSONObject jsonFieldInScheme = jsonSchemetable.getJSONObject(j);
                            // Only the first entry whose NC equals the column name is used;
                            // entries that fail to parse are skipped one by one, and a schemetable
                            // that fails to parse leaves the so_fields values in place.
                            if (jsonFieldInScheme.getString("NC").equals(campo)) {
                                camposi.put("fieldlabel", jsonFieldInScheme.optString("LAB"));
                                JSONObject jsonStile = jsonFieldInScheme.optJSONObject("STYLE");
                                if (jsonStile != null) {
                                    camposi.put("style", jsonStile.toString());
                                }
                                break;
                            }
                        } catch (JSONException ignored) {
                            // Nulla da fare
                        }
                    }
                } catch (JSONException ex) {
                    // Nulla da fare
                }
            }
            SynconeCampo campoTemp = new SynconeCampo(camposi, null, null, null);
            // A negative tiponuovo keeps the source column's type; any other value overrides it.
            campoNew = creaCampo(nomenuovo, campoTemp.getEtichetta(), tiponuovo < 0 ? campoTemp.getTipoCampo() : tiponuovo, lunghezzanuovo, oValore);
            // A non-blank label passed by the caller wins over the scheme or so_fields label.
            if (StringUtils.isNotBlank(etichetta)) campoNew.setEtichetta(etichetta);
            campoNew.setJsonParametri(campoTemp.getJsonParametri());
            campoNew.setJsonStile(campoTemp.getJsonStileOrEmpty());
            try {
                campoNew.getJsonStileOrEmpty().put("L", lunghezzanuovo);
                campoNew.getJsonStileOrEmpty().remove("pho");
            } catch (JSONException ignored) {
                // Nulla da fare
            }
            return campoNew;
        } else {
            // Campo di ripiego della lunghezza richiesta
            return creaCampo(nomenuovo, nomenuovo, 0, lunghezzanuovo, null);
        }
    }

    // endregion

    @OnClick(R.id.next)
    void next() {
        // Does nothing unless the host is a ReportActivity. Script reports pass only the gguid.
        // The others pass a map from every field name, composite variants included, to its current
        // value, which may be null.
        FragmentActivity activity = requireActivity();
        if (activity instanceof ReportActivity) {
            String reportGguid = report.getAsString("gguid");
            if (ReportUtils.isScript(report)) {
                ((ReportActivity) activity).startReportScript(reportGguid);
            } else {
                HashMap<String, Object> formFields = new HashMap<>();
                for (String key : fieldsByName.keySet()) {
                    formFields.put(key, fieldsByName.get(key).getObj());
                }
                ((ReportActivity) activity).startReportTable(reportGguid, formFields);
            }
        }
    }

    private void showErrorAndClose(Exception ex) {
        // Outside a ReportBaseActivity, including when the fragment is detached, the error is
        // rethrown as a RuntimeException.
        if (getActivity() != null && getActivity() instanceof ReportBaseActivity) {
            ((ReportBaseActivity) getActivity()).showErrorAndClose(ex);
        } else {
            throw new RuntimeException(ex);
        }
    }

    public static ScriptLibrary.ReportFilter getScriptFilterObject() {
        // Null until some instance has run loadReportScript.
        return scriptFilter;
    }

    public static ScriptLibrary.ReportTable getScriptTableObject() {
        return scriptTable;
    }

    @Override
    public void editorOpen(SynconeCampo campo) {
        // Richiesta di edit chiusura
        if (campo == null || campo.getTipoCampo() == SynconeCampo.TIPO_TESTADESCRITTIVA) {
            editor.close();
        }
        // Apre editor per questo campo
        else {
            editor.open(campo, this);
        }
    }

    @Override
    public void shouldOpenAsDocument(SynconeCampo campo) {
        // Non gestito
    }

    @Override
    public SynconeCampo editorGetPreviousCampo(SynconeCampo campoRis) {
        return editorFindPreviousOrNext(campoRis, false);
    }

    @Override
    public SynconeCampo editorGetNextCampo(SynconeCampo campoRis) {
        return editorFindPreviousOrNext(campoRis, true);
    }

    private SynconeCampo editorFindPreviousOrNext(SynconeCampo campoRis, boolean next) {
        SynconeCampo result = null;
        if (fieldsEditable.contains(campoRis)) {
            // Moves one step within fieldsEditable. The result is null for a field that is not in
            // the list or for a step past either end, such as next on the last field or previous
            // on the first.
            int index = fieldsEditable.indexOf(campoRis) + (next ? 1 : -1);
            if (index >= 0 && index < fieldsEditable.size()) {
                result = fieldsEditable.get(index);
            }
        }
        return result;
    }

    @Override
    public Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campoRis) {
        return fieldsByName;
    }

    @Override
    public Operazionale.DataSource editorGetDataSource() {
        return null;
    }

    @Override
    public Map<String, SynconeCampo> getFieldsByName() {
        return fieldsByName;
    }

    @Override
    public List<SynconeCampo> getFieldsEditable() {
        return fieldsEditable;
    }

    @Override
    public List<SynconeCampo> getFields() {
        return panel.rows;
    }

    @Override
    public ProgressOverlayUtil getProgressOverlay() {
        return null;
    }

    @Override
    public void didChangeObject(SynconeCampo campo, Object old) {
        // Every change is recorded, replays included, so the latest value survives recreation.
        // Only changes to a subtable field made outside a replay set the
        // editor_sottotabella_skip_abbinamenti flag and run finalizeUpdateCampoSottotabella over
        // all fields.
        editedValues.put(campo.getNomeCampo(), campo.getObj());
        if (!editedValuesRestoring && campo.getTipoCampo() == SynconeCampo.TIPO_SOTTOTABELLA) {
            // Il campo è una sottotabella modificata manualmente
            campo.getUserInfo().put("editor_sottotabella_skip_abbinamenti", true);
            FinalizeUpdateCampo.finalizeUpdateCampoSottotabella(campo, fieldsByName, getContext(), null);
        }
    }

    @Override
    public FragmentManager getOwnFragmentManager() {
        // Returns the child fragment manager, so fragments the editor adds belong to this
        // fragment.
        return getChildFragmentManager();
    }

    @Override
    public void hasBeenSelected(SynconeCampoView campoView) {
        // Riseleziono sempre l'editor per questo campo
        editorOpen(campoView.getCampo());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Conserva ultimo campo di editing
        editorOpenedFieldName = null;
        SynconeCampo campoInEdit = editor.getOpenedCampo();
        if (campoInEdit != null && panel.rows.contains(campoInEdit)) {
            editorOpenedFieldName = campoInEdit.getNomeCampo();
        }
        // Salva lo stato
        Icepick.saveInstanceState(this, outState);
    }

    @OnClick(R.id.back)
    void back() {
        requireActivity().onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls the view fields, so refreshPanel does nothing until the view is
        // recreated; the adapter is unloaded and dropped because the next refreshPanel builds a
        // new one.
        unbinder.unbind();
        if (panelAdapter != null) {
            panelAdapter.unload();
            panelAdapter = null;
        }
    }
}
