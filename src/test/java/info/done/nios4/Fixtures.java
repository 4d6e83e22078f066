package info.done.nios4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.sellavo.utils.Request;

import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.stubserver.StubServer;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/** Test helpers: the stand-in server, waiting for background work, local and cloud databases made from the served template. */
public final class Fixtures {

    public static final String SERVER = "http://127.0.0.1:18090";
    private static StubServer server;

    private Fixtures() {}

    /** Starts the stand-in server once for the run (another sandbox of the run may have started it already). */
    public static synchronized void startServer() {
        if (server != null) return;
        try {
            server = StubServer.start(18090, Files.createTempDirectory("stubserver").toFile());
        } catch (BindException e) {
            // already listening
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, while background threads work; fails after 60 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A local database filled from the served DEMO template and made current, as CreateDatabaseActivity.choseLabel does. */
    public static Database localDemoDatabase(Context c, String label) {
        startServer();
        Database db = new Database();
        db.name = UUID.randomUUID().toString();
        db.label = label;
        db.local = true;
        db.admin = true;
        db.syncone(c).loadTemplate(SERVER + "/web/template/DEMO.zip");
        // Syncone's executor is serial: once this runs, the template is in (touching the file sooner races its creation)
        AtomicBoolean loaded = new AtomicBoolean();
        Syncone.SYNCONE_SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        waitFor(loaded::get);
        DatabaseManager.updateDatabases(c, Collections.singletonList(db), false, false);
        DatabaseManager.setCurrentDatabase(c, db.name);
        return db;
    }

    /** A new user's free-trial cloud database from the DEMO template (as PurchaseCloudActivity asks for it), current and synced. */
    public static Database cloudDemoDatabase(Application app) throws Exception {
        startServer();
        Map<String, String> login = new HashMap<>();
        login.put("email", UUID.randomUUID() + "@example.com");
        login.put("password", "secret");
        http(SERVER + "/master?action=user_signup", new JSONObject(login).put("no_email_confirmation", true).toString());
        master(app, "user_login", login, null);
        JSONObject created = master(app, "db_create_cloud_zero", null,
                new JSONObject().put("seed", "DEMO").put("options", new JSONObject().put("dblabel", "Cloud")));
        master(app, "user_login", login, null);
        Database db = DatabaseManager.getDatabasesCloud(app).get(created.getJSONObject("db").getString("name"));
        DatabaseManager.setCurrentDatabase(app, db.name);
        // Waits for the sync's end without touching the database meanwhile (its first opening is not thread-safe).
        SyncEnd end = new SyncEnd();
        EventBus.getDefault().register(end);
        db.syncone(app).sync(true);
        waitFor(() -> end.done);
        EventBus.getDefault().unregister(end);
        return db;
    }

    public static class SyncEnd {
        volatile boolean done;

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onComplete(SynconeEvents.Complete event) {
            done = true;
        }
    }

    private static JSONObject master(Application app, String action, Map<String, String> query, JSONObject body) {
        JSONObject[] reply = new JSONObject[1];
        MasterWS ws = new MasterWS(app, false, false, false);
        ws.addEventListener(new Request.EventListener<JSONObject>() {
            @Override public void onSuccess(String url, JSONObject json) {
                if (action.equals("user_login")) UserLoginManager.update(app, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
                reply[0] = json;
            }
        });
        if (body != null) ws.request(action, query, body); else ws.request(action, query);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    public static String http(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
