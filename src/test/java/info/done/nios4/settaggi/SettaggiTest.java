/*
 * Drives the admin settings activity, opened from the home screen's drawer, and checks that edits
 * made in its tabs reach the current database. Helpers find views by exact shown text, climb from
 * a text to its grid cell or row, type into the inline editor in editor_content and answer the
 * latest AlertDialog. In the tested tabs, edits are saved on leaving a tab or closing the screen,
 * which raises a dialog that the tests accept. The row helper then reads the stored row back
 * through the current Syncone. Cloud tests wait for the server to take the change before checking
 * so_users.
 */
package info.done.nios4.settaggi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.editing.grid.GridActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUnlockActivity;
import info.done.nios4.reminders.RemindersTest;
import info.done.nios4.welcome.CreateDatabaseSettaggiUtentiActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeAutoSync;
import info.done.syncone.SynconeCampoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings screen (admin) from the sidebar: tabs, their editors and saving on leaving a tab or the screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettaggiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the home screen and taps the settings button in the drawer. Robolectric only records
     * started activities, so SettaggiActivity is built from the intent that home started.
     */
    private SettaggiActivity openSettings() {
        HomeActivity home = RemindersTest.home().get();
        RemindersTest.openDrawer(home, R.id.hamburger).findViewById(R.id.settings_button).performClick();
        SettaggiActivity s = Robolectric.buildActivity(SettaggiActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Fixtures.waitFor(() -> true);
        return s;
    }

    /**
     * Returns the tab titles in display order; tab uses the index from this list to pick a tab by
     * title.
     */
    private static List<String> tabs(SettaggiActivity s) {
        TabLayout tabs = s.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        return names;
    }

    /**
     * Selecting a tab is what raises the pending-changes dialog in the tests that leave a tab with
     * unsaved edits.
     */
    private static void tab(SettaggiActivity s, String name) {
        TabLayout tabs = s.findViewById(R.id.tabs);
        tabs.getTabAt(tabs(s).indexOf(name)).select();
        Fixtures.waitFor(() -> true);
    }

    /**
     * Depth-first search for a shown TextView whose text equals text exactly. Children are
     * searched in order, so the first match in the tree wins, and null comes back when nothing
     * matches. isShown is false under a hidden parent too, so hidden subtrees give no match.
     */
    private static View find(View v, String text) {
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The grid cell showing text. */
    private static View cell(View grid, String text) {
        // Climbs from the matching text view through its parents until it reaches a
        // SynconeCampoView, so text must be shown inside one.
        View cell = find(grid, text);
        while (!(cell instanceof SynconeCampoView)) cell = (View) cell.getParent();
        return cell;
    }

    /** The cells of the grid row that shows text. */
    private static View row(View grid, String text) {
        // The parent of a cell holds every cell of its row. In the users grid, that holder's own
        // parent carries the row's check box.
        return (View) cell(grid, text).getParent();
    }

    /** Opens the grid cell showing text and types value into its editor. */
    private static void editCell(Activity a, View grid, String text, String value) {
        // The click opens the inline editor; setText replaces the whole value before OK commits
        // it.
        cell(grid, text).performClick();
        Fixtures.waitFor(() -> true);
        ((EditText) a.findViewById(R.id.editor_content).findViewById(R.id.value)).setText(value);
        a.findViewById(R.id.editor_content).findViewById(R.id.action_ok).performClick();
        Fixtures.waitFor(() -> true);
    }

    /**
     * Clicks a button of the latest dialog, which must be an androidx AlertDialog; button is one
     * of the DialogInterface.BUTTON_ constants.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Fixtures.waitFor(() -> true);
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads the first row of table that matches where with its single argument from the current
     * database, so it sees what the activity has saved. It overloads the view-based row helper.
     */
    private ContentValues row(String table, String where, String arg) {
        return Syncone.getFirst(DatabaseManager.getCurrentSynconeNN(app).modelForTable(table, null, null, where, new String[]{arg}));
    }

    @Test
    public void countersAndConstantsAreSavedWhenLeavingTheirTab() {
        Fixtures.localDemoDatabase(app, "Demo");
        SettaggiActivity s = openSettings();
        // A local, unpaid database: no users or archives.
        assertEquals(List.of("Info", "Sections", "Lists", "Tables", "Counters", "Constants", "Allocators", "Settings"), tabs(s));

        tab(s, "Counters");
        // Sets the cell showing 1 in the counters grid to 41; the later check shows that this cell
        // holds the Orders counter's value.
        editCell(s, s.findViewById(R.id.container), "1", "41");
        // Leaving the tab with an unsaved edit raises the pending-changes dialog; the positive
        // answer saves.
        tab(s, "Constants");
        assertEquals(app.getString(R.string.PENDING_CHANGES_TTL_SAVE), message(ShadowDialog.getLatestDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The value is read back from so_counters, so this proves the save happened on the tab
        // switch, before the screen closes.
        assertEquals(41L, (long) row("so_counters", "counterlabel = ?", "Orders").getAsLong("countervalue"));

        // The constants grid is now showing; its cell with 22 becomes 21, which the final check
        // finds as the VAT % value.
        editCell(s, s.findViewById(R.id.container), "22", "21");
        // Closing with a pending edit asks again; the positive answer saves and finishes the
        // activity.
        s.findViewById(R.id.close).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        assertEquals("21", row("so_constant", "constantdescription = ?", "VAT %").getAsString("constantvalue"));
    }

    @Test
    public void infoAndSectionsAreSavedOnClose() {
        Fixtures.localDemoDatabase(app, "Demo");
        // The user's permission bits, read before the screen opens, are the mask used by the
        // displayable checks.
        long user = DatabaseManager.getCurrentSynconeNN(app).getUserPermission();
        SettaggiActivity s = openSettings();
        // Edits Company name on the first tab; leaving for Sections and answering positive saves
        // it.
        RemindersTest.edit(s, "Company name", "Rossi Trading");
        tab(s, "Sections");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The query filters on the new name, so a row only comes back once the save has written
        // it.
        assertEquals("Rossi Trading", row("info", "azienda = ?", "Rossi Trading").getAsString("azienda"));

        // Turning off "Customers map" takes the user's permission bits out of its displayable.
        cell(row(s.findViewById(R.id.container), "Customers map"), "Yes").performClick();
        Fixtures.waitFor(() -> true);
        // The yes/no editor opens in editor_content; value_no followed by OK sets the cell to No.
        s.findViewById(R.id.editor_content).findViewById(R.id.value_no).performClick();
        s.findViewById(R.id.editor_content).findViewById(R.id.action_ok).performClick();
        Fixtures.waitFor(() -> true);
        s.findViewById(R.id.close).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Example with user 6 (binary 110): a displayable of 1 passes, since 1 & 6 is 0, while 7
        // would fail, since 7 & 6 is 6. Orders must keep every user bit, so its AND equals user.
        assertEquals(0L, row("so_forms", "formlabel = ?", "Customers map").getAsLong("displayable") & user);
        assertEquals(user, row("so_forms", "formlabel = ?", "Orders").getAsLong("displayable") & user);
    }

    @Test
    public void listEditorNeedsAValueThenSavesItAndTablesOpenTheirGrid() {
        Fixtures.localDemoDatabase(app, "Demo");
        SettaggiActivity s = openSettings();
        tab(s, "Lists");
        ListView lists = s.findViewById(R.id.container).findViewById(R.id.list);
        // Clicks the second entry of the lists list, which is Customer categories as the title
        // check shows, and builds the editor from the intent it started.
        lists.performItemClick(lists.getChildAt(1), 1, 1);
        ElenchiEditorActivity editor = Robolectric.buildActivity(ElenchiEditorActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("Customer categories", ((TextView) editor.findViewById(R.id.title)).getText().toString());
        // The stored value before any edit, kept to prove that a failed save leaves it unchanged.
        String before = row("so_lists", "listname = ?", "Customer categories").getAsString("listvalue");

        // Adds an empty row, so the close and the positive answer below must fail because the row
        // has no value.
        editor.findViewById(R.id.rows_add).performClick();
        Fixtures.waitFor(() -> true);
        editor.findViewById(R.id.close).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The error dialog's title is the empty mandatory field message, and the stored listvalue
        // still equals the copy taken before.
        assertEquals(app.getString(R.string.EMPTY_MANDATORY_FIELD), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(before, row("so_lists", "listname = ?", "Customer categories").getAsString("listvalue"));
        // Dismissed so the editor is in front again for the next edit.
        ShadowDialog.getLatestDialog().dismiss();

        // The new row is the last one; its value is its first cell.
        RecyclerView rows = editor.findViewById(R.id.rows);
        ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.cells)).getChildAt(0).performClick();
        Fixtures.waitFor(() -> true);
        ((EditText) editor.findViewById(R.id.editor_content).findViewById(R.id.value)).setText("Wholesale");
        // Confirms Wholesale as the new row's value; the later check looks for it under the v key
        // of the stored JSON.
        editor.findViewById(R.id.editor_content).findViewById(R.id.action_ok).performClick();
        Fixtures.waitFor(() -> true);
        editor.findViewById(R.id.close).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // With the value filled, the same close and positive answer succeed and the editor
        // finishes.
        assertTrue(editor.isFinishing());
        assertTrue(row("so_lists", "listname = ?", "Customer categories").getAsString("listvalue").contains("\"v\":\"Wholesale\""));

        tab(s, "Tables");
        ListView tables = s.findViewById(R.id.container).findViewById(R.id.list);
        // The first table opens a GridActivity, and its extras naming categorie show which table
        // the grid is for.
        tables.performItemClick(tables.getChildAt(0), 0, 0);
        Intent grid = shadowOf(s).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), grid.getComponent().getClassName());
        assertTrue(grid.getExtras().toString().contains("categorie"));
    }

    @Test
    public void generalTabSwitchesAutoSyncAndSetsTheCurrency() {
        Fixtures.localDemoDatabase(app, "Demo");
        SettaggiActivity s = openSettings();
        tab(s, "Settings");
        // The checkbox starts out matching the stored auto-sync setting, and a click flips that
        // setting at once, with no save step.
        CheckBox autoSync = s.findViewById(R.id.auto_sync);
        boolean was = SynconeAutoSync.isEnabled(app);
        assertEquals(was, autoSync.isChecked());
        autoSync.performClick();
        assertEquals(!was, SynconeAutoSync.isEnabled(app));

        // The currency dialog shows a list; the loop finds the index of US dollar - USD by its
        // exact item text.
        s.findViewById(R.id.currency_set).performClick();
        Fixtures.waitFor(() -> true);
        ListView currencies = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int usd = -1;
        for (int i = 0; i < currencies.getAdapter().getCount(); i++) if ("US dollar - USD".equals(currencies.getAdapter().getItem(i))) usd = i;
        // The item view comes from the adapter itself, so the click does not depend on which rows
        // the list has laid out.
        currencies.performItemClick(currencies.getAdapter().getView(usd, null, currencies), usd, usd);
        Fixtures.waitFor(() -> true);
        // The DONE toast confirms the change, which is then checked in so_fields.
        assertEquals(app.getString(R.string.DONE), ShadowToast.getTextOfLatestToast());
        // Every field stored with fieldtype 5 is checked for a param carrying CU2 set to USD.
        List<ContentValues> currencyFields = DatabaseManager.getCurrentSynconeNN(app).modelForTable("so_fields", null, null, "fieldtype = ?", new String[]{"5"});
        // The list must not be empty, or the loop below would pass without checking anything.
        assertFalse(currencyFields.isEmpty());
        for (ContentValues f : currencyFields) assertTrue(f.getAsString("param").contains("\"CU2\":\"USD\""));
    }

    @Test
    public void archivesTabAfterTheUnlockCreatesAnArchive() throws Exception {
        Fixtures.localDemoDatabase(app, "Demo");
        // The store owns the unlock and the user restores it.
        BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"unlock_full\",\"purchaseToken\":\"t1\"}", "sig"));
        // The test purchase is cleared in finally, so it cannot carry into later tests even if the
        // wait fails.
        try {
            // Started with recoverOnly, the purchase screen restores the existing purchase; the
            // wait ends once the unlock is recorded.
            Robolectric.buildActivity(PurchaseUnlockActivity.class, new Intent().putExtra("recoverOnly", true)).setup();
            Fixtures.waitFor(() -> PurchaseUnlock.isPurchased(app));
        } finally {
            BillingClient.clearTestPurchases();
        }
        // With the unlock, the Archives tab is offered, unlike the tab list of the local unpaid
        // database in the first test.
        SettaggiActivity s = openSettings();
        tab(s, "Archives");
        // rows_add opens a dialog asking for the archive name and its table.
        s.findViewById(R.id.container).findViewById(R.id.rows_add).performClick();
        Fixtures.waitFor(() -> true);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.nome)).setText("2023");
        Spinner table = d.findViewById(R.id.tabella);
        // Selects clienti by scanning the spinner items; if clienti appeared twice, the last one
        // would stay selected.
        for (int i = 0; i < table.getCount(); i++) if ("clienti".equals(table.getItemAtPosition(i))) table.setSelection(i);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Reads the archive back by name to check the chosen table was stored, then checks that
        // the grid shows the new name.
        ContentValues archive = row("so_archives", "archivename = ?", "2023");
        assertEquals("clienti", archive.getAsString("tablename"));
        assertNotNull(find(s.findViewById(R.id.container), "2023"));
    }

    /**
     * A user counts only if a so_users row has that username and eli 0; the cloud tests check
     * additions and removals through this.
     */
    private boolean hasUser(Database db, String email) {
        return !db.syncone(app).modelForTable("so_users", null, null, "username = ? AND eli = 0", new String[]{email}).isEmpty();
    }

    @Test
    public void cloudUsersAreAddedAndRemovedThroughTheServer() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        // The guest address is random, so each run uses an address that no earlier run has added.
        String me = UserLoginManager.getUser(app).email, guest = UUID.randomUUID() + "@example.com";
        SettaggiActivity s = openSettings();
        // For a cloud database the Users tab comes second.
        assertEquals("Users", tabs(s).get(1));
        tab(s, "Users");
        View grid = s.findViewById(R.id.container);
        // The logged user cannot remove himself.
        ((View) row(grid, me).getParent()).findViewById(R.id.check).performClick();
        // Removing the logged-in user must stop with the admin error dialog instead of deleting.
        grid.findViewById(R.id.rows_remove).performClick();
        Fixtures.waitFor(() -> true);
        assertEquals(app.getString(R.string.SETTAGGI_UTENTI_ELIMINA_ADMIN_ERROR), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // Adds the guest through the add-user dialog; the guest is saved only when the screen
        // closes with a positive answer.
        grid.findViewById(R.id.rows_add).performClick();
        Fixtures.waitFor(() -> true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email)).setText(guest);
        answer(DialogInterface.BUTTON_POSITIVE);
        s.findViewById(R.id.close).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Saving goes through the server, so the test waits first for the screen to finish and
        // then for the guest to appear in the local so_users.
        Fixtures.waitFor(s::isFinishing);
        Fixtures.waitFor(() -> hasUser(db, guest));

        // A fresh settings screen, built without an intent, shows the synced users, including the
        // guest.
        s = Robolectric.buildActivity(SettaggiActivity.class).setup().get();
        tab(s, "Users");
        grid = s.findViewById(R.id.container);
        ((View) row(grid, guest).getParent()).findViewById(R.id.check).performClick();
        grid.findViewById(R.id.rows_remove).performClick();
        Fixtures.waitFor(() -> true);
        s.findViewById(R.id.close).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Fixtures.waitFor(s::isFinishing);
        // The removal also goes through the server, so the test waits for the guest to drop out
        // and then checks that the logged-in user stays.
        Fixtures.waitFor(() -> !hasUser(db, guest));
        assertTrue(hasUser(db, me));
    }

    @Test
    public void inviteWizardAfterANewCloudDatabaseAddsTheUser() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        String guest = UUID.randomUUID() + "@example.com";
        // As PurchaseCloudActivity asks after creating a cloud database.
        HomeActivity.requestLaunchAddUsers(true);
        HomeActivity home = RemindersTest.home().get();
        // A second of looper time lets the home screen start the wizard it was asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fixtures.waitFor(() -> true);
        Intent wizard = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateDatabaseSettaggiUtentiActivity.class.getName(), wizard.getComponent().getClassName());
        CreateDatabaseSettaggiUtentiActivity w = Robolectric.buildActivity(CreateDatabaseSettaggiUtentiActivity.class, wizard).setup().get();
        Fixtures.waitFor(() -> true);
        // The wizard lists the existing users, and the logged-in user must be among them.
        assertNotNull(find(w.findViewById(R.id.list_esistenti), UserLoginManager.getUser(app).email));
        // add_user adds an entry with an email field to the list, which then receives the guest
        // address.
        w.findViewById(R.id.add_user).performClick();
        Fixtures.waitFor(() -> true);
        ((EditText) w.findViewById(R.id.list).findViewById(R.id.email)).setText(guest);
        // save finishes the wizard, but the guest reaches so_users only after the server has taken
        // it, hence the second wait.
        w.findViewById(R.id.save).performClick();
        Fixtures.waitFor(w::isFinishing);
        Fixtures.waitFor(() -> hasUser(db, guest));
    }
}
