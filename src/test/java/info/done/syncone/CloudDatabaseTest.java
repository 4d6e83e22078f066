/*
 * Drives the app's cloud-database flows end to end under Robolectric against a server started by
 * Fixtures: logging in, taking a free trial or paying for a cloud database, syncing records and
 * attachments between two on-disk copies, counters, renaming, deleting and converting. The tests
 * click through real activities and dialogs, wait with Fixtures.waitFor, and then check
 * DatabaseManager, the Syncone store or the server's replies. Sync outcomes arrive on the EventBus
 * and are counted by a SyncEvents instance that setUp registers and tearDown unregisters.
 * Controllers passed to show are kept so that tearDown can close them.
 */
package info.done.syncone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.sellavo.utils.Request;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.editing.ContatoriUtils;
import info.done.nios4.home.CloudQuotaDialogFragment;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.welcome.CreateDatabaseActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** Cloud databases: free trial, sync between copies, attachments, quota, counters, rename/delete, conversions. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CloudDatabaseTest {

    /**
     * Context for database, login and string lookups throughout the tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 builds a new test instance for each test method, so these counters start at zero in
     * each test.
     */
    private final SyncEvents events = new SyncEvents();
    /** Activities are destroyed after the test, so that none stays subscribed to the program's events. */
    private final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void setUp() {
        // The server comes up before the subscriber and before any activity, because both the
        // app's requests and Fixtures.http go to Fixtures.SERVER.
        Fixtures.startServer();
        // Registered before any activity is built, so sync results posted while an activity starts
        // are counted too.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        // ActivityController.close takes each activity through pause, stop and destroy.
        for (ActivityController<?> c : shown) c.close();
    }

    /** Logged user -> PurchaseCloudActivity: template page, label, free trial, terms -> cloud database in the list. */
    @Test
    public void freeTrialCreatesACloudDatabaseInTheUsersList() throws Exception {
        // The free trial belongs to a user, and the second half of this test relies on the same
        // user to be refused.
        login();
        PurchaseCloudActivity activity = purchaseCloud(PurchaseCloudActivity.getIntentForNew(app));

        // The template page: the user taps the first template link.
        WebView web = activity.findViewById(R.id.web_view);
        // Robolectric's WebView renders nothing, so the test fetches the loaded page itself to
        // find the links a user would tap.
        String page = Fixtures.http(shadowOf(web).getLastLoadedUrl(), null);
        // Captures the first href whose value uses the template: scheme, up to the closing quote.
        Matcher link = Pattern.compile("href=\"(template://[^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // HTML escapes & as &amp; inside attributes; unescaping yields the URL a real WebView
        // would pass, and calling the client's shouldOverrideUrlLoading plays the tap.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
        // The name field appearing means the label page has replaced the template page.
        Fixtures.waitFor(() -> activity.findViewById(R.id.name) != null);

        // A random label tells this database apart from any others the server lists.
        String label = "Cloud " + UUID.randomUUID();
        ((EditText) activity.findViewById(R.id.name)).setText(label);
        activity.findViewById(R.id.proceed).performClick();
        // The button can exist before it is visible, so both are checked before the click.
        Fixtures.waitFor(() -> activity.findViewById(R.id.cloud_button_0) != null
                && activity.findViewById(R.id.cloud_button_0).isShown());

        activity.findViewById(R.id.cloud_button_0).performClick();
        // Waiting on a condition that holds at once gives queued work a turn before the latest
        // dialog is read.
        Fixtures.waitFor(() -> true);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button accepts the terms; on success the activity finishes.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(activity::isFinishing);

        Database db = DatabaseManager.getCurrentDatabase(app);
        assertEquals(label, db.label);
        // cloudSize is a String, so it is compared with equals.
        assertTrue(!db.local && db.admin && "0".equals(db.cloudSize));
        // The first sync brings the template's records.
        Fixtures.waitFor(() -> db.syncone(app).modelHasRecords("clienti", null, null));

        // One free trial per user: a second one is refused and the screen stays.
        PurchaseCloudActivity again = purchaseCloud(PurchaseCloudActivity.getIntentForNew(app, "DEMO", "Second"));
        // This intent names the template and label, so no template page is walked through before
        // the plan buttons.
        Fixtures.waitFor(() -> again.findViewById(R.id.cloud_button_0).isShown());
        again.findViewById(R.id.cloud_button_0).performClick();
        Fixtures.waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // message gives "" while no matching dialog exists, so the wait keeps polling rather than
        // throwing.
        Fixtures.waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.PURCHASE_CLOUD_PROVA_GRATIS_LIMIT_REACHED)));
        // The screen stays open and the user still has just the one cloud database from the trial.
        assertTrue(!again.isFinishing() && DatabaseManager.getDatabasesCloud(app).size() == 1);
    }

    /** A paid cloud database: the store (test purchase) pays, the master cannot verify it, the user gets the purchase error and no database. */
    @Test
    public void aStorePurchaseTheMasterCannotVerifyCreatesNoDatabase() throws Exception {
        login();
        // The billing client hands this purchase back when the flow runs; the random purchaseToken
        // keeps each run's purchase distinct.
        BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"cloud_990_eur\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}", "sig"));
        PurchaseCloudActivity activity = purchaseCloud(PurchaseCloudActivity.getIntentForNew(app, "DEMO", "Paid"));
        // cloud_button_s is the paid option, unlike the trial's cloud_button_0.
        Fixtures.waitFor(() -> activity.findViewById(R.id.cloud_button_s).isShown());
        activity.findViewById(R.id.cloud_button_s).performClick();
        Fixtures.waitFor(() -> true);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.months)).getChildAt(0).performClick();
        Fixtures.waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.PURCHASE_ERROR)));
        // The failed verification leaves no cloud database behind.
        assertTrue(DatabaseManager.getDatabasesCloud(app).isEmpty());
        // The purchase was consumed, so the store does not keep it as owned.
        assertTrue(BillingClient.newBuilder(app).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    /**
     * A record saved and flagged for auto-sync is sent when Home starts again (SynconeAutoSync); a fresh copy
     * (another device) gets it and edits it; the first copy receives the edit.
     */
    @Test
    public void aRecordSavedOnOneCopyAppearsOnTheOther() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        // setup runs create through resume, so Home is live before the record is saved.
        ActivityController<HomeActivity> home = show(Robolectric.buildActivity(HomeActivity.class).setup());

        // A random gguid makes this a new record on the server.
        String gguid = UUID.randomUUID().toString();
        saveCliente(db, gguid, "Ada");
        db.syncone(app).flagAutoSync();
        // Stopping and starting Home again is what sends the flagged record, so the flag is set
        // first.
        home.pause().stop();
        // Taken before start, so the wait passes only on a sync caused by this restart.
        int synced = events.success.get();
        home.start().resume();
        Fixtures.waitFor(() -> events.success.get() > synced);

        // Another device: a fresh local copy of the same cloud database.
        File file = app.getDatabasePath(db.name + ".sqlite"), first = new File(file.getPath() + ".first");
        // Home is closed first so that no activity holds the SQLite file or syncs it while it is
        // moved.
        home.close();
        // The first copy is put aside as "<name>.sqlite.first"; the next sync runs with no file in
        // place, as a fresh device would.
        assertTrue(file.renameTo(first));
        sync(db);
        assertEquals("Ada", nome(db, gguid));
        saveCliente(db, gguid, "Bea");
        sync(db);

        // Back on the first device.
        assertTrue(app.deleteDatabase(file.getName()) && first.renameTo(file));
        assertEquals("Ada", nome(db, gguid));
        sync(db);
        // The edit made on the other copy arrives with the first copy's sync.
        assertEquals("Bea", nome(db, gguid));
    }

    /**
     * A photo saved on a record is sent after the sync (file_upload); a copy without the file downloads it
     * (file_download); the sync icon's quota entry shows the usage.
     */
    @Test
    public void attachmentsGoUpAndDownAndTheQuotaDialogShowsUsage() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        HomeActivity home = show(Robolectric.buildActivity(HomeActivity.class).setup()).get();

        // Saved as the record form does: file written by the file manager, record saved, upload queued.
        String record = UUID.randomUUID().toString();
        // Writes and reads attachment files and manages their upload queue for this database.
        SynconeFileManager fm = db.fileManager(app);
        // A picture field of the record; writeFileForCampo stores the bytes and returns the gguid
        // that names the stored file.
        SynconeCampo foto = new SynconeCampo("foto", SynconeCampo.TIPO_IMMAGINE, null, null, record);
        // 300 * 1024 = 307200 bytes; the fixed seed makes the content repeatable and it is
        // compared byte for byte after the download.
        byte[] bytes = new byte[300 * 1024];
        new Random(1).nextBytes(bytes);
        String g = fm.writeFileForCampo(foto, new ByteArrayInputStream(bytes));
        // The field's value is JSON naming the stored file by gguidfile, with nomefile as its
        // display name.
        foto.setObj(new JSONObject().put("gguidfile", g).put("nomefile", "photo.jpg").toString());
        Syncone s = db.syncone(app);
        // openDatabase and closeDatabase bracket the write, as in saveCliente.
        s.openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("gguid", record);
        cv.put("nome", "Ada");
        cv.put("foto", foto.getObj().toString());
        assertTrue(s.updateRecords("clienti", Collections.singletonList(cv)));
        s.closeDatabase();
        // Adds a row to the queue table that the sync's upload works through; the wait below
        // passes once that table is empty.
        fm.enqueueUploadForCampo(app, foto);
        sync(db);
        Fixtures.waitFor(() -> !db.syncone(app).modelHasRecords(SynconeFileManager.TABLE_QUEUE_NAME, null, null));

        // Another device has the record but not the file.
        assertTrue(fm.getFileForGGUID(g).delete());
        // One-element array so the anonymous callback can hand back the downloaded file.
        File[] got = {null};
        SynconeFileManager.FileCallback cb = new SynconeFileManager.FileCallback() {
            @Override public void onFileManagerFile(File file) { got[0] = file; }
            @Override public void onFileManagerDownloadProgress(int downloaded, int total) {}
            // An error fails the test instead of leaving the wait to poll.
            @Override public void onFileManagerError(Exception e) { throw new AssertionError(e); }
        };
        fm.getFileForCampo(app, foto, new WeakReference<>(cb));
        Fixtures.waitFor(() -> got[0] != null);
        // The downloaded content matches the 307200 random bytes that were uploaded.
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(got[0]));

        home.findViewById(R.id.sync_icon).performClick();
        clickMenuItem(home.getString(R.string.CHECK_CLOUD_QUOTA));
        // The dialog fragment is added asynchronously, so the test waits for it before reading its
        // list.
        Fixtures.waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CloudQuotaDialogFragment));
        ListView rows = ((DialogFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CloudQuotaDialogFragment).findFirst().get()).getDialog().findViewById(R.id.list);
        // Each row is built from the adapter without layout and read as "label: quota".
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            texts.add(((TextView) row.findViewById(R.id.label)).getText() + ": " + ((TextView) row.findViewById(R.id.quota)).getText());
        }
        // A List is compared, so the order of the two table rows and the files row matters too.
        assertEquals(Arrays.asList("clienti: 3 / 100", "documenti: 4 / 200", home.getString(R.string.CHECK_CLOUD_QUOTA_FILES) + ": 1 / 20 MB"), texts);
    }

    /** Counters: counters_get fills so_counters, counters_set stores the edit, counter_increment_multi hands out the next values. */
    @Test
    public void cloudCountersLoadSaveAndIncrement() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        HomeActivity home = show(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        Syncone s = db.syncone(app);
        String[] result = {null};

        // Both callbacks store into result[0], so the wait ends either way and the assert reports
        // the error code.
        ContatoriUtils.loadContatoriFromCloud(home, db, new ContatoriUtils.CloudLoadCallback() {
            @Override public void OnContatoriCloudLoaded() { result[0] = "loaded"; }
            @Override public void OnContatoriCloudError(String code, String message) { result[0] = code; }
        });
        Fixtures.waitFor(() -> result[0] != null);
        assertEquals("loaded", result[0]);
        // The load fills the local so_counters table; the template has one counter.
        List<ContentValues> counters = s.modelForTable("so_counters", null, null, null, null);
        assertEquals(1, counters.size());
        String g = counters.get(0).getAsString("gguid");

        // The edit is made on the ContentValues that are then passed to the save.
        counters.get(0).put("countervalue", 41L);
        // Reset before the next call, or the wait would pass at once on the old value.
        result[0] = null;
        ContatoriUtils.saveContatoriInCloud(home, db, counters, new ContatoriUtils.CloudSaveCallback() {
            @Override public void OnContatoriCloudSaved() { result[0] = "saved"; }
            @Override public void OnContatoriCloudError(String code, String message) { result[0] = code; }
        });
        Fixtures.waitFor(() -> result[0] != null);
        assertEquals("saved", result[0]);
        // The saved value is read back from the local row by gguid.
        assertEquals(41L, (long) s.modelForTable("so_counters", g).getAsLong("countervalue"));

        Long[][] values = {null};
        // Asks for 2 values of that counter: after the saved 41, the server hands out 42 and 43.
        ContatoriUtils.incrementContatoriFromCloud(home, db, Collections.singletonMap(g, 2L), new ContatoriUtils.CloudIncrementCallback() {
            @Override public void OnContatoriCloudIncremented(Map<String, Long[]> byGguid, Map<String, String> masks, long tid) { values[0] = byGguid.get(g); }
            @Override public void OnContatoriCloudNoNetwork() { throw new AssertionError("offline"); }
            @Override public void OnContatoriCloudError(String code, String message) { throw new AssertionError(code); }
        });
        Fixtures.waitFor(() -> values[0] != null);
        assertArrayEquals(new Long[]{42L, 43L}, values[0]);
    }

    /** The sidebar's cloud list: the edit dialog renames (db_rename) and deletes (db_delete_flag) the database. */
    @Test
    public void renameAndDeleteACloudDatabaseFromTheSidebar() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        HomeActivity home = show(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        // Opens the sidebar; idling lets its pending work finish before the menu is read.
        home.findViewById(R.id.database_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Switches the sidebar to the section listing the synced databases.
        clickMenuItem(home.findViewById(R.id.menu_container), home.getString(R.string.SYNCED_SISTEMI_SECTION));
        RecyclerView list = home.findViewById(R.id.databases_list);

        row(list, db.label).findViewById(R.id.edit).performClick();
        Fixtures.waitFor(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.label)).setText("Renamed " + db.name);
        dialog.findViewById(R.id.save).performClick();
        // Waits until DatabaseManager reflects the rename.
        Fixtures.waitFor(() -> DatabaseManager.getDatabase(app, db.name).label.equals("Renamed " + db.name));

        Fixtures.waitFor(() -> true);
        // The list rebinds after the rename, so the row is looked up again by its new label.
        row(list, "Renamed " + db.name).findViewById(R.id.edit).performClick();
        Fixtures.waitFor(() -> true);
        // Delete opens a confirmation whose positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> DatabaseManager.getDatabase(app, db.name) == null);
        // The server no longer lists it as the user's.
        JSONObject login = new JSONObject(Fixtures.http(Fixtures.SERVER + "/master?action=user_login&token=" + UserLoginManager.getUser(app).token, null));
        // Takes the database to be the first one in the user's list.
        assertTrue(login.getJSONArray("db").getJSONObject(0).getBoolean("deleted"));
    }

    /** Sync of an expired cloud database answers 420; Home's dialog converts it into a local database with its data. */
    @Test
    public void anExpiredCloudDatabaseIsConvertedToLocal() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        HomeActivity home = show(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        // A JVM-wide property, set only around this sync and cleared in finally, even if the wait
        // fails, so later tests do not see it.
        System.setProperty("stubserver.daysLater", "31");
        try {
            home.findViewById(R.id.sync_icon).performClick();
            clickMenuItem(home.getString(R.string.SYNC));
            // lastError holds the code of the latest error event.
            Fixtures.waitFor(() -> events.lastError.get() == 420);
        } finally {
            System.clearProperty("stubserver.daysLater");
        }
        Fixtures.waitFor(() -> true);
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.DB_SCADUTO_SYNC_ERROR), message(expired));
        // The negative button is the choice that converts the database to local.
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Fixtures.waitFor(() -> DatabaseManager.getCurrentDatabase(app) != null && DatabaseManager.getCurrentDatabase(app).local);
        Database local = DatabaseManager.getCurrentDatabase(app);
        assertEquals(db.label, local.label);
        // The cloud entry is gone under its old name, while the local copy keeps the label and the
        // records.
        assertNull(DatabaseManager.getDatabase(app, db.name));
        assertTrue(local.syncone(app).modelHasRecords("clienti", null, null));
    }

    /** A local database upgraded with the free trial: its data move into the new cloud database (SynconeMigrateLocalToCloud). */
    @Test
    public void aLocalDatabaseMovesToTheCloudWithTheFreeTrial() throws Exception {
        login();
        // A local database made from a template file, as Home does with a picked template.
        File zip = File.createTempFile("demo", ".zip");
        // Downloads the DEMO template from the server into a temp file for CreateDatabaseActivity
        // to read.
        FileUtils.copyURLToFile(new URL(Fixtures.SERVER + "/web/template/DEMO.zip"), zip);
        show(Robolectric.buildActivity(CreateDatabaseActivity.class, new Intent(app, CreateDatabaseActivity.class)
                .putExtra("templateFileUri", Uri.fromFile(zip))).setup());
        Fixtures.waitFor(() -> DatabaseManager.getCurrentDatabase(app) != null);
        Database local = DatabaseManager.getCurrentDatabase(app);
        String gguid = UUID.randomUUID().toString();
        // A record saved while the database is still local, to be found on the cloud side after
        // the move.
        saveCliente(local, gguid, "Ada");
        PurchaseCloudActivity activity = purchaseCloud(PurchaseCloudActivity.getIntentForUpgrade(app, local.name));
        Fixtures.waitFor(() -> activity.findViewById(R.id.cloud_button_0).isShown());
        activity.findViewById(R.id.cloud_button_0).performClick();
        Fixtures.waitFor(() -> true);
        // Taken before the confirmation, so the wait below passes only on a sync after the move.
        int synced = events.success.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(activity::isFinishing);

        Database cloud = DatabaseManager.getCurrentDatabase(app);
        assertTrue(!cloud.local && cloud.label.equals(local.label));
        // The local entry no longer exists under its name.
        assertNull(DatabaseManager.getDatabase(app, local.name));
        Fixtures.waitFor(() -> events.success.get() > synced);
        // Another device gets the record from the server.
        assertTrue(app.deleteDatabase(cloud.name + ".sqlite"));
        sync(cloud);
        assertEquals("Ada", nome(cloud, gguid));
    }

    // --- helpers

    /** Counts the sync results the program posts. */
    public static class SyncEvents {
        /**
         * Atomic because handlers without a threadMode run on the poster's thread, which need not
         * be the test's.
         */
        final AtomicInteger success = new AtomicInteger(), error = new AtomicInteger(), lastError = new AtomicInteger();
        @Subscribe public void on(SynconeEvents.Success e) { success.incrementAndGet(); }
        @Subscribe public void on(SynconeEvents.Error e) { lastError.set(e.getErrorCode()); error.incrementAndGet(); }
    }

    /**
     * Generic so callers keep the concrete controller type and can call get().
     */
    private <T extends ActivityController<?>> T show(T controller) {
        shown.add(controller);
        return controller;
    }

    /**
     * Starts PurchaseCloudActivity with its window shown before onStart: on a device no server reply can run between
     * onResume and the window showing, as it can between Robolectric's resume() and visible().
     */
    private PurchaseCloudActivity purchaseCloud(Intent intent) {
        // The window becomes visible right after create, before start, postCreate and resume.
        return show(Robolectric.buildActivity(PurchaseCloudActivity.class, intent).create().visible().start().postCreate(null).resume()).get();
    }

    /** A new user signed up on the stand-in, then logged in as the app does (MasterWS user_login -> UserLoginManager.update). */
    private void login() throws Exception {
        // A random email gives a new user on each call; no_email_confirmation lets the login
        // succeed at once.
        String email = UUID.randomUUID() + "@example.com";
        Fixtures.http(Fixtures.SERVER + "/master?action=user_signup",
                new JSONObject().put("email", email).put("password", "secret").put("no_email_confirmation", true).toString());
        MasterWS ws = new MasterWS(app, false, false, false);
        ws.addEventListener(new Request.EventListener<JSONObject>() {
            @Override public void onSuccess(String url, JSONObject json) {
                // The raw reply is parsed into a LoginResponse and stored, which is what isLogged
                // then reports.
                UserLoginManager.update(app, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
            }
        });
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("password", "secret");
        ws.request("user_login", p);
        Fixtures.waitFor(() -> UserLoginManager.isLogged(app));
    }

    /** Runs Syncone.sync and waits for its success. */
    private void sync(Database db) {
        // Waits on either counter moving, then asserts no new error, so a failed sync fails the
        // test instead of leaving the wait to run out.
        int before = events.success.get(), errors = events.error.get();
        db.syncone(app).sync();
        Fixtures.waitFor(() -> events.success.get() > before || events.error.get() > errors);
        assertEquals(errors, events.error.get());
    }

    /**
     * Used both to create a record and to change it under the same gguid, so it relies on
     * updateRecords to insert or update.
     */
    private void saveCliente(Database db, String gguid, String nome) {
        Syncone s = db.syncone(app);
        s.openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("gguid", gguid);
        cv.put("nome", nome);
        assertTrue(s.updateRecords("clienti", Collections.singletonList(cv)));
        s.closeDatabase();
    }

    private String nome(Database db, String gguid) {
        Syncone s = db.syncone(app);
        s.openDatabase();
        ContentValues cv = s.modelForTable("clienti", gguid);
        s.closeDatabase();
        // null when no record has that gguid.
        return cv == null ? null : cv.getAsString("nome");
    }

    private static String message(Dialog dialog) {
        // A null dialog or one without a message view gives "", so comparisons with equals fail
        // without throwing.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** The row of the sidebar's database list showing that label. */
    private static View row(RecyclerView databases, String label) {
        // RecyclerView creates child rows only after measure and layout; 720 px wide and up to
        // 4000 px tall, and only the laid-out rows are searched.
        databases.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        databases.layout(0, 0, 720, 4000);
        for (int i = 0; i < databases.getChildCount(); i++) {
            // contentEquals compares with the CharSequence that getText returns.
            if (label.contentEquals(((TextView) databases.getChildAt(i).findViewById(R.id.label)).getText())) return databases.getChildAt(i);
        }
        // Fails at once with the missing label rather than with a null view.
        throw new AssertionError("no database " + label);
    }

    /** Clicks the item with this label in a menu: the sidebar's, or by default the popup the program shows last. */
    private static void clickMenuItem(String label) {
        // Reads the content view of the latest popup the application shows.
        clickMenuItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
    }

    private static void clickMenuItem(View menu, String label) {
        ListView list = menu.findViewById(R.id.list_a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A view built fresh from the adapter serves both to read the label and as the clicked
            // view.
            View item = list.getAdapter().getView(i, null, list);
            if (label.contentEquals(((TextView) item.findViewById(R.id.label)).getText())) {
                list.performItemClick(item, i, i);
                // Idling lets the click's effects, such as a dialog or fragment, be posted before
                // the caller looks for them.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }
}
