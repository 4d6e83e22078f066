/*
 * Runs a report's script and shows the table it fills as a scrollable grid with column sums. On
 * attach it loads the report record by the gguid argument and decrypts the definition's BODY. It
 * builds a script from the REP2 code and exposes the shared filter and table objects from
 * ReportParametersFragment to it as globals. The view and the script can finish in either order:
 * the completion listener sets ok and redraws only if a view exists, and onCreateView redraws only
 * once ok is set, so whichever comes last draws the grid.
 */
package info.done.nios4.report;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.grid.GridAdapter;
import info.done.nios4.editing.grid.GridAdapterWithSums;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.moduli.common.ModuloCSVExport;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReportScriptTableFragment extends Fragment implements SynconeCampo.Owner, GridAdapter.Owner, ScriptLibrary.Program.Implementation {
    private Unbinder unbinder;

    @BindView(R.id.back) View toolbarBackButton;
    @BindView(R.id.close) View toolbarCloseButton;

    @BindView(R.id.title) TextView title;

    @BindView(R.id.rows_horizontal_scroll) CompatHorizontalScrollView rowsHorizontalScroll;
    @BindView(R.id.rows_header) LinearLayout rowsHeader;
    @BindView(R.id.rows) RecyclerView rowsList;

    private ContentValues report;
    /**
     * Set true only when the script completes; refreshTable draws nothing before that, so a failed
     * or still running script leaves the grid empty.
     */
    private boolean ok = false;

    /**
     * The gguid is kept in the arguments so onAttach can find the report again after the fragment
     * is recreated.
     */
    public static ReportScriptTableFragment newInstance(String gguid) {
        ReportScriptTableFragment f = new ReportScriptTableFragment();
        Bundle args = new Bundle();
        args.putString("gguid", gguid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Syncone so = DatabaseManager.getCurrentSynconeNN(requireContext());
        // Loads the so_reports record whose gguid came from newInstance; its reportname and
        // reportbody are read below and reused for the title and analytics.
        report = so.modelForTable("so_reports", getArguments().getString("gguid"));

        try {
            // reportbody holds JSON whose BODY string is passed through Syncone.decrypt and parsed
            // again; REP2 in that inner object is the script source, and optString yields an empty
            // string when it is absent.
            JSONObject root = new JSONObject(report.getAsString("reportbody"));
            String decrypted = Syncone.decrypt(root.getString("BODY"));
            JSONObject definition = new JSONObject(decrypted);

            String reportCode = definition.optString("REP2");

            Script script;
            script = ScriptUtils.buildScript(this, so, SynconeUtils.randomGguid(), report.getAsString("reportname"), reportCode, null);

            // Filter and table are the same shared objects the parameters screen holds; both are
            // pointed at this script and exposed to it as filtertable and reporttable, so the rows
            // the script writes are later read by refreshTable and the export action.
            ScriptLibrary.ReportFilter reportFilter = ReportParametersFragment.getScriptFilterObject();
            ScriptLibrary.ReportTable reportTable = ReportParametersFragment.getScriptTableObject();
            reportFilter.setScript(script);
            reportTable.setScript(script);

            script.setGlobal("filtertable", reportFilter);
            script.setGlobal("reporttable", reportTable);

            script.addListener(new Script.SimpleListener() {
                @Override
                public void onScriptError(Script script, String instance, String error) {
                    showErrorAndClose(new Exception("Script " + instance + ": " + error));
                }

                @Override
                public void onScriptCompleted(Script script) {
                    ok = true;
                    if (getView() != null) refreshTable();
                }
            });
            // Started last, after the globals and the listener are in place, so the script can see
            // both tables and its completion is not missed.
            script.start();

        } catch (JSONException e) {
            Timber.e(e);
            showErrorAndClose(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report_script_table, container, false);
        unbinder = ButterKnife.bind(this, v);

        // refreshTable here covers a script that already finished before the view existed;
        // otherwise it returns at once.
        title.setText(getTitle());

        refreshTable();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        final String reportName = report.getAsString("reportname");
        ((App)requireActivity().getApplication()).analyticsSendScreen("Report: " + StringUtils.defaultIfBlank(reportName, "?"));

        // Hosted by ReportTableActivity the fragment shows close, anywhere else it shows back;
        // INVISIBLE rather than GONE keeps the toolbar's spacing.
        boolean isActivity = requireActivity() instanceof ReportTableActivity;
        toolbarBackButton.setVisibility(isActivity ? View.INVISIBLE : View.VISIBLE);
        toolbarCloseButton.setVisibility(isActivity ? View.VISIBLE : View.INVISIBLE);
    }

    private String getTitle() {
        return StringUtils.defaultIfBlank(report.getAsString("reportname"), getString(R.string.REPORTS));
    }

    private void refreshTable() {
        ScriptLibrary.ReportTable reportTable = ReportParametersFragment.getScriptTableObject();
        if (!ok || reportTable == null) return;
        Context context = requireContext();

        // Columns come from the fields the script declared; createHeaderCells builds the header
        // row from them and the visible names and returns the column width factors passed to the
        // adapter.
        SynconeCampo[] CAMPI = reportTable.fields.toArray(new SynconeCampo[0]);

        GridViewManager.HeaderCellsInfo headerCellsInfo = GridViewManager.createHeaderCells(context, LayoutInflater.from(context), rowsHeader, CAMPI, reportTable.fieldsVisible);
        // Rows can't be selected here, so the checkbox header column is hidden, matching
        // setShowSelectCheckboxes(false) below.
        headerCellsInfo.headerViewForCheckbox.setVisibility(View.GONE);

        Map<String, SynconeCampo> fieldsWithSums =  new HashMap<>();
        // Maps each summed field name to its field; a name missing from fieldsByName maps to null.
        for (String fname : reportTable.fieldsWithSums) {
            fieldsWithSums.put(fname, reportTable.fieldsByName.get(fname));
        }

        final GridAdapter adapter = new GridAdapterWithSums(context, headerCellsInfo.colsWidthFactor, this, reportTable.rows, reportTable.fieldsVisible, fieldsWithSums);
        adapter.setShowSelectCheckboxes(false);
        rowsList.setAdapter(adapter);
        rowsList.setLayoutManager(new LinearLayoutManager(context));

        rowsList.setItemAnimator(null);

        // Posted so the reset to the left edge runs after the new header and rows have been laid
        // out.
        rowsHorizontalScroll.post(new Runnable() {
            @Override
            public void run() {
                rowsHorizontalScroll.scrollTo(0, 0);
            }
        });
    }

    @OnClick(R.id.actions)
    void showActions(View button) {
        NiosMenu menu = NiosMenu.create();
        final Activity activity = requireActivity();

        menu.addItem(new NiosMenuItem().label(getString(R.string.EXPORT_CSV_EXCEL)).icon(R.drawable.export).click(new NiosMenuItem.OnClickListener() {
            @Override
            public void onClick(int position, Object data) {
                // When isExportPurchasable is true the user is sent to the unlock purchase screen
                // instead of exporting.
                if (ModuloCSVExport.isExportPurchasable(activity)) {
                    PurchaseUtils.startPurchaseUnlockActivity(activity);
                    return;
                }
                Syncone so = DatabaseManager.getCurrentSyncone(activity);
                ScriptLibrary.ReportTable reportTable = ReportParametersFragment.getScriptTableObject();
                // Does nothing if no database is open or no shared table object exists.
                if (so == null || reportTable == null) return;

                List<ContentValues> fieldsContentValues = new ArrayList<>();
                // Only visible fields are exported, in visible order, and each field's values get
                // its name added under fieldname.
                for (String fieldName : reportTable.fieldsVisible) {
                    SynconeCampo field = reportTable.fieldsByName.get(fieldName);
                    ContentValues cv = field.toContentValues();
                    cv.put("fieldname", fieldName);
                    fieldsContentValues.add(cv);
                }

                List<ContentValues> rowsContentValues = new ArrayList<>();
                // Each row becomes one ContentValues built from all its fields, not only the
                // visible ones.
                for (Map<String, SynconeCampo> row : reportTable.rows) {
                    rowsContentValues.add(SynconeUtils.recordToContentValues(row.values()));
                }

                ModuloCSVExport.export(requireActivity(), rowsContentValues, fieldsContentValues, getTitle(), true);
            }
        }));
        menu.showAsPopup(requireContext(), button, 250, true);
    }

    @OnClick(R.id.back)
    void back() {
        requireActivity().onBackPressed();
    }

    @OnClick(R.id.close)
    void close() {
        requireActivity().onBackPressed();
    }

    /**
     * Hands the error to ReportBaseActivity.showErrorAndClose; under any other host, or when
     * detached, it is rethrown as a RuntimeException.
     */
    private void showErrorAndClose(Exception e) {
        if (getActivity() != null && getActivity() instanceof ReportBaseActivity) {
            ((ReportBaseActivity)getActivity()).showErrorAndClose(e);
        } else {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views and click listeners; a second unbind would throw, so this must
        // run once per onCreateView.
        unbinder.unbind();
    }

    @Override public ProgressOverlayUtil getProgressOverlay() { return null; }
    @Override public FragmentManager getOwnFragmentManager() {
        return getChildFragmentManager();
    }
    @Override public void shouldOpenAsDocument(SynconeCampo campo) { }
    /**
     * The table is read-only: no row is ever reported as selected, and toggles, selections and
     * edits are ignored.
     */
    @Override public boolean rowIsSelected(int position) { return false; }
    @Override public void rowToggleSelection(int position) { }
    @Override public void rowCampoHasBeenSelected(SynconeCampo campo) { }
    @Override public void didChangeObject(SynconeCampo campo, Object object) { } // nop
}
