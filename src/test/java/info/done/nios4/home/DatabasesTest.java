/*
 * Drives Home's database features through its real views under Robolectric with a paused main
 * looper. Each test seeds local demo databases through Fixtures, builds HomeActivity, taps the
 * sidebar or the help menu, and then checks DatabaseManager, the files on disk, the started
 * intents, dialogs and toasts. Because the looper is paused, nothing posted by a tap runs until
 * the clock is advanced, so settle follows every interaction. The Fixtures server is started
 * before each test; the package, MyNios and template flows download from it or talk to it.
 */
package info.done.nios4.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.welcome.CreateDatabaseTransparentActivity;
import info.done.nios4.welcome.WelcomeTest;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Home's databases: pick, rename and delete from the sidebar; install a package; export. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DatabasesTest {

    private Application app;

    @Before
    public void setUp() {
        // The Robolectric application for the current test, passed as context to Fixtures,
        // DatabaseManager and the shadows.
        app = RuntimeEnvironment.getApplication();
        Fixtures.startServer();
    }

    /** Lets animations and posted work run. */
    public static void settle() {
        // Advances the paused main looper by two seconds of simulated time, running every message
        // and animation frame due in that window; work posted further ahead stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Fixtures.waitFor(() -> true);
    }

    /** Opens Home's sidebar menu and its local database list, as a user taps them. */
    public static RecyclerView openLocalDatabases(HomeActivity home) {
        // The database button opens the sidebar menu; settling lets its fragment transaction and
        // animation finish before the menu list is read.
        home.findViewById(R.id.database_button).performClick();
        settle();
        View menu = home.findViewById(R.id.menu_container);
        ListView list = menu.findViewById(R.id.list_a);
        String label = home.getString(R.string.LOCAL_SISTEMI_SECTION);
        // Rows are built from the adapter instead of read as list children, so this works even
        // when the ListView has not been laid out; the loop does not stop at a match, so a label
        // listed twice would be clicked twice.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.contentEquals(((TextView) row.findViewById(R.id.label)).getText())) list.performItemClick(row, i, i);
        }
        settle();
        return home.findViewById(R.id.databases_list);
    }

    /** The row of the database list showing that label. */
    private static View row(RecyclerView databases, String label) {
        // 360dp at xhdpi is 2 × 360 = 720 pixels, the test screen's width; laying out up to 4000
        // pixels tall makes the RecyclerView bind a child for every row, which the search below
        // needs.
        databases.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        databases.layout(0, 0, 720, 4000);
        for (int i = 0; i < databases.getChildCount(); i++) {
            View row = databases.getChildAt(i);
            if (label.contentEquals(((TextView) row.findViewById(R.id.label)).getText())) return row;
        }
        throw new AssertionError("no database " + label);
    }

    /** Taps Home's help icon, then the item of its menu labelled label. */
    private static void helpMenu(HomeActivity home, String label) {
        home.findViewById(R.id.help_icon).performClick();
        settle();
        // The help menu opens in a popup window, which Robolectric records on the application
        // shadow rather than among the activity's views.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content.findViewById(R.id.list_a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (label.contentEquals(((TextView) item.findViewById(R.id.label)).getText())) {
                list.performItemClick(item, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** A zip the stand-in serves, saved as a file the user could pick. */
    public static Uri download(String path) throws Exception {
        // The temporary file ends in .zip and is deleted when the JVM exits; its file Uri is what
        // a document picker would return as its result data.
        File f = File.createTempFile("download", ".zip");
        f.deleteOnExit();
        FileUtils.copyURLToFile(new URL(Fixtures.SERVER + path), f);
        return Uri.fromFile(f);
    }

    @Test
    public void pickLocalDatabaseFromSidebar() {
        // Office is created second and is the row shown checked; Shop starts unchecked.
        Database shop = Fixtures.localDemoDatabase(app, "Shop");
        Fixtures.localDemoDatabase(app, "Office");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        RecyclerView databases = openLocalDatabases(home);
        assertEquals(View.VISIBLE, row(databases, "Office").findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, row(databases, "Shop").findViewById(R.id.check).getVisibility());

        // The row is looked up again because row() measures and lays out the list afresh each
        // call.
        row(databases, "Shop").performClick();
        settle();
        assertEquals(shop.name, DatabaseManager.getCurrentDatabase(app).name);
    }

    @Test
    public void renameThenDeleteLocalDatabase() {
        Database shop = Fixtures.localDemoDatabase(app, "Shop");
        Database office = Fixtures.localDemoDatabase(app, "Office");
        // A local database's data lives in a .sqlite file under the app's database directory,
        // named by the database name rather than its label.
        File sqlite = app.getDatabasePath(office.name + ".sqlite");
        assertTrue(sqlite.exists());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        RecyclerView databases = openLocalDatabases(home);

        row(databases, "Office").findViewById(R.id.edit).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText label = dialog.findViewById(R.id.label);
        assertEquals("Office", label.getText().toString());
        // The surrounding spaces check that the label is trimmed when saved: " Head office "
        // becomes "Head office".
        label.setText(" Head office ");
        dialog.findViewById(R.id.save).performClick();
        settle();
        assertEquals("Head office", DatabaseManager.getDatabase(app, office.name).label);

        // Finding the row by its new label also checks that the list refreshed after the rename.
        row(databases, "Head office").findViewById(R.id.edit).performClick();
        settle();
        // Delete in the edit dialog does not act at once; it opens an AlertDialog whose positive
        // button performs the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(DatabaseManager.getDatabase(app, office.name));
        assertFalse(sqlite.exists());
        // Once Office is removed, its file is gone too and Shop, the remaining database, is the
        // current one.
        assertEquals(shop.name, DatabaseManager.getCurrentDatabase(app).name);
    }

    @Test
    public void installPackageFromFile_aTemplateBouncesToNewDatabase() throws Exception {
        Database shop = Fixtures.localDemoDatabase(app, "Shop");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();

        helpMenu(home, app.getString(R.string.ADD_PACKAGE));
        Intent browse = shadowOf(home).getNextStartedActivityForResult().intent;
        // The started intent is a chooser that wraps the GET_CONTENT request in EXTRA_INTENT, so
        // the action is read from the inner intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) browse.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Robolectric launches no picker, so the result is delivered by hand carrying the
        // downloaded package's Uri.
        shadowOf(home).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(download("/web/package/notes.zip")));
        // Installing runs in the background; the wait ends once the package's note_clienti table
        // exists in Shop's schema.
        Fixtures.waitFor(() -> shop.syncone(app).tableInfo("note_clienti").size() > 0);
        // The success toast is posted after the install work completes, so ten seconds of looper
        // time are run before looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.PACKAGE_SUCCESS)));

        // A template picked as a package opens the new local database wizard on it
        helpMenu(home, app.getString(R.string.ADD_PACKAGE));
        browse = shadowOf(home).getNextStartedActivityForResult().intent;
        // Empties the record of started activities, so the next one seen is the one the template
        // triggers rather than an earlier entry.
        shadowOf(app).clearNextStartedActivities();
        Uri template = download("/web/template/DEMO.zip");
        shadowOf(home).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(template));
        // Template handling is asynchronous; peeking leaves the intent queued so
        // getNextStartedActivity can read it next.
        Fixtures.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateDatabaseTransparentActivity.class.getName(), create.getComponent().getClassName());
        // promptLabel makes the new-database screen ask for a label, and templateFileUri carries
        // the same Uri that was picked.
        assertTrue(create.getBooleanExtra("promptLabel", false));
        assertEquals(template, create.getParcelableExtra("templateFileUri"));
    }

    @Test
    public void installPackageFromMyNios() throws Exception {
        Database shop = Fixtures.localDemoDatabase(app, "Shop");
        // A random address signs up a new user on each run, so reruns never meet an existing
        // account.
        String email = "n" + UUID.randomUUID() + "@example.com";
        WelcomeTest.master("user_signup", "", "{\"email\":\"" + email + "\",\"password\":\"pw\",\"no_email_confirmation\":true}");
        // The login reply is stored as the app stores its own, so Home starts with a logged user
        // whose token MyNios uses.
        UserLoginManager.update(app, new Gson().fromJson(WelcomeTest.master("user_login", "&email=" + email + "&password=pw", null).toString(),
                UserLoginManager.LoginResponse.class));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();

        helpMenu(home, MyNiosActivity.getTitle(app));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Robolectric records but does not launch the requested activity, so MyNiosActivity is
        // built by hand from the same intent.
        MyNiosActivity mynios = Robolectric.buildActivity(MyNiosActivity.class, started.intent).setup().get();
        ListView list = mynios.findViewById(R.id.list);
        // The package list loads from the server asynchronously, so the test waits until it has
        // rows.
        Fixtures.waitFor(() -> list.getAdapter().getCount() > 0);
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Customer notes", ((TextView) item.findViewById(R.id.name)).getText().toString());
        list.performItemClick(item, 0, 0);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the install dialog finishes MyNios with a result instead of leaving it open.
        assertTrue(mynios.isFinishing());

        // The result is forwarded to Home by hand; the install into Shop happens from there, as
        // the wait for note_clienti shows.
        shadowOf(home).receiveResult(started.intent, shadowOf(mynios).getResultCode(), shadowOf(mynios).getResultIntent());
        Fixtures.waitFor(() -> shop.syncone(app).tableInfo("note_clienti").size() > 0);
    }

    @Test
    public void exportDatabaseToDownloadsAndShare() throws Exception {
        Database shop = Fixtures.localDemoDatabase(app, "Shop");
        // The order's total becomes 1234567.89, seven integer digits and two decimals, so the
        // export can be checked to keep the exact value.
        ContentValues order = shop.syncone(app).modelForTable("ordini", "d6000000-0000-4000-8000-000000000001");
        order.put("totale", 1234567.89);
        shop.syncone(app).updateRecords("ordini", Collections.singletonList(order));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, Downloads lies in the external storage root (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();

        helpMenu(home, app.getString(R.string.EXPORT_DATABASE));
        // The export ends by showing an AlertDialog, so waiting for it means the zip has been
        // written.
        Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The zip sits in the public Downloads folder, named after the database label plus the
        // config_file_extension string.
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Shop." + app.getString(R.string.config_file_extension));
        assertTrue(zip.exists());
        try (ZipFile z = new ZipFile(zip)) {
            // estrazione.txt inside the zip holds JSON whose data object records the label under
            // ETI and the seed under SEED.
            JSONObject estrazione = new JSONObject(IOUtils.toString(z.getInputStream(z.getEntry("estrazione.txt")), StandardCharsets.UTF_8));
            assertEquals("Shop", estrazione.getJSONObject("data").getString("ETI"));
            assertEquals("DEMO", estrazione.getJSONObject("data").getString("SEED"));
        }
        // The export loads back as a template
        Database copy = new Database();
        // A random name keeps the copy apart from Shop's own file; loadTemplate then fills it from
        // the exported zip.
        copy.name = UUID.randomUUID().toString();
        copy.local = true;
        copy.syncone(app).loadTemplate(new FileInputStream(zip), null);
        // The copy fills asynchronously; both demo customers must be present before the order is
        // compared.
        Fixtures.waitFor(() -> copy.syncone(app).modelForTable("clienti", null, null, null, null).size() == 2);
        // Within 0.001 the total must still be 1234567.89 after the export and reload.
        assertEquals(1234567.89, copy.syncone(app).modelForTable("ordini", "d6000000-0000-4000-8000-000000000001").getAsDouble("totale"), 0.001);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        // The neutral button shares the zip: Home starts a chooser whose EXTRA_INTENT is the
        // ACTION_SEND intent.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content Uri, not a file Uri, and its path still ends with the
        // zip's file name.
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/" + zip.getName()));
    }
}
