/*
 * Robolectric tests on the local Demo database that open records in DettaglioActivity,
 * GridActivity, SettaggiActivity and RipartitoriEditorActivity, drive field editors, tabs, action
 * menus and dialogs as a user would, then read the stored rows back through the current Syncone.
 * setUp rebuilds the database before each test, and records are reached through fixed gguid
 * constants. The helpers lay the window out, find a view by its shown text, climb to the enclosing
 * field or list row, click it and then call Fixtures.waitFor. Saves are checked by waiting until a
 * database query holds, then asserting the remaining columns.
 */
package info.done.nios4.editing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.grid.GridActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.settaggi.RipartitoriEditorActivity;
import info.done.nios4.settaggi.SettaggiActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** Record form, its editors and actions, child grids and the accessory-table grid, on the DEMO database. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditingTest {

    /**
     * gguid of the demo order (table ordini) that has two rows; ROSSI is the gguid of a demo
     * customer in clienti.
     */
    private static final String ORDER = "d6000000-0000-4000-8000-000000000001";
    private static final String ROSSI = "d5000000-0000-4000-8000-000000000001";
    private Application app;
    /**
     * Used only to read rows back for assertions. setUp binds it to the Demo database, and the
     * cloud test rebinds it to the cloud database it creates.
     */
    private Syncone syncone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Fixtures.localDemoDatabase(app, "Demo");
        // Taken after localDemoDatabase so it refers to the Demo database just created.
        syncone = DatabaseManager.getCurrentSynconeNN(app);
    }

    private DettaglioActivity open(Intent intent) {
        // The wait that follows lets the form's fields appear before callers look them up by text.
        DettaglioActivity a = Robolectric.buildActivity(DettaglioActivity.class, intent).setup().get();
        Fixtures.waitFor(() -> true);
        return a;
    }

    private DettaglioActivity open(String table, String gguid) {
        return open(DettaglioActivity.buildIntentForEditing(app, table, gguid));
    }

    /** The shown field labelled label. */
    private static SynconeCampoView field(Activity a, String label) {
        // Starts from the first shown text equal to label, which may be the field's label or its
        // displayed value, as answer relies on, and climbs parents up to the SynconeCampoView.
        View v = shown(a, label);
        while (!(v instanceof SynconeCampoView)) v = (View) v.getParent();
        return (SynconeCampoView) v;
    }

    private static String text(Activity a, String label) {
        // Reads what the form displays in the field's R.id.text child, not the stored row.
        return ((TextView) field(a, label).findViewById(R.id.text)).getText().toString();
    }

    /** Opens the field's editor, types text and confirms. */
    private static void edit(Activity a, String label, String text) {
        field(a, label).performClick();
        Fixtures.waitFor(() -> true);
        ((EditText) editor(a).findViewById(R.id.value)).setText(text);
        // Confirming only changes the form. The row changes on save, which is why closing
        // afterwards asks to save.
        ok(a);
    }

    /** Lays the screen out and returns the first shown view whose text is text. */
    private static View shown(Activity a, String text) {
        // Lays the decor out at exactly 720x1280 pixels, the xhdpi size of the configured 360x640
        // dp screen, so isShown and the layout are up to date before the search.
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        View v = find(decor, text);
        // The assertion error names the missing text.
        if (v == null) throw new AssertionError("not shown: " + text);
        return v;
    }

    private static View find(View v, String text) {
        // A hidden view hides its whole subtree, so texts inside collapsed or non-selected parts
        // are never matched.
        if (!v.isShown()) return null;
        // contentEquals compares the String with the possibly spanned CharSequence character by
        // character. Children are searched depth first, and the first match in child order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the list row holding v, as a tap on it. */
    private static void clickRow(View v) {
        while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof ListView)) v = (View) v.getParent();
        // v is now the row that is a direct child of the list. A ListView row goes through
        // performItemClick with its position and id so the list's item listener fires; a
        // RecyclerView row handles its own click.
        if (v.getParent() instanceof ListView) {
            ListView list = (ListView) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        Fixtures.waitFor(() -> true);
    }

    /** Opens the field labelled (or showing) label and answers its yes/no editor with that button. */
    private static void answer(Activity a, String label, int button) {
        field(a, label).performClick();
        Fixtures.waitFor(() -> true);
        // In these tests button is R.id.value_yes or R.id.value_no. The choice then still needs OK
        // to be confirmed.
        editor(a).findViewById(button).performClick();
        ok(a);
    }

    private static View editor(Activity a) {
        // The editor panel opened by the last clicked field is part of the activity's own view
        // tree, so it is found with findViewById on the activity.
        return a.findViewById(R.id.editor_content);
    }

    private static void ok(Activity a) {
        editor(a).findViewById(R.id.action_ok).performClick();
        Fixtures.waitFor(() -> true);
    }

    private static void selectTab(Activity a, String text) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Every tab with a matching text is selected in turn, so if several match, the last
            // one ends up selected.
            if (text.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        Fixtures.waitFor(() -> true);
    }

    private ContentValues row(String table, String gguid) {
        // deleteFromActions expects null for a deleted gguid.
        return syncone.modelForTable(table, gguid);
    }

    /** Clicks the item labelled label in the menu popup last shown. */
    private void menuClick(String label) {
        // Searches list_b before list_a, skipping a list that is not visible or has no adapter.
        // Item views are freshly made by the adapter and passed to performItemClick, so the item
        // need not be on screen.
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        for (int id : new int[]{R.id.list_b, R.id.list_a}) {
            ListView list = content.findViewById(id);
            if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View item = list.getAdapter().getView(i, null, list);
                if (label.contentEquals(((TextView) item.findViewById(R.id.label)).getText())) {
                    list.performItemClick(item, i, list.getAdapter().getItemId(i));
                    Fixtures.waitFor(() -> true);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private static AlertDialog latestDialog() {
        // The cast holds only while the latest dialog is an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private int count(String table, String where, String... args) {
        // where and args go straight into modelForTable with null second and third arguments.
        // Several tests add "eli = 0" to narrow the count.
        return syncone.modelForTable(table, null, null, where, args).size();
    }

    @Test
    public void openEditAndSave() {
        DettaglioActivity a = open("clienti", ROSSI);
        assertEquals("Rossi Srl", text(a, "Name"));
        edit(a, "Name", "Rossi Spa");
        edit(a, "Credit", "2500.5");
        assertEquals("Rossi Spa", text(a, "Name"));
        a.findViewById(R.id.save).performClick();
        // The save is known to be done once nome changes. fido, written by the same save, is then
        // checked with a tolerance for the double.
        Fixtures.waitFor(() -> "Rossi Spa".equals(row("clienti", ROSSI).getAsString("nome")));
        assertEquals(2500.5, row("clienti", ROSSI).getAsDouble("fido"), 0.001);
    }

    @Test
    public void newRecordChecksMandatoryThenSaves() {
        // A new customer form with no preset values: the title reads New customer and all fields
        // start empty.
        DettaglioActivity a = open(DettaglioActivity.buildIntentForNew(app, "clienti", null, null));
        assertEquals("New customer", ((TextView) a.findViewById(R.id.title)).getText().toString());
        a.findViewById(R.id.save).performClick();
        AlertDialog d = latestDialog();
        // The dialog title is the empty-mandatory message, and its message lists the label of the
        // missing field, here just Name.
        assertEquals(app.getString(R.string.EMPTY_MANDATORY_FIELD), ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Name", message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the warning stores nothing; the form stays open for the edit below.
        assertEquals(0, count("clienti", "nome = ?", "Verdi"));

        edit(a, "Name", "Verdi");
        a.findViewById(R.id.save).performClick();
        Fixtures.waitFor(() -> count("clienti", "nome = ? AND eli = 0", "Verdi") == 1);
    }

    @Test
    public void closeWithChangesAsksToSave() {
        DettaglioActivity a = open("clienti", ROSSI);
        edit(a, "Name", "Rossi Bis");
        a.findViewById(R.id.close).performClick();
        AlertDialog d = latestDialog();
        // Closing with unsaved edits asks to save, and the positive button saves and then finishes
        // the form.
        assertEquals(app.getString(R.string.PENDING_CHANGES_TTL_SAVE), message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(a::isFinishing);
        assertEquals("Rossi Bis", row("clienti", ROSSI).getAsString("nome"));
    }

    @Test
    public void deleteFromActions() {
        DettaglioActivity a = open("clienti", ROSSI);
        a.findViewById(R.id.actions).performClick();
        menuClick(app.getString(R.string.DELETE));
        // Delete asks for confirmation; after the positive button the form finishes and the row
        // can no longer be read.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(a::isFinishing);
        assertNull(row("clienti", ROSSI));
    }

    @Test
    public void duplicateFromActions() {
        DettaglioActivity a = open("clienti", ROSSI);
        a.findViewById(R.id.actions).performClick();
        menuClick(app.getString(R.string.DUPLICATE));
        // Duplicate opens a second menu of target tables. Picking Customers starts a form whose
        // intent carries the duplicate flag.
        menuClick("Customers");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("duplicate", false));
        DettaglioActivity copy = open(next);
        assertEquals("Rossi Srl", text(copy, "Name"));
        copy.findViewById(R.id.save).performClick();
        // Two matching rows means the original plus the saved copy.
        Fixtures.waitFor(() -> count("clienti", "nome = ? AND eli = 0", "Rossi Srl") == 2);
    }

    @Test
    public void historyTabListsLinkedRecords() {
        DettaglioActivity a = open("clienti", ROSSI);
        // The History tab groups the records linked to the customer under their table names.
        selectTab(a, app.getString(R.string.HISTORY));
        shown(a, "Orders");
        clickRow(shown(a, "Appointments"));
        Intent next = shadowOf(app).getNextStartedActivity();
        // The started form's intent names the linked appointment by table name and gguid.
        assertEquals("appuntamenti", next.getStringExtra("tablename"));
        assertEquals("d7000000-0000-4000-8000-000000000001", next.getStringExtra("gguid"));
    }

    @Test
    public void orderOpensAsDocumentWithRowsGrid() {
        DettaglioActivity a = open("ordini", ORDER);
        // An order opens in the document layout, with its number and both existing rows shown.
        assertTrue(a.findViewById(R.id.documento_container).isShown());
        shown(a, "ORD-0001");
        shown(a, "Chair");
        shown(a, "Table");
        // rows_add opens the editor on the new row's first column. Next moves on to the Quantity
        // column before OK confirms the row.
        a.findViewById(R.id.rows_add).performClick();
        Fixtures.waitFor(() -> true);
        ((EditText) editor(a).findViewById(R.id.value)).setText("Lamp");
        editor(a).findViewById(R.id.next).performClick();
        Fixtures.waitFor(() -> true);
        assertEquals("Quantity", ((TextView) editor(a).findViewById(R.id.title)).getText().toString());
        ((EditText) editor(a).findViewById(R.id.value)).setText("2.5");
        ok(a);
        shown(a, "Lamp");
        a.findViewById(R.id.save).performClick();
        // Three rows means the two existing ones plus Lamp, stored with the typed quantity.
        Fixtures.waitFor(() -> count("ordini_rows", "gguidp = ? AND eli = 0", ORDER) == 3);
        assertEquals(1, count("ordini_rows", "gguidp = ? AND descrizione = ? AND quantita = 2.5", ORDER, "Lamp"));
    }

    @Test
    public void editorsWriteYesNoListAndGeocodedAddress() {
        DettaglioActivity a = open("clienti", ROSSI);
        // The Active field answered No is stored as attivo = 0.
        answer(a, "Active", R.id.value_no);
        field(a, "Category").performClick();
        Fixtures.waitFor(() -> true);
        clickRow(shown(a, "Private"));
        field(a, "Address").performClick();
        Fixtures.waitFor(() -> true);
        EditText value = editor(a).findViewById(R.id.value);
        value.setText("navona roma");
        editor(a).findViewById(R.id.search).performClick();
        // The search replaces the typed text with a found address, and the wait lasts until that
        // text begins with Piazza Navona.
        Fixtures.waitFor(() -> value.getText().toString().startsWith("Piazza Navona"));
        ok(a);
        a.findViewById(R.id.save).performClick();
        Fixtures.waitFor(() -> row("clienti", ROSSI).getAsString("indirizzo").startsWith("Piazza Navona"));
        ContentValues r = row("clienti", ROSSI);
        assertEquals(0, (int) r.getAsInteger("attivo"));
        assertEquals("Private", r.getAsString("categoria"));
        // The search also stores the address's coordinates in lat_indirizzo and lng_indirizzo.
        assertEquals(41.8992, r.getAsDouble("lat_indirizzo"), 1e-6);
        assertEquals(12.4731, r.getAsDouble("lng_indirizzo"), 1e-6);
    }

    @Test
    public void editorsWriteDateAndLinkedRecord() {
        DettaglioActivity a = open("appuntamenti", "d7000000-0000-4000-8000-000000000001");
        field(a, "Start").performClick();
        Fixtures.waitFor(() -> true);
        // The date editor shows a calendar, and clicking the text 20 picks that day before OK.
        shown(a, "20").performClick();
        ok(a);
        field(a, "Customer").performClick();
        Fixtures.waitFor(() -> true);
        RecyclerView customers = editor(a).findViewById(R.id.list);
        // The first entry of the linked-record list is picked. Saving stores both its display name
        // in cliente and its gguid in gguid_cliente.
        assertEquals("Mario Bianchi", ((TextView) customers.getChildAt(0).findViewById(R.id.title)).getText().toString());
        customers.getChildAt(0).performClick();
        Fixtures.waitFor(() -> true);
        a.findViewById(R.id.save).performClick();
        Fixtures.waitFor(() -> "Mario Bianchi".equals(row("appuntamenti", "d7000000-0000-4000-8000-000000000001").getAsString("cliente")));
        ContentValues r = row("appuntamenti", "d7000000-0000-4000-8000-000000000001");
        assertEquals("d5000000-0000-4000-8000-000000000002", r.getAsString("gguid_cliente"));
        // inizio is stored as a single long whose digits must equal this value.
        assertEquals(20240120100000L, (long) r.getAsLong("inizio"));
    }

    @Test
    public void newOrderTakesTheNextCounterNumber() {
        DettaglioActivity a = open(DettaglioActivity.buildIntentForNew(app, "ordini", null, null));
        field(a, "Date").performClick();
        Fixtures.waitFor(() -> true);
        // The Date editor is confirmed with its preset value, so the new order has a date before
        // saving.
        ok(a);
        a.findViewById(R.id.save).performClick();
        // The order counter hands out the number after the existing ORD-0001. The saved form then
        // shows it.
        Fixtures.waitFor(() -> count("ordini", "numero = ?", "ORD-0002") == 1);
        shown(a, "ORD-0002");
    }

    @Test
    public void accessoryGridChecksMandatoryThenSaves() {
        GridActivity a = Robolectric.buildActivity(GridActivity.class, GridActivity.buildIntent(app, "categorie")).setup().get();
        Fixtures.waitFor(() -> true);
        // The two existing categories are shown as the grid's first rows.
        shown(a, "Retail");
        shown(a, "Wholesale");
        a.findViewById(R.id.rows_add).performClick();
        Fixtures.waitFor(() -> true);
        // Cancelling the editor still leaves the new empty row, so closing finds pending changes.
        // Saving them fails the mandatory check, and the grid stays open.
        editor(a).findViewById(R.id.action_cancel).performClick();
        Fixtures.waitFor(() -> true);
        a.findViewById(R.id.close).performClick();
        AlertDialog d = latestDialog();
        assertEquals(app.getString(R.string.PENDING_CHANGES_TTL_SAVE), message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> true);
        d = latestDialog();
        assertEquals(app.getString(R.string.EMPTY_MANDATORY_FIELD), ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(a.isFinishing());

        RecyclerView rows = a.findViewById(R.id.rows);
        ((ViewGroup) rows.getChildAt(2).findViewById(R.id.cells)).getChildAt(0).performClick();
        Fixtures.waitFor(() -> true);
        ((EditText) editor(a).findViewById(R.id.value)).setText("Online");
        ok(a);
        a.findViewById(R.id.close).performClick();
        // This time the close, save and finish go through, and exactly one Online category is
        // stored.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(a::isFinishing);
        assertEquals(1, count("categorie", "nome = ? AND eli = 0", "Online"));
    }

    /** An allocator edited in Settings splits a new order's total into dated installments; paying them all pays the order. */
    @Test
    public void allocatorSplitsANewOrderIntoInstallmentsThatPayIt() {
        SettaggiActivity s = Robolectric.buildActivity(SettaggiActivity.class).setup().get();
        Fixtures.waitFor(() -> true);
        selectTab(s, "Allocators");
        clickRow(shown(s, "30/60 days"));
        RipartitoriEditorActivity allocator = Robolectric.buildActivity(RipartitoriEditorActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        Fixtures.waitFor(() -> true);
        // Next goes from a row's days to its percentage
        field(allocator, "60").performClick();
        Fixtures.waitFor(() -> true);
        editor(allocator).findViewById(R.id.next).performClick();
        Fixtures.waitFor(() -> true);
        assertEquals(app.getString(R.string.SETTING_RIPARTITORI_COLONNA_PERCENTUALE), ((TextView) editor(allocator).findViewById(R.id.title)).getText().toString());
        editor(allocator).findViewById(R.id.action_cancel).performClick();
        edit(allocator, "60", "75");
        allocator.findViewById(R.id.close).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming save on close stores the edited allocator and finishes its editor.
        Fixtures.waitFor(allocator::isFinishing);

        Map<String, Object> values = new HashMap<>();
        values.put("data", 20240131000000L);
        values.put("totale", 1000.0);
        // The values map presets the new order's date and its total of 1000.
        DettaglioActivity a = open(DettaglioActivity.buildIntentForNew(app, "ordini", values, null));
        field(a, "Payment terms").performClick();
        Fixtures.waitFor(() -> true);
        // Choosing the allocator as payment terms fills the Installments tab with two dated
        // installments.
        clickRow(shown(a, "30/60 days"));
        selectTab(a, "Installments");
        shown(a, "3/1/2024");
        shown(a, "4/30/2024");
        // field finds the first shown field showing No. After it is answered Yes, the second call
        // reaches the other installment, so both end up paid.
        answer(a, "No", R.id.value_yes);
        answer(a, "No", R.id.value_yes);
        a.findViewById(R.id.save).performClick();
        // Saving stores the order with pagato = 1 once both installments are paid.
        Fixtures.waitFor(() -> count("ordini", "totale = 1000 AND pagato = 1") == 1);
        String order = syncone.modelForTable("ordini", null, null, "totale = 1000", null).get(0).getAsString("gguid");
        // Sorted on data so index 0 is the earlier installment. Each installment carries half of
        // the 1000 total.
        List<ContentValues> rate = syncone.modelForTable("ordini_rate", null, "data", true, "gguidp = ?", new String[]{order});
        assertEquals(2, rate.size());
        assertEquals(20240301000000L, (long) rate.get(0).getAsLong("data"));
        assertEquals(20240430000000L, (long) rate.get(1).getAsLong("data"));
        assertEquals(500.0, rate.get(0).getAsDouble("importo"), 0.001);
        assertEquals(500.0, rate.get(1).getAsDouble("importo"), 0.001);

        // One installment unpaid on its own form: the order is no longer paid.
        DettaglioActivity installment = open("ordini_rate", rate.get(1).getAsString("gguid"));
        // The paid field of this installment shows Yes. Answering No and saving must clear pagato
        // on the order.
        answer(installment, "Yes", R.id.value_no);
        installment.findViewById(R.id.save).performClick();
        Fixtures.waitFor(() -> count("ordini", "totale = 1000 AND pagato = 0") == 1);
    }

    @Test
    public void cloudRecordAssignsUsersAndQueuesSync() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        // Rebinds syncone so row and count read the cloud database the form now edits.
        syncone = db.syncone(app);
        DettaglioActivity a = open("clienti", ROSSI);
        a.findViewById(R.id.uta).performClick();
        Fixtures.waitFor(() -> true);
        ListView users = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // The uta button opens a popup listing users, here only the logged-in user, shown by
        // email.
        assertEquals(1, users.getAdapter().getCount());
        View me = users.getAdapter().getView(0, null, users);
        assertEquals(UserLoginManager.getUser(app).email, ((TextView) me.findViewById(R.id.label)).getText().toString());
        users.performItemClick(me, 0, users.getAdapter().getItemId(0));
        shadowOf(app).getLatestPopupWindow().dismiss();
        a.findViewById(R.id.save).performClick();
        String id = String.valueOf(UserLoginManager.getUser(app).id);
        // The row's uta column stores the chosen user's id as text.
        Fixtures.waitFor(() -> id.equals(row("clienti", ROSSI).getAsString("uta")));
        // A so_sync_box row for this gguid and table is expected after the save.
        assertEquals(1, count("so_sync_box", "gguid = ? AND tablename = ?", ROSSI, "clienti"));
    }
}
