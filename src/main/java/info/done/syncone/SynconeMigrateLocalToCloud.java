/*
 * Runs on its own thread and turns a local database into the caller-supplied cloud database. It
 * first deletes any file already under the target's name. It then moves the SQLite file and its
 * files folder to that name, replacing a leftover target folder, and removes the source entry.
 * Next it opens the target, clears so_sync_box, resets the sync transaction ids and stamps each
 * row with the logged-in user. Finally it queues each row of each table listed in so_tables as an
 * "insert" command in so_sync_box, so that a later sync uploads the whole content. Progress goes
 * out every ten rows as EventProgress, a failed rename as EventError, and completion as
 * EventSuccess carrying the target. The current selection is cleared at the start and is restored
 * only on the failure paths.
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
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class SynconeMigrateLocalToCloud extends Thread {

    private final Database fromDatabase;
    /**
     * Supplied by the caller; its name decides the destination file and folder, and whatever
     * already exists under that name is deleted first.
     */
    private final Database intoDatabase;
    private Context context;



    public SynconeMigrateLocalToCloud(Context context, Database fromDatabase, Database intoDatabase) {
        this.context = context;
        this.fromDatabase = fromDatabase;
        this.intoDatabase = intoDatabase;
    }
    // ------------------------------------------------------------------------------------------- //
    // EVENTS
    // ------------------------------------------------------------------------------------------- //
    public static class EventError {
        private final Exception exception;

        public EventError(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }
    }

    public static class EventSuccess {
        private final Database db;

        public EventSuccess(Database db) {
            this.db = db;
        }

        public Database getDatabase() {
            return db;
        }
    }

    public static class EventProgress {

        /**
         * Number of rows queued so far.
         */
        private int progress;
        /**
         * Row count taken before queuing; the loop raises it when more rows turn up, so progress
         * never exceeds total.
         */
        private int total;

        public EventProgress(int progress, int total) {
            this.progress = progress;
            this.total = total;
        }

        public int getProgress() {
            return progress;
        }

        public int getTotal() {
            return total;
        }

    }

    // ------------------------------------------------------------------------------------------- //
    // METHODS
    // ------------------------------------------------------------------------------------------- //
    @Override
    public void run() {
        // -- cloud mapping
        // prendo tutte le info utente per mappare il botto di sync_box
        String admin_username = fromDatabase.syncone(context).getUserInfo().getAsString("username");

        // -- deselect
        Database currentDatabase = DatabaseManager.getCurrentDatabase(context);
        // The selection is cleared unconditionally here, and on the success path it is not
        // restored.
        DatabaseManager.setCurrentDatabase(context, (Database) null);

        // delete the local database file if exists (yet)
        context.deleteDatabase(this.intoDatabase.name + ".sqlite");

        // -- rename database file
        File oldfile = context.getDatabasePath(fromDatabase.name + ".sqlite");
        File newfile = context.getDatabasePath(intoDatabase.name + ".sqlite");
        // When this rename fails the source file is untouched, so restoring the selection is
        // enough to undo.
        if (!oldfile.renameTo(newfile)) {
            DatabaseManager.setCurrentDatabase(context, currentDatabase);
            EventBus.getDefault().post(new EventError(new Exception("Cannot rename database into the new one")));
            return;
        }

        File oldFolder = fromDatabase.fileManager(context).getDatabaseFolder();
        if (oldFolder.exists()) {
            File newFolder = intoDatabase.fileManager(context).getDatabaseFolder();
            // A leftover target folder is removed so it cannot block the rename; deletion errors
            // are swallowed, and a problem surfaces instead as the rename failure below.
            if (newFolder.exists()) {
                try {
                    FileUtils.forceDelete(newFolder);
                } catch (Exception ignored) {
                }
            }
            if (!oldFolder.renameTo(newFolder)) {
                // The database file is moved back so the source stays intact; the result of this
                // undo is not checked.
                newfile.renameTo(oldfile);
                DatabaseManager.setCurrentDatabase(context, currentDatabase);
                EventBus.getDefault().post(new EventError(new Exception("Cannot rename database files folder into the new one")));
                return;
            }
            
        }

        // -- remove source database
        DatabaseManager.removeDatabase(context, fromDatabase.name);

        // -- migrate into new database
        Syncone syncone = intoDatabase.syncone(context);
        // The result is kept so that closeDatabase at the end runs only when this call opened the
        // database.
        boolean openedDatabase = syncone.openDatabase();

        // -- read table names
        List<ContentValues> tables = syncone.modelForTable("so_tables", new String[] { "tablename" }, null, null, null);

        // -- total rows to push
        int totalRows = 0;
        for (ContentValues tableValue : tables) {
            // Counts the rows of each listed table, with the table name inserted straight into the
            // SQL; for example, tables holding 30 and 12 rows give a total of 42, and a table
            // whose count comes back null adds nothing.
            ContentValues row = Syncone.getFirst(syncone.modelForQuery("SELECT COUNT(*) AS c FROM " + tableValue.getAsString("tablename")));
            if (row != null) {
                totalRows += row.getAsInteger("c");
            }
        }

        // -- clear sync_box
        SQLiteDatabase sqLiteDatabase = syncone.getSQLiteDatabase();

        // Existing queue entries are dropped so the queue holds exactly the full copy built below.
        sqLiteDatabase.delete("so_sync_box", null, null);

        ContentValues statusValues = syncone.getStatus();
        // Both transaction ids restart at zero before the full copy is queued.
        statusValues.put("tid_internal", 0L);
        statusValues.put("tid_sync", 0L);
        syncone.setStatus(statusValues);

        // -- update user admin on all datas
        ContentValues cvuser = new ContentValues();
        // With no logged-in user, cvuser stays empty, so the ownership update and the dashboard
        // update are both skipped.
        User user = UserLoginManager.getUser(context);
        if (user != null) {
            cvuser.put("ut", user.email);
            cvuser.put("uta", user.id);
            cvuser.put("utc", user.email);
        }

        // -- update dashboard if usefull
        if (user != null) {
            ContentValues cvdashboard = new ContentValues();
            cvdashboard.put("username", user.email);
            // Dashboard rows owned by the local username move to the user's email; a missing
            // username matches "" instead.
            sqLiteDatabase.update("so_dashboard", cvdashboard, "username = ?", new String[]{ StringUtils.defaultIfEmpty(admin_username, "") });
        }

        int syncedSoFar = 0;


        // -- for all tables -> read all datas
        for (ContentValues tableValue : tables) {


            // -- write user
            String tableName = tableValue.getAsString("tablename");
            if (cvuser.size() > 0) {
                // The ownership columns are stamped before the rows are read, so the JSON queued
                // below already carries the new user values.
                sqLiteDatabase.update(tableName, cvuser, null, null);
            }


            // -- read all rows and queue them into sync box
            sqLiteDatabase.beginTransaction();
            for (ContentValues rowValues : syncone.modelForTable(tableName, null, null, null, null)) {

                syncedSoFar++;
                if (totalRows < syncedSoFar) totalRows = syncedSoFar;

                // Fires at each tenth row; with 42 rows, events go out at 10, 20, 30 and 40, and
                // the end is signalled only by EventSuccess.
                if (syncedSoFar % 10 == 0) {
                    EventBus.getDefault().post(new EventProgress(syncedSoFar, totalRows));
                }


                // -- init
                ContentValues values = new ContentValues();
                // Each required key is copied as a string into the queue row, and a key missing
                // from the source row is stored as null.
                for (String key : Syncone.OVERALL_REQUIRED_KEYS) {
                    String val = rowValues.getAsString(key);
                    values.put(key, val);
                }
                values.put("tablename", tableName);
                
                values.put("command", "insert");
                // The whole row is serialized to JSON as the payload of an "insert" command for
                // its table.
                values.put("cvalues", SynconeJSONUtils.toJSONObject(rowValues).toString());
                sqLiteDatabase.insert("so_sync_box", null, values);
            }
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();


        }



        // -- update counters
        List<ContentValues> remoteCounters = syncone.modelForTable("so_counters", null, null, null, null, null);
        // All rows of so_counters are handed to updateCounters after the queue is filled.
        syncone.updateCounters(remoteCounters);

        if (openedDatabase) syncone.closeDatabase();


        // Posted even when no user was logged in and the rows kept their old ownership values.
        EventBus.getDefault().post(new EventSuccess(intoDatabase));
    }
}
