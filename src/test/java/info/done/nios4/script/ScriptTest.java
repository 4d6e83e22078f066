/*
 * Runs end-to-end checks of Lua scripts under Robolectric with a paused main looper. Each test
 * stores one or more scripts in so_scriptslua through script, unlocks the purchase, then drives
 * the real activities by clicks. It then checks the toasts, dialogs, files or record fields that
 * the scripts produce. Because the looper is paused, helpers such as settle and assertToasts
 * advance the main looper clock so that posted work and queued toasts actually run. Toast checks
 * only confirm that a text appeared at some point, not when it appeared or in what order.
 */
package info.done.nios4.script;

import static info.done.nios4.report.ReportTest.clickMenu;
import static info.done.nios4.report.ReportTest.field;
import static info.done.nios4.report.ReportTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.report.ReportTest;
import info.done.syncone.Syncone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Lua scripts: program actions from a module, data form, web request, XML save, e-mail, buttons, row scripts, open and sync events. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScriptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The demo database and its Syncone are rebuilt before every test; script writes its rows
     * through this Syncone.
     */
    private Database db;
    private Syncone syncone;

    @Before
    public void demo() {
        db = Fixtures.localDemoDatabase(app, "Scripts");
        syncone = db.syncone(app);
    }

    /** The DEMO program action runs from a module's menu once scripts are bought; before, the menu has no scripts. */
    @Test
    public void programActionRunsFromTheModuleMenu() {
        HomeActivity home = home();
        // The actions popup is opened before the unlock, so its Run script entry must be absent
        // here.
        openModule(home, "Customers").requireView().findViewById(R.id.actions).performClick();
        assertFalse(texts(popup()).contains(app.getString(R.string.SCRIPT_RUN)));

        PurchaseUnlock.setPurchased(app, true);
        // runProgramAction opens the Customers module again and goes through Run script to the
        // named script, which is offered only after the unlock above.
        runProgramAction(home, "Count customers");
        // The first text comes from the script in the Scripts fixture and the second from the
        // runner once the script ends; the expected count of 2 is the fixture's customer count.
        assertToasts("Customers: 2", "Script \"Count customers\" completed.");
    }

    /** A program action asks through a data form, reads the stand-in server's JSON and saves an XML file. */
    @Test
    public void dataFormWebRequestAndXmlSave() throws Exception {
        // The script returns early when the form is closed with the X. Otherwise it fetches a JSON
        // list with sendget, builds one template element from each item's label, and saves the
        // document under the typed file name plus .xml.
        script("d9000000-0000-4000-8000-0000000000a1", "Export templates", "**NIOS4", ScriptUtils.TIPO_AZIONE_PROGRAMMA,
                "local f = program.newdataform()\n"
                        + "f.settitle(\"Export\")\n"
                        + "f.addfieldtext(\"File name\", \"name\", \"out\")\n"
                        + "f.show()\n"
                        + "if f.closewithx then return end\n"
                        + "local list = program.newhttprequest().sendget(\"" + Fixtures.SERVER + "/web/templates.json\", true)\n"
                        + "local x = program.newxmldocument()\n"
                        + "local root = x.createelement(\"templates\")\n"
                        + "for _, t in ipairs(list) do\n"
                        + "  local e = x.createelement(\"template\")\n"
                        + "  e.setvalue(t.label)\n"
                        + "  root.appendchild(e)\n"
                        + "end\n"
                        + "x.appendchild(root)\n"
                        + "x.save(f.getvalue(\"name\") .. \".xml\")\n");
        PurchaseUnlock.setPurchased(app, true);
        // Granted before the run so the script's save into the public Documents directory has the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runProgramAction(home(), "Export templates");

        // f.show() makes the script start ScriptDataFormActivity. Robolectric only records started
        // activities, so the test builds that activity itself from the recorded intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScriptDataFormActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ScriptDataFormActivity> controller = Robolectric.buildActivity(ScriptDataFormActivity.class, next).setup();
        // An always-true condition makes this wait only a chance for queued work to run before the
        // next step.
        Fixtures.waitFor(() -> true);
        ScriptDataFormActivity form = controller.recreate().get(); // a rotation keeps the form's fields
        Fixtures.waitFor(() -> true);
        assertEquals("Export", ((TextView) form.findViewById(R.id.title)).getText().toString());
        // Clicking the field opens the inline editor in editor_content. The typed demo replaces
        // the default out, so the file becomes demo.xml rather than out.xml.
        field(form.findViewById(R.id.list), "File name").performClick();
        Fixtures.waitFor(() -> true);
        View editor = form.findViewById(R.id.editor_content);
        ((EditText) editor.findViewById(R.id.value)).setText("demo");
        editor.findViewById(R.id.action_ok).performClick();
        Fixtures.waitFor(() -> true);
        // Confirming the form resumes the script, which continues past the closewithx check to the
        // web request and the save.
        form.findViewById(R.id.confirm).performClick();

        // The expected path joins the public Documents directory with the typed name demo and the
        // .xml suffix that the script appends.
        File xml = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "demo.xml");
        // The script finishes after the confirm click returns, so the test waits for the file to
        // exist before reading it.
        Fixtures.waitFor(xml::exists);
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // The whole text is passed as the failure message, so a missing Demo element (a label from
        // templates.json) shows what was actually saved.
        assertTrue(text, text.contains("<template>Demo</template>"));
        // After the save, a dialog reports the file's place in the relative form
        // Documents/demo.xml.
        Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.SCRIPT_FILE_SAVED_IN, "Documents/demo.xml"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** A button field runs its actions in order: a script writing through dataview, then a field assignment. */
    @Test
    public void buttonRunsScriptThenSetsField() throws Exception {
        // The script reads nome and writes note through dataview, which is the record open in the
        // detail screen.
        script("d9000000-0000-4000-8000-0000000000b1", "Check customer", "clienti", ScriptUtils.TIPO_NESSUNO,
                "dataview.setvalue(\"note\", \"Checked \" .. dataview.getvalue(\"nome\"))\n");
        // The new field starts as a copy of every column of the clienti note field. The new gguid
        // and fieldname make it a separate record, and fieldlabel gives the Check text that the
        // test clicks.
        ContentValues button = new ContentValues(Syncone.getFirst(syncone.modelForTable("so_fields", null, null,
                "tablename = ? AND fieldname = ?", new String[]{"clienti", "note"})));
        button.put("gguid", "d9000000-0000-4000-8000-0000000000b2");
        button.put("fieldname", "check");
        button.put("fieldlabel", "Check");
        button.put("fieldtype", 33);
        // ACTIONS run in list order. The first names the script by its gguid; the second assigns
        // 000 to telefono, which the Phone assertion checks.
        button.put("param", "{\"ACTIONS\":[{\"type\":2,\"param\":\"d9000000-0000-4000-8000-0000000000b1\"},{\"type\":3,\"param\":\"[telefono]=000\"}]}");
        syncone.updateRecords("so_fields", Collections.singletonList(button));
        PurchaseUnlock.setPurchased(app, true);

        // Opens this customer for editing; its nome is the Rossi Srl that appears in the expected
        // note.
        DettaglioActivity a = Robolectric.buildActivity(DettaglioActivity.class,
                DettaglioActivity.buildIntentForEditing(app, "clienti", "d5000000-0000-4000-8000-000000000001")).setup().get();
        Fixtures.waitFor(() -> true);
        field(a.findViewById(R.id.panel_content_list), "Check").performClick();
        Fixtures.waitFor(() -> true);
        // Checked Rossi Srl is the script's concatenation of Checked with the record's nome. The
        // expected strings end in a bar because they are compared with the output of texts.
        assertEquals("Checked Rossi Srl|", texts(field(a.findViewById(R.id.panel_content_list), "Notes").findViewById(R.id.text)));
        assertEquals("000|", texts(field(a.findViewById(R.id.panel_content_list), "Phone").findViewById(R.id.text)));
    }

    /** A row script of the order rows grid changes the selected row through datarow. */
    @Test
    public void rowScriptChangesTheSelectedRow() throws Exception {
        // The script is stored for ordini_rows, the rows grid of the order opened below; datarow
        // is the row selected in that grid.
        script("d9000000-0000-4000-8000-0000000000c1", "Double quantity", "ordini_rows", ScriptUtils.TIPO_AZIONE_RIGA_TABELLA,
                "datarow.setvalue(\"quantita\", datarow.getvalue(\"quantita\") * 2)\n");
        PurchaseUnlock.setPurchased(app, true);
        DettaglioActivity a = Robolectric.buildActivity(DettaglioActivity.class,
                DettaglioActivity.buildIntentForEditing(app, "ordini", "d6000000-0000-4000-8000-000000000001")).setup().get();
        Fixtures.waitFor(() -> true);
        RecyclerView rows = a.findViewById(R.id.rows);
        // Without a layout pass the RecyclerView has created no child views, so getChildAt(0)
        // would find nothing to click.
        layout(rows);
        // Ticking the first row's check selects it, making it the row that datarow refers to when
        // the script runs.
        rows.getChildAt(0).findViewById(R.id.check).performClick();
        Fixtures.waitFor(() -> true);
        // rows_scripts opens a popup listing the row scripts, and clickMenu picks the one stored
        // above.
        a.findViewById(R.id.rows_scripts).performClick();
        clickMenu(popup(), "Double quantity");
        assertToasts("Script \"Double quantity\" completed.");
        // Laid out again so that the first child shows the row as the script left it.
        layout(rows);
        // The second text is the quantity after doubling, so 8 means the first row's quantity went
        // from 4 to 8.
        assertTrue(texts(rows.getChildAt(0)), texts(rows.getChildAt(0)).startsWith("Chair|8"));
    }

    /** Program-open scripts run when the home screen starts, database-open scripts when a database is opened. */
    @Test
    public void openEventsRunTheirScripts() throws Exception {
        // Both scripts are stored before the home screen starts, because they fire on events
        // rather than from a menu.
        script("d9000000-0000-4000-8000-0000000000d1", "On start", "**NIOS4", ScriptUtils.TIPO_APERTURA_PROGRAMMA, "program.showwarning(\"Program opened\")\n");
        script("d9000000-0000-4000-8000-0000000000d2", "On open", "**NIOS4", ScriptUtils.TIPO_APERTURA_DATA_BASE, "program.showwarning(\"Database opened: \" .. program.getusername())\n");
        PurchaseUnlock.setPurchased(app, true);
        home();
        assertToasts("Program opened");
        // Starting the home screen alone must not fire the database-open script.
        assertFalse(ShadowToast.showedToast("Database opened: " + syncone.getUserInfo().getAsString("username")));
        // Clearing the current database and then setting it again counts as opening it, so the
        // toast is expected only after the second call.
        DatabaseManager.setCurrentDatabase(app, (String) null);
        DatabaseManager.setCurrentDatabase(app, db.name);
        assertToasts("Database opened: " + syncone.getUserInfo().getAsString("username"));
    }

    /** A script asking for a sync: once it ends the sync runs, and the scripts of the sync events follow with their data. */
    @Test
    public void forcedSyncRunsTheSyncEventScripts() throws Exception {
        // forcesync only asks for a sync; the sync itself runs after the script has completed.
        script("d9000000-0000-4000-8000-0000000000f1", "Sync now", "**NIOS4", ScriptUtils.TIPO_AZIONE_PROGRAMMA, "program.forcesync()\n");
        // The length of datasync.datalist counts the received rows, so the expected 0 means this
        // sync brought no new rows.
        script("d9000000-0000-4000-8000-0000000000f2", "Received", "**NIOS4", ScriptUtils.TIPO_RICEZIONE_NUOVI_DATI_SYNC,
                "program.showwarning(\"New rows: \" .. #datasync.datalist)\n");
        script("d9000000-0000-4000-8000-0000000000f3", "Sync end", "**NIOS4", ScriptUtils.TIPO_FINE_SINCRONIZZAZIONE, "program.showwarning(\"Sync finished\")\n");
        PurchaseUnlock.setPurchased(app, true);
        runProgramAction(home(), "Sync now");
        // showedToast checks each text on its own, so this confirms that all three appeared but
        // not in which order.
        assertToasts("Script \"Sync now\" completed.", "New rows: 0", "Sync finished");
    }

    /** A script's e-mail goes through the mail library; a refused SMTP connection comes back as false with the reason. */
    @Test
    public void emailSendReportsItsFailure() throws Exception {
        // Port 1 on the loopback address makes the connection fail, so send returns false and
        // messageerror holds a non-empty reason.
        script("d9000000-0000-4000-8000-0000000000e1", "Mail", "**NIOS4", ScriptUtils.TIPO_AZIONE_PROGRAMMA,
                "local m = program.newemail()\n"
                        + "m.smtpserver = \"127.0.0.1\"\n"
                        + "m.portserver = 1\n"
                        + "m.sendfrom = \"app@example.com\"\n"
                        + "m.sendto = \"office@example.com\"\n"
                        + "m.subject = \"Customers\"\n"
                        + "m.body = \"Hello\"\n"
                        + "local ok = m.send()\n"
                        + "program.showwarning(tostring(ok) .. (m.messageerror ~= \"\" and \", with a reason\" or \"\"))\n");
        PurchaseUnlock.setPurchased(app, true);
        runProgramAction(home(), "Mail");
        // The mail library answers on the main thread after its timeout.
        Fixtures.waitFor(() -> {
            // Each round advances the main looper by one second until the completion toast has
            // appeared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowToast.showedToast("Script \"Mail\" completed.");
        });
        // false, with a reason shows both that send returned false and that messageerror was not
        // empty.
        assertToasts("false, with a reason");
    }

    // ---- helpers

    private void script(String gguid, String name, String table, int type, String body) throws Exception {
        // Stores one script row in so_scriptslua, with the body wrapped as JSON under BODY and
        // encrypted by ReportTest.encrypt. gguid is the key that the button test names in its
        // ACTIONS, and each test pairs the table and type with where it uses the script. The
        // assert fails the test if updateRecords reports failure.
        ContentValues cv = new ContentValues();
        cv.put("gguid", gguid);
        cv.put("scriptname", name);
        cv.put("tablename", table);
        cv.put("scripttype", type);
        cv.put("scriptenable", Integer.MAX_VALUE);
        cv.put("scriptclient", 31);
        cv.put("scriptbody", ReportTest.encrypt(new JSONObject().put("BODY", body).toString()));
        assertTrue(syncone.updateRecords("so_scriptslua", Collections.singletonList(cv)));
    }

    /**
     * Starts HomeActivity through its full lifecycle and settles the looper, so startup work,
     * including program-open scripts, has run before the test continues.
     */
    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    /**
     * Advances the paused main looper by one second and then gives waitFor a pass, so both delayed
     * posts and queued tasks get to run.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fixtures.waitFor(() -> true);
    }

    /** Customers module -> actions -> Run script -> name. */
    private void runProgramAction(HomeActivity home, String name) {
        // popup always takes the latest popup window, so the second clickMenu works on the submenu
        // opened by the first.
        openModule(home, "Customers").requireView().findViewById(R.id.actions).performClick();
        clickMenu(popup(), app.getString(R.string.SCRIPT_RUN));
        clickMenu(popup(), name);
    }

    /**
     * Clicks the module list entry whose formlabel equals label and returns whatever fragment then
     * sits in R.id.content. Entries that are not ContentValues are skipped. The loop does not stop
     * at a match, so every entry with that label is clicked.
     */
    private static androidx.fragment.app.Fragment openModule(HomeActivity home, String label) {
        ListView moduli = home.findViewById(R.id.moduli_list);
        for (int i = 0; i < moduli.getAdapter().getCount(); i++) {
            Object item = moduli.getAdapter().getItem(i);
            if (item instanceof ContentValues && label.equals(((ContentValues) item).getAsString("formlabel"))) {
                // The view argument is null, and the click goes through the list's item-click
                // handling with both position and id equal to i.
                moduli.performItemClick(null, i, i);
            }
        }
        settle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Measures and lays out the view at a fixed 3000 by 3000 pixels, so a RecyclerView creates
     * child views for the rows the tests read.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 3000, 3000);
    }

    /**
     * Returns the content view of the most recently shown popup; callers must have opened the
     * popup with a click just before.
     */
    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Each text was shown as a toast (ToastQueue spaces toasts out in time). */
    private static void assertToasts(String... texts) {
        // Thirty seconds of looper time lets every queued toast be shown. showedToast then matches
        // any toast shown so far in the test, not only the latest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        for (String t : texts) assertTrue(t + " not shown", ShadowToast.showedToast(t));
    }
}
