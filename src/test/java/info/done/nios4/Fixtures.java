package info.done.nios4;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.stubserver.StubServer;
import info.done.syncone.Syncone;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in server, waiting for background work, a local database made from the served template. */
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
}
