/*
 * Walks the report screens under Robolectric with a paused looper. ReportActivity lists the
 * reports, and tapping one opens a parameters fragment. Next either swaps in a table fragment or,
 * when hasDoubleContainer is true, starts a separate table activity. The tests then read back the
 * rendered texts. Reports come from the demo database or are written into so_reports through the
 * current syncone, including a script report whose encrypted REP1 and REP2 bodies are built in
 * addScriptReport. The texts helper flattens view trees into '|'-separated strings, and open
 * stores the flattened list in listed, so listed is only meaningful after open.
 */
package info.done.nios4.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUnlockActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** Reports: list -> parameters -> table and chart, CSV export, script reports (REP1 filter, REP2 table). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open to the flattened report list, so the DEMO test can check both group headers and
     * names.
     */
    private String listed;

    /** The DEMO report: grouped list, parameters of its body, grouped rows with a totals row; no chart for type 6. */
    @Test
    public void demoReportShowsOrdersByCustomer() {
        Fixtures.localDemoDatabase(app, "Reports");
        ReportActivity activity = open("Orders by customer");
        // The list flattens to the group header followed by the report name, each ending in '|'.
        assertEquals("Sales|Orders by customer|", listed);

        Fragment parameters = current(activity);
        String form = texts(parameters.requireView());
        // form is passed as the failure message, so a failing run shows every text the parameters
        // screen held.
        assertTrue(form, form.contains("Filter by date") && form.contains("Paid"));

        // Date filter on, with a period that excludes the only order: no rows.
        filterByDate(parameters, 20230101000000L, 20231231235959L);
        parameters.requireView().findViewById(R.id.next).performClick();
        Fixtures.waitFor(() -> current(activity) instanceof ReportTableFragment);
        // An empty string means the rows view holds no visible non-blank text.
        assertEquals("", rows(current(activity)));

        // Back returns to the parameters fragment, which is found again because the old reference
        // is no longer current.
        activity.onBackPressed();
        Fixtures.waitFor(() -> current(activity) instanceof ReportParametersFragment);
        // January 2024 contains the order shown as 1/15/2024.
        filterByDate(current(activity), 20240101000000L, 20240131235959L);
        current(activity).requireView().findViewById(R.id.next).performClick();
        Fixtures.waitFor(() -> current(activity) instanceof ReportTableFragment);
        View table = current(activity).requireView();
        assertEquals("Orders by customer", ((TextView) table.findViewById(R.id.title)).getText().toString());
        assertEquals("Date|Customer|Total Total|", texts(table.findViewById(R.id.rows_header)));
        // Date, customer and amount are followed by a second €250.00 from the totals row; with one
        // order the total equals its amount.
        assertEquals("1/15/2024|Rossi Srl|€250.00|€250.00|", rows(current(activity)));
        assertEquals(View.GONE, table.findViewById(R.id.chart_wrapper).getVisibility());
    }

    /** A sum report (type 3) draws its chart; CSV export asks for the unlock, then once bought writes the file. */
    @Test
    public void sumReportDrawsChartAndExportsCsv() throws Exception {
        Fixtures.localDemoDatabase(app, "Chart");
        ContentValues report = new ContentValues();
        report.put("gguid", "da000000-0000-4000-8000-000000000002");
        report.put("reportname", "Totals by day");
        report.put("reportgroup", "Sales");
        report.put("reporttype", 3);
        report.put("clienttype", 31);
        report.put("displayable", Integer.MAX_VALUE);
        // The body names the table and the date and value columns in square brackets; the chart
        // plots the value column per date.
        report.put("reportbody", "{\"TAB\":\"[ordini]\",\"CDATE\":\"[data]\",\"CVAL1\":\"[totale]\"}");
        // Writing straight into so_reports makes the report appear in the list when ReportActivity
        // opens.
        DatabaseManager.getCurrentSyncone(app).updateRecords("so_reports", Collections.singletonList(report));

        ReportActivity activity = open("Totals by day");
        current(activity).requireView().findViewById(R.id.next).performClick();
        Fixtures.waitFor(() -> current(activity) instanceof ReportTableFragment);
        View table = current(activity).requireView();
        assertEquals(View.VISIBLE, table.findViewById(R.id.chart_wrapper).getVisibility());
        // The chart is created at runtime and added as the first child of the chart FrameLayout.
        LineChart chart = (LineChart) ((FrameLayout) table.findViewById(R.id.chart)).getChildAt(0);
        assertEquals(1, chart.getData().getDataSets().size());
        // There is one data set, and its first entry is 250, the single order's total; the 0.001
        // delta allows for float rounding.
        assertEquals(250f, chart.getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0.001f);

        // Not bought: the unlock screen opens instead of the export.
        table.findViewById(R.id.actions).performClick();
        clickMenu(shadowOf(app).getLatestPopupWindow().getContentView(), "Export CSV (Excel)");
        // Without the purchase flag, the export only records an intent for PurchaseUnlockActivity
        // and writes no file.
        assertEquals(PurchaseUnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // setPurchased skips billing entirely; the storage permission is granted because the
        // export writes to the public Documents folder.
        PurchaseUnlock.setPurchased(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        table.findViewById(R.id.actions).performClick();
        clickMenu(shadowOf(app).getLatestPopupWindow().getContentView(), "Export CSV (Excel)");
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // documents.list() is null until the folder exists, so both checks are needed; the wait
        // ends once exactly one file is there.
        Fixtures.waitFor(() -> documents.list() != null && documents.list().length == 1);
        File[] csv = documents.listFiles();
        assertTrue(csv[0].getName().startsWith("Totals by day"));
        String text = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_8);
        // Every value is quoted and lines end in \n; the amount is written raw as 250, not
        // formatted as currency as in the table.
        assertEquals("\"Date\",\"Total\"\n\"1/15/2024\",\"250\"\n", text);
    }

    /** A script report: REP1 builds the parameters, REP2 reads them and fills the table. */
    @Test
    public void scriptReportFillsTableFromItsParameters() throws Exception {
        Fixtures.localDemoDatabase(app, "Script report");
        addScriptReport();
        ReportActivity activity = open("Customers credit");
        // The field only appears after REP1 has run, so this waits for its label instead of
        // draining once.
        Fixtures.waitFor(() -> texts(current(activity).requireView()).contains("Customer name"));
        // The tap opens the shared editor pane, whose value box receives the search text and whose
        // action_ok confirms it.
        field(current(activity).requireView().findViewById(R.id.panel_content_list), "Customer name").performClick();
        Fixtures.waitFor(() -> true);
        View editor = activity.findViewById(R.id.editor_content);
        ((EditText) editor.findViewById(R.id.value)).setText("Rossi");
        editor.findViewById(R.id.action_ok).performClick();
        Fixtures.waitFor(() -> true);
        current(activity).requireView().findViewById(R.id.next).performClick();
        // REP2 runs after Next, so the wait needs both the script table fragment and its first
        // rows.
        Fixtures.waitFor(() -> current(activity) instanceof ReportScriptTableFragment && !rows(current(activity)).isEmpty());
        View table = current(activity).requireView();
        assertEquals("Customer|Credit|", texts(table.findViewById(R.id.rows_header)));
        // The typed text matches a single customer, whose credit appears in the row and again in
        // the totals row.
        assertEquals("Rossi Srl|€1,500.00|€1,500.00|", rows(current(activity)));
    }

    /** On a large screen the list stays, parameters open beside it, and OK opens the table in its own screen. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void largeScreenOpensReportTablesInTheirOwnScreens() throws Exception {
        Fixtures.localDemoDatabase(app, "Tablet");
        addScriptReport();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fixtures.waitFor(() -> true);
        home.findViewById(R.id.reports_button).performClick();
        // The intent that reports_button records is reused below to open ReportActivity twice.
        Intent reports = shadowOf(app).getNextStartedActivity();

        ReportActivity activity = open(reports, "Orders by customer");
        // With two containers, the list stays in the main container while the parameters load in
        // container_parameters.
        assertTrue(current(activity) instanceof ReportListFragment);
        parameters(activity).requireView().findViewById(R.id.next).performClick();
        // On the large screen the table runs in ReportTableActivity, which startedTable builds
        // from the recorded intent.
        assertEquals("1/15/2024|Rossi Srl|€250.00|€250.00|", rows(startedTable(ReportTableActivity.class)));

        activity = open(reports, "Customers credit");
        parameters(activity).requireView().findViewById(R.id.next).performClick();
        // No name is typed here, and the table lists both customers in name order, followed by the
        // totals row.
        assertEquals("Mario Bianchi|€0.00|Rossi Srl|€1,500.00|€1,500.00|", rows(startedTable(ReportScriptTableActivity.class)));
    }

    /** The table of the screen just started, which must be of that type, once its rows are in. */
    private Fragment startedTable(Class<? extends FragmentActivity> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The table fragment is whatever the started activity places in R.id.container.
        Fragment table = Robolectric.buildActivity(type, intent).setup().get().getSupportFragmentManager().findFragmentById(R.id.container);
        // rows stays empty until the report's data has loaded, so this waits for the first text.
        Fixtures.waitFor(() -> !rows(table).isEmpty());
        return table;
    }

    /** The script report "Customers credit": REP1 asks for a customer name, REP2 lists matching customers with their credit. */
    private void addScriptReport() throws Exception {
        // REP1 adds a Search category and a text row keyed name, whose value REP2 reads back with
        // filtertable.getvalue.
        String rep1 = "filtertable.addcategoryrow(\"Search\")\nfiltertable.addtextrow(\"name\", \"Customer name\")\n";
        // REP2 declares a text column and a currency column, queries clienti rows with eli = 0
        // whose nome contains the typed value, and adds one table row per result.
        String rep2 = "reporttable.addtextcolumn(\"nome\", \"Customer\", 150, 1)\n"
                + "reporttable.addcurrencycolumn(\"fido\", \"Credit\", 100, 1, 2, 1)\n"
                + "local t = database.getsql(\"SELECT nome, fido FROM clienti WHERE eli = 0 AND nome LIKE '%\" .. filtertable.getvalue(\"name\") .. \"%' ORDER BY nome\")\n"
                + "for _, r in ipairs(t.getrows()) do\n"
                + "  local row = reporttable.adddatarow()\n"
                + "  row.setvalue(\"nome\", r.getvalue(\"nome\"))\n"
                + "  row.setvalue(\"fido\", r.getvalue(\"fido\"))\n"
                + "end\n";
        ContentValues report = new ContentValues();
        report.put("gguid", "da000000-0000-4000-8000-000000000003");
        report.put("reportname", "Customers credit");
        report.put("reporttype", ReportUtils.REPORT_TYPE_SCRIPT);
        report.put("clienttype", 31);
        report.put("displayable", Integer.MAX_VALUE);
        // REP1 and REP2 are joined in one JSON text, which is encrypted and then stored under BODY
        // in the report body.
        report.put("reportbody", new JSONObject().put("BODY", encrypt(new JSONObject().put("REP1", rep1).put("REP2", rep2).toString())).toString());
        DatabaseManager.getCurrentSyncone(app).updateRecords("so_reports", Collections.singletonList(report));
    }

    // ---- helpers (also used by the script and print tests)

    private ReportActivity open(String reportName) {
        // A null intent builds ReportActivity without extras, which on a small screen shows the
        // list in the single container.
        return open(null, reportName);
    }

    private ReportActivity open(Intent intent, String reportName) {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        Fixtures.waitFor(() -> true);
        ListView list = activity.findViewById(R.id.list);
        listed = texts(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row matches only when its whole flattened text is the name plus '|', so a name
            // that is merely a prefix does not match.
            if (texts(list.getAdapter().getView(i, null, list)).equals(reportName + "|")) {
                shadowOf(list).performItemClick(i);
                // parameters() looks in the right pane for the layout, so this wait works on small
                // and large screens alike.
                Fixtures.waitFor(() -> parameters(activity) instanceof ReportParametersFragment);
                return activity;
            }
        }
        throw new AssertionError("no report " + reportName + " in " + texts(list));
    }

    private static void filterByDate(Fragment parameters, long from, long to) {
        ReportParametersFragment p = (ReportParametersFragment) parameters;
        // setObj(1L) turns the date-filter check on; from and to are yyyyMMddHHmmss longs.
        p.getFieldsByName().get(ReportParametersFragment.FIELD_DATE_FILTER_CHECK).setObj(1L);
        p.getFieldsByName().get(ReportParametersFragment.FIELD_DATE_FILTER_FROM).setObj(from);
        p.getFieldsByName().get(ReportParametersFragment.FIELD_DATE_FILTER_TO).setObj(to);
    }

    /** The field view labelled label in a panel list. */
    public static View field(RecyclerView list, String label) {
        // Laid out at 720 px wide and up to 20000 px tall so every field row is bound as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = list.getChildAt(i).findViewById(R.id.container);
            for (int j = 0; j < row.getChildCount(); j++) {
                View v = row.getChildAt(j);
                // Unlike RemindersTest.edit, hidden fields are not skipped, and the first match is
                // returned.
                if (label.contentEquals(((TextView) v.findViewById(R.id.etichetta)).getText())) return v;
            }
        }
        throw new AssertionError("no field " + label);
    }

    private static Fragment current(ReportActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The parameters' pane: beside the list on a large screen, else the one container. */
    private static Fragment parameters(ReportActivity activity) {
        // hasDoubleContainer picks container_parameters beside the list; otherwise the parameters
        // replace the list in the one container.
        return activity.getSupportFragmentManager().findFragmentById(activity.hasDoubleContainer() ? R.id.container_parameters : R.id.container);
    }

    /** The texts of the table rows as laid out on screen. */
    private static String rows(Fragment table) {
        View rows = table.requireView().findViewById(R.id.rows);
        // An exact 3000 px square gives every cell room to lay out, so each text is measured and
        // read as a child.
        rows.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 3000, 3000);
        return texts(rows);
    }

    /** Visible, non-empty texts of a view tree, each followed by '|'. */
    public static String texts(View v) {
        // A view that is not VISIBLE, whether GONE or INVISIBLE, drops its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Blank texts add nothing, while other texts are kept untrimmed; for example, "Paid"
            // adds "Paid|" and "  " adds nothing.
            return t.toString().trim().isEmpty() ? "" : t + "|";
        }
        StringBuilder b = new StringBuilder();
        // A TextView has already returned above, so only non-text groups are walked child by
        // child.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Taps the item with that label in a NiosMenu (popup or dialog) shown under root. */
    public static void clickMenu(View root, String label) {
        // Tries list_a, then list_b, skipping any that are missing or hidden; the first visible
        // list with a matching row wins.
        for (int id : new int[]{R.id.list_a, R.id.list_b}) {
            ListView l = root.findViewById(id);
            if (l == null || l.getVisibility() != View.VISIBLE) continue;
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                // Uses startsWith, so a row that shows more text after its label still matches.
                if (texts(l.getAdapter().getView(i, null, l)).startsWith(label + "|")) {
                    shadowOf(l).performItemClick(i);
                    Fixtures.waitFor(() -> true);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + label + " in " + texts(root));
    }

    /** Encrypted text as the maker's tools store script bodies (the stand-in server's own routine). */
    public static String encrypt(String plain) throws Exception {
        // Looks up Templates by name and invokes its static encrypt with a null target, so the
        // class only has to be present when the test runs.
        Method m = Class.forName("info.done.stubserver.Templates").getDeclaredMethod("encrypt", String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, plain);
    }
}
