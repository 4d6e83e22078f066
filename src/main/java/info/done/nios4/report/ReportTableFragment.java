/*
 * Shows one stored report as a read-only grid, and for sum-value report types also as a line
 * chart. onAttach reads the report row from so_reports and parses its JSON body. loadData then
 * builds a grouped aggregate query from the body's column keys and the user's filter parameters,
 * and sets ok. onCreateView fills the grid and chart only when ok is true. fieldsByName,
 * fieldsVisible and data are filled once in loadData and shared by the grid, the chart and the CSV
 * export.
 */
package info.done.nios4.report;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.sellavo.utils.ToastQueue;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.grid.GridAdapter;
import info.done.nios4.editing.grid.GridAdapterWithSums;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.moduli.common.ModuloCSVExport;
import info.done.nios4.moduli.dashboard.WidgetUtils;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReportTableFragment extends Fragment implements SynconeCampo.Owner, GridAdapter.Owner {

    /**
     * Colour for each value series, picked as (ix - 1) % 5, so CVAL1 to CVAL5 each get a different
     * colour.
     */
    private static final int[] CHART_COLORS = {
            Color.parseColor("#4F81BD"),
            Color.parseColor("#C0504D"),
            Color.parseColor("#9BBB59"),
            Color.parseColor("#8064A2"),
            Color.parseColor("#4BACC6"),
    };

    @BindView(R.id.back)
    View toolbarBackButton;
    @BindView(R.id.close)
    View toolbarCloseButton;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.rows_header)
    LinearLayout rowsHeader;
    @BindView(R.id.rows_horizontal_scroll)
    CompatHorizontalScrollView rowsHorizontalScroll;
    @BindView(R.id.rows)
    RecyclerView rowsList;
    @BindView(R.id.chart_wrapper)
    FrameLayout chartWrapper;
    @BindView(R.id.chart)
    FrameLayout chartContainer;
    private Unbinder unbinder;

    /**
     * True only when every label in fieldsByName found a matching so_fields row; when false, no
     * grid or chart is built.
     */
    private boolean ok = false;
    private ContentValues report;
    private int reportType;
    private JSONObject reportBody;
    /**
     * loadData calls containsKey and get on this map without a null check, so newInstance must be
     * given a non-null map.
     */
    private HashMap<String, Object> userParameters = null;
    /**
     * One entry per grouped result row, keyed by the column aliases built in loadData, such as
     * gguid, the date field, table_field or SUM__field.
     */
    private List<ContentValues> data = new ArrayList<>();
    //
    // Dati di comodo.
    //
    private Map<String, ContentValues> fieldsByName = new HashMap<>();
    /**
     * Column order for the grid and the CSV export: the date field first, then the CTEXT, CVAL and
     * CNUM columns in key order. fieldsByName is a HashMap and keeps no order.
     */
    final List<String> fieldsVisible = new ArrayList<>();
    /**
     * Labels whose grid column gets a total: every CVAL column, plus each CNUM column whose
     * function is SUM.
     */
    private Set<String> fieldsWithSums = new HashSet<>();
    /**
     * Date column of the main table. It is the first grid column, a GROUP BY key, the sort key and
     * the source of the chart's x values.
     */
    private String campoData;

    public static ReportTableFragment newInstance(String reportGuid, HashMap<String, Object> userParameters) {
        ReportTableFragment fragment = new ReportTableFragment();
        Bundle arguments = new Bundle();
        arguments.putString("gguid", reportGuid);
        arguments.putSerializable("parameters", userParameters);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // opened records whether this call opened the database. The close at the end runs only in
        // that case, so a database that was already open stays open.
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(requireContext());
        boolean opened = syncone.openDatabase();

        report = syncone.modelForTable("so_reports", getArguments().getString("gguid"));
        userParameters = (HashMap<String, Object>) getArguments().getSerializable("parameters");
        try {
            reportType = report.getAsInteger("reporttype");
            reportBody = new JSONObject(report.getAsString("reportbody"));
            // CDATE is read with getString, so a body without it throws JSONException and goes to
            // the error path below.
            campoData = Operazionale.nomeCampoInChiaveEspressione(reportBody.getString("CDATE").trim());
            loadData(syncone);
            // loadData returns early when a field is missing, so the same null test also turns a
            // failed lookup into ok = false.
            ok = !fieldsByName.containsValue(null);
        } catch (JSONException e) {
            Timber.e(e);
            // Inside ReportBaseActivity the error is shown and the screen closes. In any other
            // host the exception is rethrown unchecked.
            if (getActivity() != null && getActivity() instanceof ReportBaseActivity) {
                ((ReportBaseActivity) getActivity()).showErrorAndClose(e);
            } else {
                throw new RuntimeException(e);
            }
        }

        if (opened)
            syncone.closeDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_table, container, false);

        unbinder = ButterKnife.bind(this, view);

        title.setText(getTitle());

        // When the report failed to load, only the title is shown and the grid and chart stay
        // empty.
        if (ok) {
            fillTable();
            fillChart();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        String reportName = report.getAsString("reportname");

        App app = (App) requireActivity().getApplication();
        app.analyticsSendScreen("Report: " + StringUtils.defaultIfBlank(reportName, "?"));

        // Inside ReportTableActivity the close button is shown, and anywhere else the back button.
        // INVISIBLE keeps the hidden button's space in the toolbar.
        boolean showBackButton = !(requireActivity() instanceof ReportTableActivity);

        toolbarBackButton.setVisibility(showBackButton ? View.VISIBLE : View.INVISIBLE);
        toolbarCloseButton.setVisibility(showBackButton ? View.INVISIBLE : View.VISIBLE);
    }

    private String getTitle() {
        String reportName = report.getAsString("reportname");
        return StringUtils.defaultIfBlank(reportName, getString(R.string.REPORTS));
    }

    /**
     * Builds the SELECT columns, GROUP BY set, WHERE text and bound arguments from the report body
     * and userParameters. It also fills fieldsByName, fieldsVisible and fieldsWithSums, then runs
     * the query into data.
     */
    private void loadData(Syncone syncone) throws  JSONException {
        // Both sub-table report types select from the sub-table joined to the main table. Text,
        // CNUM and search columns are then read from the sub-table.
        boolean joinSubTable = reportType == ReportUtils.REPORT_TYPE_VALORI_SOTTO_TABELLA_STAB || reportType == ReportUtils.REPORT_TYPE_VALORI_SOTTO_TABELLA;
        String tableName = Operazionale.nomeCampoInChiaveEspressione(reportBody.getString("TAB").trim());
        // optString gives an empty string for a missing key, so every optional key below is
        // skipped by its isNotBlank check.
        String subTableName = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("STAB").trim());
        String subTableUserParentIdFieldName = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CSUBT").trim());
        String searchFieldName = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CSEARCH").trim());
        String chkFieldName = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CCHECK").trim());
        String sqlFilterSql = reportBody.optString("FSQL");

        List<String> columns = new ArrayList<>();
        Set<String> groupBy = new HashSet<>();
        List<String> args = new ArrayList<>();
        // Every later condition is appended with AND onto this base filter on the main table.
        String sql = tableName + ".eli = 0";

        // With a join, the sub-table row's gguid becomes the row key used by fillTable. The
        // parent's gguid is kept as gguidp.
        if (joinSubTable) {
            columns.add(tableName + ".gguid AS gguidp");
            columns.add(subTableName + ".gguid AS gguid");
        } else {
            columns.add(tableName + ".gguid AS gguid");
        }
        columns.add(tableName + ".`" + campoData + "`");
        groupBy.add(tableName + ".`" + campoData + "`");
        fieldsByName.put(campoData, Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "tablename LIKE ? AND fieldname LIKE ?", new String[] {tableName, campoData})));

        fieldsVisible.add(campoData);

        // The date range applies only when _date_filter_check is nonzero. The first two values
        // from getPeriodoTIDs bind the BETWEEN placeholders.
        if (userParameters.containsKey("_date_filter_check") && SynconeCampo.objToLong(userParameters.get("_date_filter_check")) != 0) {
            long dateStartTid = SynconeCampo.objToLong(userParameters.get("_date_filter_from"));
            long dateEndTid = SynconeCampo.objToLong(userParameters.get("_date_filter_to"));
            long[] tids = WidgetUtils.getPeriodoTIDs(new long[] {dateStartTid, dateEndTid});

            sql += " AND (" + tableName + ".`" + campoData + "` BETWEEN ? AND ?) ";
            args.add(String.valueOf(tids[0]));
            args.add(String.valueOf(tids[1]));
        }

        // CTEXT1 to CTEXT5 add plain grouped columns. For example, table orders and field city
        // give orders.`city` AS `orders_city`, grouped by orders.`city`.
        for (int i = 1; i <= 5; i++) {
            String fieldName = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CTEXT" + i).trim());

            if (StringUtils.isNotBlank(fieldName)) {
                String tempTableName = joinSubTable ? subTableName : tableName;
                String fieldLabel = tempTableName + "_" + fieldName;
                columns.add(tempTableName + ".`" + fieldName + "` AS `" + fieldLabel + "`");
                groupBy.add(tempTableName + ".`" + fieldName + "`");
                fieldsByName.put(fieldLabel, Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "tablename LIKE ? AND fieldname LIKE ?", new String[] {tempTableName, fieldName})));

                fieldsVisible.add(fieldLabel);
            }
        }

        fieldsWithSums.clear();

        // CVAL1 to CVAL5 add SUM columns aliased SUM__field. These are not prefixed with a table
        // name, and their metadata is always looked up on the main table.
        for (int ix = 1; ix <= 5; ix++) {
            String fieldName = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CVAL" + ix).trim());

            if (StringUtils.isNotBlank(fieldName)) {
                String fieldLabel = "SUM__" + fieldName;
                columns.add("SUM(`" + fieldName + "`) AS `" + fieldLabel + "`");
                fieldsByName.put(fieldLabel, Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "tablename LIKE ? AND fieldname LIKE ?", new String[] {tableName, fieldName})));
                fieldsVisible.add(fieldLabel);
                fieldsWithSums.add(fieldLabel);
            }
        }

        // A CNUM column is added only when its matching CGROUP function is also set. For example,
        // CGROUP1 = AVG and CNUM1 = qty on orders give AVG(orders.`qty`) AS `AVG__orders_qty`.
        for (int order = 1; order <= 5; order++) {
            String fieldName = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CNUM" + order).trim());
            String mathFunctionCode = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CGROUP" + order).trim());

            if (StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(mathFunctionCode)) {
                String tempTableName = joinSubTable ? subTableName : tableName;
                String fieldLabel = mathFunctionCode + "__" + tempTableName + "_" + fieldName;
                columns.add(mathFunctionCode + "(" + tempTableName + ".`" + fieldName + "`) AS `" + fieldLabel + "`");
                fieldsByName.put(fieldLabel, Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "tablename LIKE ? AND fieldname LIKE ?", new String[] {tempTableName, fieldName})));
                fieldsVisible.add(fieldLabel);

                // Only SUM results get a column total, compared without regard to case. AVG, MIN,
                // MAX and COUNT columns get none.
                if (mathFunctionCode.equalsIgnoreCase("SUM")) {
                    fieldsWithSums.add(fieldLabel);
                }
            }
        }
        //
        // Prima di andare avanti controlla i nomi dei campi da mostrare in griglia.
        // Se non ne esiste uno errore e interruzione della query.
        //
        for (String fieldName : fieldsByName.keySet()) {
            // An unmatched column is logged with the report and database labels, a toast is queued
            // and the activity finishes. The query never runs and data stays empty.
            if (fieldsByName.get(fieldName) == null) {
                Database database = syncone.getDatabase();
                String seed = StringUtils.defaultIfBlank(database.cloudSeed, syncone.getSynconeSettings().optString("SEED", ""));
                String error = String.format("Report field not found in DB: %s / %s / %s / %s / %s", fieldName, getTitle(), database.label, database.name, StringUtils.defaultIfBlank(seed, "(no seed)"));
                Crashlytics.logException(new Exception(error));
                ToastQueue.enqueue(requireContext(), R.string.unknown_error, Toast.LENGTH_LONG);
                requireActivity().finish();
                return;
            }
        }

        // When CSUBT names a field and the parameters hold a value under gguid_<field>, rows are
        // limited to that parent id. The column is also added to GROUP BY.
        if (StringUtils.isNotBlank(subTableUserParentIdFieldName)) {
            String subTableUserParentId = ObjectUtils.toString(userParameters.get("gguid_" + subTableUserParentIdFieldName));

            if (StringUtils.isNotEmpty(subTableUserParentId)) {
                groupBy.add("`gguid_" + subTableUserParentIdFieldName + "`");
                sql += " AND (`gguid_" + subTableUserParentIdFieldName + "` = ?) ";
                args.add(subTableUserParentId);
            }
        }

        // Whenever CCHECK is set, the filter always applies: a nonzero user value keeps rows where
        // the field != 0, and otherwise rows where it = 0.
        if (StringUtils.isNotBlank(chkFieldName)) {
            long chk = SynconeCampo.objToLong(userParameters.get(chkFieldName));

            groupBy.add("`" + chkFieldName + "`");
            sql += " AND (`" + chkFieldName + "` " + (chk != 0 ? "!=" : "=") + " 0) ";
        }

        // The search text is bound as a contains pattern, so "ab" becomes "%ab%". An empty value
        // adds no filter.
        if (StringUtils.isNotBlank(searchFieldName)) {
            String search = ObjectUtils.toString(userParameters.get(searchFieldName));

            if (StringUtils.isNotEmpty(search)) {
                String tempTableName = joinSubTable ? subTableName : tableName;
                groupBy.add(tempTableName + ".`" + searchFieldName + "`");
                sql += " AND (" + tempTableName + ".`" + searchFieldName + "` LIKE ?) ";
                args.add("%" + search + "%");
            }
        }

        // FSQL is appended as raw SQL text inside its own parentheses.
        if (StringUtils.isNotBlank(sqlFilterSql)) {
            sql += " AND (" + sqlFilterSql + ") ";
        }

        String[] select = columns.toArray(new String[columns.size()]);
        String[] selectArgs = args.toArray(new String[args.size()]);
        String[] groupBYColumns = groupBy.toArray(new String[groupBy.size()]);

        // The join query keeps only sub-table rows with eli = 0 and wraps all main-table
        // conditions in parentheses. It sorts by the main table's date and then its ind column.
        if (joinSubTable) {
            String sql2 = "SELECT " + StringUtils.join(select, ", ") + " FROM " + subTableName + " INNER JOIN " + tableName + " ON " + subTableName + ".gguidp = " + tableName + ".gguid WHERE " + subTableName + ".eli = 0 AND (" + sql + ") ";
            String sql3 = "GROUP BY " + StringUtils.join(groupBYColumns, ", ") + " ORDER BY " + tableName + ".`" + campoData + "` ASC, " + tableName + ".`ind` ASC ";
            data = syncone.modelForQuery(sql2 + sql3, selectArgs);
        } else {
            // The single-table path passes one sort key, the date column, to modelForTable
            // together with the WHERE text, arguments and GROUP BY columns.
            ListOrderedMap<String, Boolean> sortBy = new ListOrderedMap<>();
            sortBy.put(tableName + ".`" + campoData + "`", true);
            data = syncone.modelForTable(tableName, select, sortBy, sql, selectArgs, groupBYColumns);
        }
    }

    /**
     * Builds one column definition per queried column and one record per result row, then binds
     * them to a GridAdapterWithSums with no row checkboxes.
     */
    private void fillTable() {
        Map<String, SynconeCampo> columnSums = new HashMap<>();
        List<ContentValues> fields = new ArrayList<>();

        for (String fieldName : fieldsByName.keySet()) {
            // The so_fields row is copied and its fieldname is replaced by the query alias, so
            // buildRecord reads the right result column. Width is fixed at 200 and the labels get
            // the function prefix.
            ContentValues fd = new ContentValues(fieldsByName.get(fieldName));
            fd.put("fieldname", fieldName);
            fd.put("columnwidth", 200);
            fd.put("fieldlabel", getAggrLabelPrefix(fieldName) + StringUtils.defaultIfBlank(fd.getAsString("fieldlabel"), ""));
            fd.put("fieldlabel2", getAggrLabelPrefix(fieldName) + StringUtils.defaultIfBlank(fd.getAsString("fieldlabel2"), ""));

            fields.add(fd);

            // An empty SynconeCampo for each summed column is handed to the adapter through
            // columnSums.
            if (fieldsWithSums.contains(fieldName)) {
                SynconeCampo fieldSum = new SynconeCampo(fd, null, null, null);
                columnSums.put(fieldName, fieldSum);
            }
        }

        List<Map<String, SynconeCampo>> rows = new ArrayList<>();

        for (ContentValues rowModel : data) {
            // Each record is keyed by the row's gguid, which in a join is the sub-table row.
            Map<String, SynconeCampo> row = SynconeUtils.buildRecord(rowModel.getAsString("gguid"), fields, rowModel, this);
            rows.add(row);
        }

        Context context = requireContext();
        GridViewManager.HeaderCellsInfo headerCellsInfo = GridViewManager.createHeaderCells(context, LayoutInflater.from(context), rowsHeader, fields, fieldsVisible);

        // Elimina intestazione checkbox: le righe non sono selezionabili.
        headerCellsInfo.headerViewForCheckbox.setVisibility(View.GONE);

        GridAdapter adapter = new GridAdapterWithSums(context, headerCellsInfo.colsWidthFactor, this, rows, fieldsVisible, columnSums);
        // The callbacks below report nothing as selected, so checkboxes are off here as well as in
        // the header.
        adapter.setShowSelectCheckboxes(false);
        rowsList.setAdapter(adapter);

        rowsList.setLayoutManager(new LinearLayoutManager(context));
        // Without an animator, rows are not animated when the adapter binds them.
        rowsList.setItemAnimator(null);

        // Riporta lo scroll orizzontale all'inizio.
        rowsHorizontalScroll.post(new Runnable() {
            @Override
            public void run() {
                rowsHorizontalScroll.scrollTo(0, 0);
            }
        });
    }

    /**
     * Only the two sum-value report types get a chart. Every other type hides the chart wrapper.
     */
    private void fillChart() {
        if (reportType == ReportUtils.REPORT_TYPE_SOMMA_VALORI || reportType == ReportUtils.REPORT_TYPE_SOMMA_VALORI_STAB) {

            Context context = requireContext();
            int padding = context.getResources().getDimensionPixelSize(R.dimen.dashboard_widgets_padding);
            LineChart chart = new LineChart(context);
            chart.setRenderer(new ChartRenderer(chart));
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.getDescription().setEnabled(false);
            chart.setNoDataText(context.getString(R.string.DASHBOARD_NO_DATA));

            chart.setHighlightPerTapEnabled(false);
            chart.setHighlightPerDragEnabled(false);

            chart.getLegend().setEnabled(true);
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            // Tablets show up to 16 x-axis labels and phones up to 8. Granularity 1 stops labels
            // from falling between whole x values.
            chart.getXAxis().setLabelCount(getResources().getBoolean(R.bool.is_tablet) ? 16 : 8);
            chart.getXAxis().setGranularity(1);
            chart.getXAxis().setValueFormatter(new WidgetUtils.ChartDayTidFormatter());
            chart.getXAxis().setDrawAxisLine(false);
            chart.getAxisLeft().setDrawZeroLine(true);
            chart.getAxisLeft().setDrawAxisLine(false);
            chart.getAxisLeft().setDrawGridLines(false);
            chart.getAxisLeft().setDrawLabels(false);
            chart.getAxisRight().setEnabled(false);

            List<ILineDataSet> dataSets = new ArrayList<>();

            // Repeats the CVAL loop from loadData so that each series matches its SUM__ column and
            // its colour index.
            for (int ix = 1; ix <= 5; ix++) {
                String fieldName = Operazionale.nomeCampoInChiaveEspressione(reportBody.optString("CVAL" + ix).trim());

                if (StringUtils.isNotBlank(fieldName)) {
                    int color = CHART_COLORS[(ix - 1) % CHART_COLORS.length];
                    String fieldLabel = "SUM__" + fieldName;
                    ContentValues f = fieldsByName.get(fieldLabel);
                    // The series label falls back to the field name when fieldlabel is blank.
                    String label = f != null ? StringUtils.defaultIfBlank(f.getAsString("fieldlabel"), f.getAsString("fieldname")) : null;
                    LineDataSet dataSet = new LineDataSet(null, label);
                    dataSet.setValueFormatter(new ValueFormatter());
                    Map<Long, Float> valueByDayTid = new HashMap<>();

                    // Rows whose sum or date is null are skipped. Rows that reduce to the same tid
                    // bucket are added together.
                    for (ContentValues rowData : data) {
                        Float num = rowData.getAsFloat("SUM__" + fieldName);
                        Long tid = rowData.getAsLong(campoData);

                        if (num == null || tid == null) {
                            continue;
                        }

                        // Integer division drops the last six digits, so 20000005123456 becomes
                        // 20000005.
                        tid = tid / 1000000;

                        if (!valueByDayTid.containsKey(tid)) {
                            valueByDayTid.put(tid, num);
                        } else {
                            float sum = valueByDayTid.get(tid) + num;
                            valueByDayTid.put(tid, sum);
                        }
                    }

                    // A series with no usable rows is left out, so it has no legend entry.
                    if (!valueByDayTid.isEmpty()) {
                        List<Entry> entries = new ArrayList<>();

                        for (long tid : valueByDayTid.keySet()) {
                            // The x value is the bucket minus 20000000, so bucket 20000005 plots
                            // at x = 5.
                            entries.add(new Entry(tid - 20000000, valueByDayTid.get(tid)));
                        }

                        // HashMap keys come in no fixed order, and the line chart needs entries
                        // sorted by x before it draws them.
                        Collections.sort(entries, new EntryXComparator());

                        for (Entry numFloat : entries) {
                            dataSet.addEntry(numFloat);
                        }

                        dataSet.setColor(color);
                        dataSet.setCircleColor(color);
                        dataSet.setDrawCircleHole(false);

                        dataSets.add(dataSet);
                    }
                }
            }

            // With no series, the chart shows its no-data text.
            if (!dataSets.isEmpty()) {
                chart.setData(new LineData(dataSets));
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(padding, padding, padding, padding);
            chartContainer.addView(chart, layoutParams);

            ViewUtils.setVisibility(chartWrapper, true);
        } else {
            ViewUtils.setVisibility(chartWrapper, false);
        }
    }

    /**
     * The owner callbacks below do nothing: this grid is read-only and no row can be selected.
     */
    @Override
    public boolean rowIsSelected(int row) {
        return false;
    }

    @Override
    public void rowToggleSelection(int row) {
        //
    }

    @Override
    public void didChangeObject(SynconeCampo syncField, Object oldValue) {
        //
    }

    @Override
    public void shouldOpenAsDocument(SynconeCampo syncField) {
        //
    }

    @Override
    public void rowCampoHasBeenSelected(SynconeCampo syncField) {
        //
    }

    /**
     * Takes the text before the first "__" as the function code, compared in upper case.
     * SUM__amount gives the SUM label plus a space. A name without "__" is matched whole, so
     * orders_city gives "".
     */
    private String getAggrLabelPrefix(String fieldName) {
        String mathFunctionCode = fieldName.contains("__") ? fieldName.toUpperCase().replaceFirst("^([A-Z]+)__.*$", "$1") : fieldName.toUpperCase();

        switch (mathFunctionCode) {
            case "SUM":
                return getString(R.string.REPORTS_AGGR_LABELSUM) + " ";
            case "AVG":
                return getString(R.string.REPORTS_AGGR_LABELAVG) + " ";
            case "MIN":
                return getString(R.string.REPORTS_AGGR_LABELMIN) + " ";
            case "MAX":
                return getString(R.string.REPORTS_AGGR_LABELMAX) + " ";
            case "COUNT":
                return getString(R.string.REPORTS_AGGR_COUNT) + " ";
            default:
                return "";
        }
    }

    /**
     * Offers a CSV export of the loaded rows. If the export still has to be purchased, the
     * purchase screen opens instead.
     */
    @SuppressWarnings("WeakerAccess")
    @OnClick(R.id.actions)
    void showActions(View anchor) {
        NiosMenu popupMenu = NiosMenu.create();
        Activity activity = requireActivity();

        popupMenu.addItem(new NiosMenuItem().label(getString(R.string.EXPORT_CSV_EXCEL)).icon(R.drawable.export).click(new NiosMenuItem.OnClickListener() {
            @Override
            public void onClick(int position, Object processorTag) {
                if (ModuloCSVExport.isExportPurchasable(activity)) {
                    PurchaseUtils.startPurchaseUnlockActivity(activity);
                } else {
                    // With no current database the click does nothing.
                    if (DatabaseManager.getCurrentSyncone(activity) == null) {
                        return;
                    }

                    List<ContentValues> fds = new ArrayList<>();

                    // Columns are exported in grid order, with fieldname replaced by the query
                    // alias so each value is read from the matching key in data.
                    for (String fieldName : fieldsVisible) {
                        ContentValues fd = new ContentValues(fieldsByName.get(fieldName));
                        fd.put("fieldname", fieldName);
                        fds.add(fd);
                    }

                    ModuloCSVExport.export(requireActivity(), data, fds, getTitle(), true);
                }
            }
        }));


        // Shows the menu as a popup anchored to the actions button.
        popupMenu.showAsPopup(requireContext(), anchor, 250, true);
    }

    @SuppressWarnings("WeakerAccess")
    @OnClick(R.id.back)
    void back() {
        requireActivity().onBackPressed();
    }

    @SuppressWarnings("WeakerAccess")
    @OnClick(R.id.close)
    void close() {
        requireActivity().onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views bound in onCreateView.
        unbinder.unbind();
    }

    /**
     * Formats point values with exactly two decimals in the default locale, so 3.5 becomes 3.50.
     */
    private static class ValueFormatter implements IValueFormatter {

        private final NumberFormat f = NumberFormat.getNumberInstance();

        public ValueFormatter() {
            f.setMaximumFractionDigits(2);
            f.setMinimumFractionDigits(2);
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return f.format(value);
        }
    }

    /**
     * Draws every point value in bold black text of the dashboard size, with a white shadow. The
     * series colour passed to drawValue is ignored.
     */
    private static class ChartRenderer extends LineChartRenderer {

        private final Paint paintValues;

        public ChartRenderer(LineChart chart) {
            super(chart, chart.getAnimator(), chart.getViewPortHandler());
            float textSize = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_line_text_size);
            float textShadow = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_line_text_shadow_radius);
            // Starts from a copy of the base renderer's value paint and changes only colour, size,
            // typeface and shadow.
            paintValues = new Paint(getPaintValues());
            paintValues.setColor(Color.BLACK);
            paintValues.setTextSize(textSize);
            paintValues.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            paintValues.setShadowLayer(textShadow, 0, 0, Color.WHITE);
        }

        @Override
        public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
            c.drawText(formatter.getFormattedValue(value, entry, dataSetIndex, mViewPortHandler), x, y, paintValues);
        }
    }
}
