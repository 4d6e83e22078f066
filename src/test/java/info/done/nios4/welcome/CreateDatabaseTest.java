/*
 * Drives the creation of a new local database through CreateDatabaseActivity under a paused main
 * looper, against a server started before every test. The first test comes from the welcome
 * screen's guest choice and picks a template from the web list. The second comes from Home's
 * sidebar, browses for a template file and checks label validation against local and master
 * databases. The third shows that a browsed package is refused and leaves no database. The helpers
 * run queued main-thread work, read and dismiss the latest dialog, and find a field of the info
 * form by its label.
 */
package info.done.nios4.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.home.DatabasesTest;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.syncone.SynconeCampoView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** New local database: template from the web list or a file, label checks, template loading, settings steps. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CreateDatabaseTest {

    /**
     * Runs before each test, so the template web list, the downloaded zip files and the master
     * calls always have a server to answer them.
     */
    @Before
    public void server() {
        Fixtures.startServer();
    }

    /**
     * With LooperMode PAUSED, work posted to the main thread runs only when the looper is idled;
     * this runs everything queued so far, so the effects of a click are in place before the next
     * step or assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // Waits for a dialog that is showing, not just one that exists. Dismissing it below is
        // what lets a later call wait for a fresh dialog instead of returning this one again.
        Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        // Runs the dismissal and anything it posted before the test goes on typing or clicking.
        idle();
        return message;
    }

    /** The field view labelled label in the info step's record form. */
    private static SynconeCampoView campoView(Activity a, String label) {
        RecyclerView list = a.findViewById(R.id.panel_content_list);
        // A RecyclerView creates its row views only during layout, so without this measure and
        // layout pass getChildCount would be 0; the 720 by up to 20000 pixel box lets enough rows
        // be bound to reach the wanted field.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = list.getChildAt(i).findViewById(R.id.container);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Every child of a row's container is cast to SynconeCampoView; the label is
                // matched with contentEquals because getText returns a CharSequence.
                SynconeCampoView v = (SynconeCampoView) row.getChildAt(j);
                if (label.contentEquals(((TextView) v.findViewById(R.id.etichetta)).getText())) return v;
            }
        }
        // Reached when no bound row holds a field with that label, so a renamed or missing field
        // fails the test here.
        throw new AssertionError("no field " + label);
    }

    @Test
    public void guestCreatesLocalDatabaseFromWebTemplate() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.proceed).performClick();
        idle();
        welcome.findViewById(R.id.choice_guest).performClick();
        Intent guest = shadowOf(welcome).getNextStartedActivity();
        CreateDatabaseActivity a = (CreateDatabaseActivity) Robolectric.buildActivity(
                Class.forName(guest.getComponent().getClassName()).asSubclass(CreateDatabaseActivity.class), guest).setup().get();
        a.findViewById(R.id.template_web).performClick();
        idle();
        WebView web = a.findViewById(R.id.web_view);
        String page = IOUtils.toString(new URL(shadowOf(web).getLastLoadedUrl()), StandardCharsets.UTF_8);
        Matcher link = Pattern.compile("href=\"(template://[^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // A tap on the link
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
        // The tip_info view appears only after the database has been created from the template and
        // the intro step is shown.
        Fixtures.waitFor(() -> a.findViewById(R.id.tip_info) != null);

        Database db = DatabaseManager.getCurrentDatabase(a);
        assertEquals("Demo", db.label);
        assertTrue(db.local);
        assertTrue(db.syncone(a).modelHasRecords("clienti", null, null));

        a.findViewById(R.id.proceed).performClick(); // intro -> info
        idle();
        // The user fills in the company name of the info record, then goes on: the record is saved
        campoView(a, "Company name").performClick();
        idle();
        ((EditText) a.findViewById(R.id.editor_content).findViewById(R.id.value)).setText("Rossi Srl");
        a.findViewById(R.id.editor_content).findViewById(R.id.action_ok).performClick();
        idle();
        a.findViewById(R.id.proceed).performClick(); // info -> counters
        // Waits both for the counters step layout and for the info record to be written, since the
        // save and the step change finish separately.
        Fixtures.waitFor(() -> a.findViewById(R.id.main_scroll) != null && db.syncone(a).modelHasRecords("info", null, null));
        // The value typed into Company name is stored in the azienda column of the single info
        // record.
        assertEquals("Rossi Srl", db.syncone(a).modelForTable("info", null, null, null, null).get(0).getAsString("azienda"));
        a.findViewById(R.id.proceed).performClick(); // counters -> constants
        idle();
        a.findViewById(R.id.proceed).performClick(); // constants -> end
        idle();
        // At the end the activity closes and starts Home.
        assertTrue(a.isFinishing());
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void newDatabaseFromSidebarWithBrowsedTemplateChecksTheLabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A random address keeps repeated runs against the same server from hitting an account
        // that already exists.
        String email = "c" + UUID.randomUUID() + "@example.com";
        WelcomeTest.master("user_signup", "", "{\"email\":\"" + email + "\",\"password\":\"pw\",\"no_email_confirmation\":true}");
        JSONObject login = WelcomeTest.master("user_login", "&email=" + email + "&password=pw", null);
        // Stores the login by mapping the master's JSON reply through Gson onto LoginResponse, as
        // a logged-in user.
        UserLoginManager.update(app, new Gson().fromJson(login.toString(), UserLoginManager.LoginResponse.class));
        Fixtures.localDemoDatabase(app, "Shop");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DatabasesTest.settle();
        DatabasesTest.openLocalDatabases(home);
        home.findViewById(R.id.add_database).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateDatabaseTransparentActivity.class.getName(), intent.getComponent().getClassName());
        CreateDatabaseActivity a = Robolectric.buildActivity(CreateDatabaseTransparentActivity.class, intent).setup().get();

        // Granted before the browse click, which then starts an activity for a result, read below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.template_browse).performClick();
        idle();
        Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
        // Hands back, as the picker's result, the URI of the downloaded DEMO.zip template.
        shadowOf(a).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(DatabasesTest.download("/web/template/DEMO.zip")));
        idle();

        EditText name = a.findViewById(R.id.name);
        // A blank name gives INVALID_DATA; " shop " then gives CREATE_DATABASE_LABEL_EXISTS
        // against the local Shop, so the label is compared after trimming and without regard to
        // case.
        name.setText("  ");
        a.findViewById(R.id.proceed).performClick();
        assertEquals(a.getString(R.string.INVALID_DATA), dialogMessage());
        name.setText(" shop ");
        a.findViewById(R.id.proceed).performClick();
        assertEquals(a.getString(R.string.CREATE_DATABASE_LABEL_EXISTS), dialogMessage());
        // A cloud database of the user that this device doesn't know yet: the master finds the duplicate
        WelcomeTest.master("db_create_cloud_zero", "&token=" + login.getJSONObject("user").getString("token"),
                "{\"seed\":\"DEMO\",\"options\":{\"dblabel\":\"Remote\"}}");
        // remote matches the cloud database labelled Remote that was just created on the master
        // for this user, although this device does not know it.
        name.setText("remote");
        a.findViewById(R.id.proceed).performClick();
        assertEquals(a.getString(R.string.CREATE_DATABASE_LABEL_EXISTS), dialogMessage());

        name.setText("Warehouse");
        a.findViewById(R.id.proceed).performClick();
        Fixtures.waitFor(() -> a.findViewById(R.id.tip_info) != null);
        Database db = DatabaseManager.getCurrentDatabase(a);
        assertEquals("Warehouse", db.label);
        assertTrue(db.local);
        assertTrue(db.syncone(a).modelHasRecords("clienti", null, null));

        // Skip jumps ahead to the constants step, and the proceed click after it ends the flow.
        a.findViewById(R.id.skip).performClick(); // to the constants
        idle();
        a.findViewById(R.id.proceed).performClick();
        idle();
        // Home, below, already shows the new database
        assertTrue(a.isFinishing());
        // No activity is started at the end of this path, unlike the guest path, which starts
        // Home.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aPackageBrowsedAsTemplateIsRefusedAndLeavesNoDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built without an intent, as a plain CreateDatabaseActivity.
        CreateDatabaseActivity a = Robolectric.buildActivity(CreateDatabaseActivity.class).setup().get();
        a.findViewById(R.id.template_browse).performClick();
        idle();
        Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(DatabasesTest.download("/web/package/notes.zip")));
        assertEquals(a.getString(R.string.NOT_A_TEMPLATE), dialogMessage());
        // After the refusal no database is saved and none is set as current.
        assertTrue(DatabaseManager.getDatabases(app).isEmpty());
        assertNull(DatabaseManager.getCurrentDatabase(app));
    }
}
