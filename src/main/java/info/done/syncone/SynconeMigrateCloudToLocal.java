/*
 * Runs on its own thread and turns a cloud-synced database into a local-only one. It builds a new
 * entry under a random UUID name and moves the source's SQLite file, plus its files folder if
 * there is one, to that name. It then flags the source as removed, opens the new database, creates
 * a local admin, empties the sync box and rewrites the user columns to "admin". Results go out on
 * the default EventBus. EventError is posted when a rename fails, after undoing what was moved and
 * restoring the current selection. EventSuccess is posted only when the source had been the
 * current database. All the work happens in run(), so callers start it with start().
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class SynconeMigrateCloudToLocal extends Thread {

    /**
     * Source entry; its name locates the old file and folder, and after a successful move it is
     * only flagged as removed.
     */
    private final Database fromDatabase;
    private Context context;

    /**
     * Built inside run() and reported through EventSuccess and DatabaseManager.updateDatabases.
     */
    private Database intoDatabase;



    public SynconeMigrateCloudToLocal(Context context, Database fromDatabase) {
        this.context = context;
        this.fromDatabase = fromDatabase;
    }
    // ------------------------------------------------------------------------------------------- //
    // EVENTS
    // ------------------------------------------------------------------------------------------- //
    public static class EventError {
        /**
         * Carries only a message describing which rename failed; no underlying cause is attached.
         */
        private final Exception exception;

        public EventError(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }
    }

    public static class EventSuccess {
        /**
         * The newly created local database, which a subscriber can select in place of the one that
         * was current.
         */
        private final Database db;

        public EventSuccess(Database db) {
            this.db = db;
        }

        public Database getDatabase() {
            return db;
        }
    }

    // ------------------------------------------------------------------------------------------- //
    // METHODS
    // ------------------------------------------------------------------------------------------- //
    @Override
    public void run() {
        Timber.i("Migrating CLOUD to LOCAL: %s (%s)", fromDatabase.name, fromDatabase.label);


        // -- cloud mapping
        // prendo tutte le info utente per mappare il botto di sync_box
        String admin_username = fromDatabase.syncone(context).getUserInfo().getAsString("username");
        // The sync user info may lack a username, so the logged-in user's email is used instead;
        // the value later selects which so_dashboard rows are reassigned to "admin".
        if (StringUtils.isBlank(admin_username)) {
            if (UserLoginManager.isLogged(context)) {
                User user = UserLoginManager.getUser(context);
                if (user != null) {
                    admin_username = user.email;
                }
            }
        }

        // -- if this is the current database, deselect it
        boolean wasCurrent = false;
        Database currentDatabase = DatabaseManager.getCurrentDatabase(context);
        // Compared by name rather than by reference, because DatabaseManager may return a
        // different instance for the same database.
        if (currentDatabase != null && currentDatabase.name.equals(this.fromDatabase.name)) {
            wasCurrent = true;
        }

        if (wasCurrent) {
            Timber.d("Migrating CLOUD to LOCAL, de-selecting because was current: %s (%s)", fromDatabase.name, fromDatabase.label);
            // The selection is cleared before the file moves so that nothing points at a path that
            // is about to vanish; each failure path below restores it.
            DatabaseManager.setCurrentDatabase(context, (Database) null);
        }

        // -- compute new database from fromDatabase
        intoDatabase = new Database();
        intoDatabase.local = true;
        // The UUID is both the database name and its file base name, giving for example
        // "<uuid>.sqlite" in the app's database directory.
        intoDatabase.name = UUID.randomUUID().toString();
        // The copy is local and owned by its admin; label and lastUsedTime carry over so it shows
        // up like the old entry.
        intoDatabase.admin = true;
        intoDatabase.label = fromDatabase.label;
        intoDatabase.lastUsedTime = fromDatabase.lastUsedTime;

        // -- rename database file
        File oldfile = context.getDatabasePath(fromDatabase.name + ".sqlite");
        File newfile = context.getDatabasePath(intoDatabase.name + ".sqlite");
        // renameTo reports failure by returning false rather than throwing; at this point nothing
        // has moved yet, so restoring the selection is the whole rollback.
        if (!oldfile.renameTo(newfile)) {
            if (wasCurrent) DatabaseManager.setCurrentDatabase(context, currentDatabase);
            EventBus.getDefault().post(new EventError(new Exception("Cannot rename database into the new one")));
            return;
        }
        File oldFolder = fromDatabase.fileManager(context).getDatabaseFolder();
        // A files folder is optional, and only an existing one is moved.
        if (oldFolder.exists()) {
            File newFolder = intoDatabase.fileManager(context).getDatabaseFolder();
            if (!oldFolder.renameTo(newFolder)) {
                // The database file is renamed back so the source stays usable; the result of this
                // undo is not checked.
                newfile.renameTo(oldfile);
                if (wasCurrent) DatabaseManager.setCurrentDatabase(context, currentDatabase);
                EventBus.getDefault().post(new EventError(new Exception("Cannot rename database files folder into the new one")));
                return;
            }
        }

        // -- remove source database
        DatabaseManager.flagDatabaseAsRemoved(context, fromDatabase.name);

        // -- migrate into new database
        Syncone syncone = intoDatabase.syncone(context);
        // The result is kept so that closeDatabase at the end runs only when this call was the one
        // that opened it.
        boolean openedDatabase = syncone.openDatabase();

        // -- create local admin user
        try {
            // A SynconeException here does not stop the migration; the remaining steps run
            // regardless.
            syncone.createLocalUserAdmin(true);
        } catch (SynconeException ignored) {
            // skip error here (user admin already exist?)
        }

        // -- remove all rows from sync_box (not useful locally)
        // -- convert old user to admin into model

        SQLiteDatabase sqLiteDatabase = syncone.getSQLiteDatabase();

        // With a null where clause every row is deleted, so no queued cloud changes remain in the
        // local copy.
        sqLiteDatabase.delete("so_sync_box", null, null);

        // -- update dashboard if usefull
        ContentValues cvdashboard = new ContentValues();
        cvdashboard.put("username", "admin");
        // Dashboard rows owned by the cloud username move to "admin"; when no username was found,
        // "" is matched instead, so only rows with an empty username change.
        sqLiteDatabase.update("so_dashboard", cvdashboard, "username = ?", new String[] { StringUtils.defaultIfEmpty(admin_username, "") });

        
        // -- update user admin on all datas
        ContentValues cvuser = new ContentValues();
        // Every row of every table listed in so_tables gets these ownership values: "admin", 0,
        // "admin".
        cvuser.put("ut", "admin");
        cvuser.put("uta", 0);
        cvuser.put("utc", "admin");

        List<ContentValues> tables = syncone.modelForTable("so_tables", new String[] { "tablename" }, null, null, null);
        for (ContentValues tableValue : tables) {
            String tableName = tableValue.getAsString("tablename");
            if (cvuser.size() > 0) {
                // The null where clause applies the update to all rows of the table.
                sqLiteDatabase.update(tableName, cvuser, null, null);
            }
        }


        if (openedDatabase) syncone.closeDatabase();

        // -- add to database into datamanager
        DatabaseManager.updateDatabases(context, Collections.singletonList(intoDatabase), false, false, false);

        Timber.i("Migration CLOUD to LOCAL completed: %s (%s)", fromDatabase.name, fromDatabase.label);

        if (wasCurrent) {
            // notify success so the new local database can take the place of the old current one
            Timber.d("Migrating CLOUD to LOCAL, post success event: %s (%s)", fromDatabase.name, fromDatabase.label);
            // Success is reported only in this case; otherwise the new database is registered
            // silently through updateDatabases above.
            EventBus.getDefault().post(new EventSuccess(intoDatabase));
        }
    }
}
