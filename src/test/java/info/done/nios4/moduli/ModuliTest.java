/*
 * Exercises Home's modules against a local demo database named Demo, which setUp creates before
 * each test; its Syncone is used to change forms and records before Home opens. home() builds
 * HomeActivity and keeps its controller so that tearDown can pause, stop and destroy it. open()
 * taps a module in the sidebar list, and current() reads the ModuloFragment now in the content
 * area. settle advances the paused main looper after every tap so loads, searches and dialogs
 * finish before the asserts. Features gated by purchase are checked both before and after
 * PurchaseUnlock.setPurchased.
 */
package info.done.nios4.moduli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.moduli.agenda.CalendarioAdapter;
import info.done.nios4.moduli.agenda.CalendarioFragment;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUnlockActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ModuliTest {

    private Application app;
    /**
     * Data access for the Demo database, used to seed and verify records outside the UI.
     */
    private Syncone syncone;
    /**
     * Assigned only by home(); it stays null in a test that never builds Home, which is why
     * tearDown checks it.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The demo data seeded here is where the expected labels, the two customers, the orders
        // and the forms come from.
        Database db = Fixtures.localDemoDatabase(app, "Demo");
        syncone = db.syncone(app);
    }

    private static void settle() {
        // Runs every message due within one second of simulated time on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fixtures.waitFor(() -> true);
    }

    private HomeActivity home() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Its subscriptions would otherwise outlive the test.
        if (controller != null) controller.pause().stop().destroy();
        settle();
    }

    /** Taps the module with that label in the sidebar and returns the module shown. */
    private static ModuloFragment open(HomeActivity home, String label) {
        // Entries are matched on the formlabel of their ContentValues; items of any other type are
        // passed over.
        ListView moduli = home.findViewById(R.id.moduli_list);
        for (int i = 0; i < moduli.getAdapter().getCount(); i++) {
            Object item = moduli.getAdapter().getItem(i);
            if (item instanceof ContentValues && label.equals(((ContentValues) item).getAsString("formlabel"))) {
                // A null view is accepted because the click is identified by position and id; a
                // label matching several forms would be clicked once for each.
                moduli.performItemClick(null, i, i);
            }
        }
        settle();
        // The cast fails if anything other than a ModuloFragment fills R.id.content.
        return current(home);
    }

    private static ModuloFragment current(HomeActivity home) {
        return (ModuloFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.title)).getText().toString();
    }

    /** Saves a changed copy of a record, as the program does. */
    private void update(String table, String gguid, String column, Object value) {
        // The stored row is read, the column is overwritten with the string form of value, and the
        // row is saved back; for example 200.0 is written as "200.0".
        ContentValues row = syncone.modelForTable(table, gguid);
        row.put(column, String.valueOf(value));
        syncone.updateRecords(table, Collections.singletonList(row));
    }

    @Test
    public void theSidebarOpensEachModuleByItsFormType() {
        // A copy of an existing form with a new gguid is saved as an extra form labelled Unknown
        // with formtype 7, a type the sidebar opens as ModuloInvalidFragment, as the assertion
        // below shows.
        ContentValues invalid = new ContentValues(syncone.modelForTable("so_forms", "d4000000-0000-4000-8000-000000000002"));
        invalid.put("gguid", "d4000000-0000-4000-8000-0000000000ff");
        invalid.put("formtype", 7);
        invalid.put("formlabel", "Unknown");
        syncone.updateRecords("so_forms", Collections.singletonList(invalid));

        HomeActivity home = home();
        // With no module picked yet, Home opens on the Dashboard form.
        assertTrue(current(home) instanceof ModuloDashboardFragment);
        assertEquals("Dashboard", title(home));

        assertTrue(open(home, "Customers") instanceof ModuloAnagraficaFragment);
        assertEquals("Customers", title(home));
        assertTrue(open(home, "Orders") instanceof ModuloAnagraficaFragment);
        assertTrue(open(home, "Agenda") instanceof ModuloAgendaFragment);
        assertTrue(open(home, "Customers map") instanceof ModuloMappaFragment);

        Fragment unknown = open(home, "Unknown");
        assertTrue(unknown instanceof ModuloInvalidFragment);
        // The invalid module's root view is itself a TextView showing the generic
        // UNABLE_TO_COMPLETE_OPERATION text.
        assertEquals(home.getString(R.string.UNABLE_TO_COMPLETE_OPERATION), ((TextView) unknown.getView()).getText().toString());
    }

    @Test
    public void theMapAndTheAgendaSwitchToTheirListsAndBack() {
        HomeActivity home = home();
        ModuloFragment map = open(home, "Customers map");
        // The map module shows the new-insertion button as well as the switch to the list view.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.new_insertion).getVisibility());
        map.getView().findViewById(R.id.as_list).performClick();
        settle();
        ModuloFragment list = current(home);
        assertTrue(list instanceof ModuloAnagraficaFragment);
        // The list view of the map's table shows the two demo customers.
        assertEquals(2, ((RecyclerView) list.getView().findViewById(R.id.list)).getAdapter().getItemCount());
        list.getView().findViewById(R.id.as_map).performClick();
        settle();
        assertTrue(current(home) instanceof ModuloMappaFragment);

        open(home, "Agenda").getView().findViewById(R.id.as_list).performClick();
        settle();
        // The choice is kept for the module.
        list = open(home, "Agenda");
        // Reopening from the sidebar still lands on the list, which holds a single row.
        assertTrue(list instanceof ModuloAnagraficaFragment);
        assertEquals(1, ((RecyclerView) list.getView().findViewById(R.id.list)).getAdapter().getItemCount());
        list.getView().findViewById(R.id.as_calendar).performClick();
        settle();
        assertTrue(current(home) instanceof ModuloAgendaFragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String rowTitles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        // Joins the title of every laid-out row, each followed by a semicolon; two rows give
        // "Mario Bianchi;Rossi Srl;". Rows not bound as children are left out.
        for (int i = 0; i < list.getChildCount(); i++) titles.append(text(list.getChildAt(i), R.id.title)).append(";");
        return titles.toString();
    }

    @Test
    public void theListShowsItsLayoutSearchesAndTotals() {
        // Finds the so_tables row describing clienti by its tablename, then rewrites its param so
        // list rows take their title from [nome] and subtitle from [email], sorted by nome
        // ascending.
        ContentValues table = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[]{"clienti"}));
        update("so_tables", table.getAsString("gguid"), "param",
                "{\"list_layout\":{\"title\":\"[nome]\",\"subtitle\":\"[email]\"},\"fields_data\":[{\"field\":\"nome\",\"src\":1,\"asc\":1}]}");
        // The Customers form gets an overall total (TEXTTOT, FIELDT) and a partial total over the
        // rows shown (TEXTP, FIELDP), both summing fido.
        update("so_forms", "d4000000-0000-4000-8000-000000000002", "param",
                "{\"TEXTTOT\":\"Credit\",\"FIELDT\":\"[fido]\",\"TEXTP\":\"Found\",\"FIELDP\":\"[fido]\"}");
        // Mario Bianchi's fido becomes 200; with an overall total of 1,700, the other customer
        // accounts for 1,700 − 200 = 1,500.
        update("clienti", "d5000000-0000-4000-8000-000000000002", "fido", 200.0);

        HomeActivity home = home();
        View screen = open(home, "Customers").getView();
        RecyclerView list = screen.findViewById(R.id.list);
        // Sorted by nome, Mario Bianchi comes before Rossi Srl.
        assertEquals("Mario Bianchi;Rossi Srl;", rowTitles(list));
        assertEquals("info@rossi.example", text(list.getChildAt(1), R.id.subtitle));
        // The index: rows leave room for the bar, which jumps to each initial.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.index_bar_spacer).getVisibility());
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        index.getSections();
        // The sections are built first; section 'R' − 'A' = 17 maps to position 1, the Rossi Srl
        // row.
        assertEquals(1, index.getPositionForSection('R' - 'A'));
        assertEquals("Credit", text(screen, R.id.totale_t_title));
        assertEquals("€1,700.00", text(screen, R.id.totale_t_value));

        ((TextView) screen.findViewById(R.id.search_text)).setText("mario");
        settle();
        assertEquals("Mario Bianchi;", rowTitles(list));
        // The partial total follows the search, the overall one does not.
        assertEquals("€200.00", text(screen, R.id.totale_p_value));
        // Searching "mario" leaves one row, so the partial total drops to Mario's 200 while the
        // overall total stays at 1,700.
        assertEquals("€1,700.00", text(screen, R.id.totale_t_value));

        // A search finding nothing shows no "new record" prompt.
        ((TextView) screen.findViewById(R.id.search_text)).setText("nobody");
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        // An empty result from a search leaves list_empty_wrapper GONE, even though the list has
        // zero items.
        assertEquals(View.GONE, screen.findViewById(R.id.list_empty_wrapper).getVisibility());

        ((TextView) screen.findViewById(R.id.search_text)).setText("");
        settle();
        list.getChildAt(1).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(DettaglioActivity.class.getName(), edit.getComponent().getClassName());
        // Clearing the search brings back both rows; tapping the second row, Rossi Srl, opens
        // DettaglioActivity with that customer's gguid.
        assertEquals("d5000000-0000-4000-8000-000000000001", edit.getStringExtra("gguid"));
    }

    /** Taps the entry with that label in the menu popup last shown (either level list). */
    private static void choose(String label) {
        // The menu popup holds two ListViews; list_a is searched before list_b, and the first row
        // whose label matches is tapped.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        StringBuilder labels = new StringBuilder();
        for (int list : new int[]{R.id.list_a, R.id.list_b}) {
            ListView items = menu.findViewById(list);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                View row = items.getAdapter().getView(i, null, items);
                // Each label seen is collected so that a failure can list what the popup offered.
                labels.append(text(row, R.id.label)).append(";");
                if (label.equals(text(row, R.id.label))) {
                    items.performItemClick(row, i, i);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError(label + " not in " + labels);
    }

    @Test
    public void archivesAndTrashComeWithTheUnlockAndTheTrashEmpties() {
        HomeActivity home = home();
        View screen = open(home, "Orders").getView();
        // Without the purchase unlock, the archives button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.archives).getVisibility());

        PurchaseUnlock.setPurchased(app, true);
        // Setting eli to 1 on the demo order empties the normal Orders list and places the order
        // in the Trash view below.
        update("ordini", "d6000000-0000-4000-8000-000000000001", "eli", 1);
        // The module is reopened so that it reads the unlock and the changed record again.
        screen = open(home, "Orders").getView();
        RecyclerView list = screen.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getItemCount());
        screen.findViewById(R.id.archives).performClick();
        choose("Archive 2023");
        // The title joins the module label and the chosen archive label with " - ".
        assertEquals("Orders - Archive 2023", title(home));

        current(home).getView().findViewById(R.id.archives).performClick();
        choose(home.getString(R.string.TRASH));
        assertEquals("Orders - Trash", title(home));
        screen = current(home).getView();
        list = screen.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());

        screen.findViewById(R.id.actions).performClick();
        choose(home.getString(R.string.CESTINO_SVUOTA));
        // Emptying the trash first asks for confirmation; the positive button deletes the order
        // and its ordini_rows, which are linked to it through gguidp, from the database itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(syncone.modelForTable("ordini", "d6000000-0000-4000-8000-000000000001"));
        assertFalse(syncone.modelHasRecords("ordini_rows", "gguidp = ?", new String[]{"d6000000-0000-4000-8000-000000000001"}));
        // With nothing left, the list shows EDITING_FIELD_EMPTY as its empty label.
        assertEquals(home.getString(R.string.EDITING_FIELD_EMPTY), text(screen, R.id.list_empty_label));
    }

    @Test
    public void csvExportWritesTheListOrSaysThereIsNoData() throws Exception {
        HomeActivity home = home();
        View screen = open(home, "Customers").getView();
        screen.findViewById(R.id.actions).performClick();
        choose(home.getString(R.string.EXPORT_CSV_EXCEL));
        // Without the unlock, CSV export opens PurchaseUnlockActivity instead of exporting.
        assertEquals(PurchaseUnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PurchaseUnlock.setPurchased(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The module is reopened after the unlock and the storage permission are granted.
        screen = open(home, "Customers").getView();
        screen.findViewById(R.id.actions).performClick();
        choose(home.getString(R.string.EXPORT_CSV_EXCEL));
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).listFiles();
        // Documents must hold exactly this one export, named with the module label followed by a
        // space.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Customers "));
        String csv = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The header row lists the quoted column labels, and each record follows as a quoted,
        // comma-separated row in the same column order.
        assertTrue(csv, csv.startsWith("\"Name\",\"E-mail\",\"Phone\""));
        assertTrue(csv, csv.contains("\"Rossi Srl\",\"info@rossi.example\",\"02 1234567\""));
        assertTrue(csv, csv.contains("\"Mario Bianchi\""));
        // The dialog names the saved file as "Documents/" plus its file name.
        assertEquals(home.getString(R.string.EXPORT_SAVED_IN, "Documents/" + files[0].getName()), message(ShadowDialog.getLatestDialog()));

        ((TextView) screen.findViewById(R.id.search_text)).setText("nobody");
        settle();
        screen.findViewById(R.id.actions).performClick();
        choose(home.getString(R.string.EXPORT_CSV_EXCEL));
        // With a search that finds nothing, the export reports EXPORT_NO_DATA.
        assertEquals(home.getString(R.string.EXPORT_NO_DATA), message(ShadowDialog.getLatestDialog()));
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the platform id of an AlertDialog's message TextView.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theAgendaShowsTheMonthTheDayEventsAndStartsNewEvents() {
        Calendar today = Calendar.getInstance();
        // The new event runs from hour 10 to hour 11 of today, so it falls on today's calendar
        // cell.
        today.set(Calendar.HOUR_OF_DAY, 10);
        // Copied from the demo appointment so the other fields carry over, including the link that
        // shows as Rossi Srl; the new gguid makes it a second record.
        ContentValues event = new ContentValues(syncone.modelForTable("appuntamenti", "d7000000-0000-4000-8000-000000000001"));
        event.put("gguid", "d7000000-0000-4000-8000-0000000000aa");
        event.put("titolo", "Call Bianchi");
        // Start and end are stored as tids built by SynconeUtils.getTidFromDate.
        event.put("inizio", SynconeUtils.getTidFromDate(today.getTime()));
        today.add(Calendar.HOUR_OF_DAY, 1);
        event.put("fine", SynconeUtils.getTidFromDate(today.getTime()));
        syncone.updateRecords("appuntamenti", Collections.singletonList(event));

        HomeActivity home = home();
        ModuloAgendaFragment agenda = (ModuloAgendaFragment) open(home, "Agenda");
        View screen = agenda.getView();
        // The calendar header shows the current month and year in upper case.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(new Date()).toUpperCase(), text(screen, R.id.calendar_month_year_textview));
        // Today's events open by themselves.
        View events = screen.findViewById(R.id.eventi_container);
        ListView list = events.findViewById(R.id.list);
        // Today's events panel lists exactly one event, the one added above.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Call Bianchi", text(row, R.id.oggetto));
        assertEquals("Rossi Srl", text(row, R.id.descrizione));

        CalendarioFragment calendar = (CalendarioFragment) agenda.getChildFragmentManager().findFragmentById(R.id.calendario_container);
        GridView month = null;
        // Each month page is a Caldroid DateGridFragment; the current month's page is found by
        // cell 15, which is in the third row and so inside the page's own month. date4j months run
        // from 1 to 12, hence the + 1 on Calendar.MONTH.
        for (DateGridFragment page : calendar.getFragments()) {
            if (page.getGridAdapter().getDatetimeList().get(15).getMonth() == Calendar.getInstance().get(Calendar.MONTH) + 1) month = page.getGridView();
        }
        // day becomes today's index among the 42 cells, 6 rows of 7, that the grid holds.
        int day = 0;
        CalendarioAdapter days = (CalendarioAdapter) month.getAdapter();
        while (!days.getDatetimeList().get(day).isSameDayAs(DateTime.today(TimeZone.getDefault()))) day++;
        // Its rows fill the month as sized to the room left beside the day's events.
        assertEquals(month.getChildAt(41).getBottom(), calendar.getDateViewPager().getHeight());
        // Today's cell shows its event indicator at alpha 0.1.
        assertEquals(0.1f, month.getChildAt(day).findViewById(R.id.indicatore_eventi).getAlpha(), 0.001f);
        // The neighbour is the day before today, or the next cell when today is the grid's first
        // cell, so it is never today itself.
        int other = day == 0 ? 1 : day - 1;
        assertEquals(0f, month.getChildAt(other).findViewById(R.id.indicatore_eventi).getAlpha(), 0.001f);

        // Picking that day reloads the events panel: it shows no events, the day's long date as
        // the title, and the empty message.
        month.performItemClick(month.getChildAt(other), other, other);
        settle();
        DateTime picked = days.getDatetimeList().get(other);
        list = events.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        Date pickedDate = new Date(picked.getMilliseconds(TimeZone.getDefault()));
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(pickedDate), text(events, R.id.title));
        assertEquals(View.VISIBLE, events.findViewById(R.id.list_empty).getVisibility());

        // New insertion starts DettaglioActivity on appuntamenti, with initialValues preset from
        // the picked day.
        events.findViewById(R.id.new_insertion).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(DettaglioActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("appuntamenti", add.getStringExtra("tablename"));
        Map<?, ?> preset = (Map<?, ?>) add.getSerializableExtra("initialValues");
        long start = (Long) preset.get("inizio");
        // Dividing the start tid by 1,000,000 drops its six lowest digits and leaves YYYYMMDD,
        // which must equal the picked day.
        assertEquals(Long.parseLong(picked.format("YYYYMMDD")), start / 1000000L);
        // The preset end lies after the preset start.
        assertTrue((Long) preset.get("fine") > start);
    }

    /** The dashboard slot whose header has that title. */
    private static View widget(View dashboard, String title) {
        for (int i = 1; i <= 9; i++) {
            // Slots are the views named widget_1 to widget_9; getIdentifier returns 0 for a name
            // the resources lack, and findViewById(0) finds nothing, so missing slots are skipped.
            View slot = dashboard.findViewById(dashboard.getResources().getIdentifier("widget_" + i, "id", dashboard.getContext().getPackageName()));
            if (slot != null && title.equals(text(slot, R.id.title))) return slot;
        }
        throw new AssertionError("no widget " + title);
    }

    @Test
    public void theDashboardShowsItsWidgetsAndKeepsTheNotes() {
        // A copy of the demo order with a new gguid, today's date and a total of 99.5; the widget
        // then reads 99.50, so only the order dated today enters that widget's sum.
        ContentValues order = new ContentValues(syncone.modelForTable("ordini", "d6000000-0000-4000-8000-000000000001"));
        order.put("gguid", "d6000000-0000-4000-8000-0000000000aa");
        order.put("data", SynconeUtils.getTidFromDate(new Date()));
        order.put("totale", 99.5);
        syncone.updateRecords("ordini", Collections.singletonList(order));

        HomeActivity home = home();
        View dashboard = current(home).getView();
        assertEquals("99.50", text(widget(dashboard, "Orders total"), R.id.text_view));

        RecyclerView customers = widget(dashboard, "Customers").findViewById(R.id.list);
        // The Customers widget lists customers by name; its second row, Rossi Srl, opens the
        // clienti record with that gguid.
        assertEquals("Mario Bianchi", text(customers.getChildAt(0), R.id.label));
        assertEquals("Rossi Srl", text(customers.getChildAt(1), R.id.label));
        customers.getChildAt(1).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals("clienti", edit.getStringExtra("tablename"));
        assertEquals("d5000000-0000-4000-8000-000000000001", edit.getStringExtra("gguid"));

        TextView notes = widget(dashboard, "Notes").findViewById(R.id.edit_text);
        notes.setText("Call the bank");
        // Moving to another module saves the typed note into the dashboard's so_dashboard row,
        // under BODY in its param.
        open(home, "Customers");
        ContentValues saved = Syncone.getFirst(syncone.modelForTable("so_dashboard", null, null, "gguidp = ?", new String[]{"d4000000-0000-4000-8000-000000000001"}));
        assertTrue(saved.getAsString("param"), saved.getAsString("param").contains("\"BODY\":\"Call the bank\""));
        dashboard = open(home, "Dashboard").getView();
        // Reopening the dashboard reads the note back from that row.
        assertEquals("Call the bank", text(widget(dashboard, "Notes"), R.id.edit_text));
    }

    @Test
    public void dashboardChartsSumTheirSeriesAndButtonsRunTheirActions() {
        // Each series reads table ordini, taking its date from [data] and its number from
        // [totale].
        String all = "\"TABLE\":\"ordini\",\"CDATE\":\"[data]\",\"CNUMBER\":\"[totale]\"";
        ContentValues mine = new ContentValues();
        mine.put("gguid", "d4000000-0000-4000-8000-0000000000da");
        mine.put("gguidp", "d4000000-0000-4000-8000-000000000001");
        // A so_dashboard row for the dashboard form d4…001 and the current Syncone user defines
        // the dashboard's five widgets through its param.
        mine.put("username", syncone.getUserInfo().getAsString("username"));
        mine.put("param", "{\"WIDGET\":["
                + "{\"TYPE\":4,\"PARAM\":{\"TITLE\":\"Pie\",\"PERIOD\":20,\"SERIES\":[{" + all + "}]}},"
                + "{\"TYPE\":1,\"PARAM\":{\"TITLE\":\"Bars\",\"PERIOD\":20,\"SERIES\":[{" + all + "}]}},"
                + "{\"TYPE\":5,\"PARAM\":{\"TITLE\":\"Line\",\"PERIOD\":20,\"SERIES\":[{" + all + "}]}},"
                + "{\"TYPE\":3,\"PARAM\":{\"TITLE\":\"Goal\",\"PERIOD\":20,\"CVALUE\":1000," + all + "}},"
                + "{\"TYPE\":11,\"PARAM\":{\"BUTTONS\":[{\"LABEL\":\"Add customer\",\"ACTIONS\":[{\"type\":5,\"param\":\"clienti\"}]}]}}]}");
        // Saved before Home is built, so the dashboard is drawn from this row.
        syncone.updateRecords("so_dashboard", Collections.singletonList(mine));

        HomeActivity home = home();
        View dashboard = current(home).getView();
        // The demo order of January 2024: 250.
        PieEntry slice = (PieEntry) ((PieChart) chart(dashboard, "Pie")).getData().getDataSets().get(0).getEntryForIndex(0);
        // The pie's single slice is labelled Orders and sums the demo order's 250.
        assertEquals("Orders", slice.getLabel());
        assertEquals(250f, slice.getY(), 0.001f);
        IBarDataSet bars = ((BarChart) chart(dashboard, "Bars")).getData().getDataSets().get(0);
        // Bars and line each hold one entry carrying the same 250.
        assertEquals(1, bars.getEntryCount());
        assertEquals(250f, bars.getEntryForIndex(0).getY(), 0.001f);
        ILineDataSet line = ((LineChart) chart(dashboard, "Line")).getData().getDataSets().get(0);
        assertEquals(1, line.getEntryCount());
        assertEquals(250f, line.getEntryForIndex(0).getY(), 0.001f);
        IPieDataSet goal = ((PieChart) chart(dashboard, "Goal")).getData().getDataSets().get(0);
        assertEquals(250f, goal.getEntryForIndex(0).getY(), 0.001f);
        // The goal chart splits CVALUE into the 250 reached and 1000 − 250 = 750 still to go.
        assertEquals(750f, goal.getEntryForIndex(1).getY(), 0.001f);

        // The button widget's label and click target are the parent of R.id.pulsante.
        View button = (View) dashboard.findViewById(R.id.pulsante).getParent();
        assertEquals("Add customer", text(button, R.id.text));
        button.performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(DettaglioActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("clienti", add.getStringExtra("tablename"));
        // The button's action opens DettaglioActivity for a new clienti record, so no gguid is
        // passed.
        assertNull(add.getStringExtra("gguid"));
    }

    private static View chart(View dashboard, String title) {
        // A chart is the first child of the widget's widget_content container.
        return ((ViewGroup) widget(dashboard, title).findViewById(R.id.widget_content)).getChildAt(0);
    }

    @Test
    public void programScriptsRunFromTheModuleActions() {
        PurchaseUnlock.setPurchased(app, true);
        HomeActivity home = home();
        View dashboard = current(home).getView();
        // With the unlock, the dashboard shows the bottom toolbar that holds the actions button.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.toolbar_bottom).getVisibility());
        dashboard.findViewById(R.id.actions).performClick();
        // SCRIPT_RUN opens a second level listing the program's scripts, from which "Count
        // customers" is then picked.
        choose(home.getString(R.string.SCRIPT_RUN));
        choose("Count customers");
        String done = home.getString(R.string.SCRIPT_COMPLETED_s, "Count customers");
        // The script runs asynchronously; each poll idles 500 ms so its completion toast can be
        // posted.
        Fixtures.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ShadowToast.showedToast(done);
        });
        // The script's own toast reports the two demo customers.
        assertTrue(ShadowToast.showedToast("Customers: 2"));
    }
}
