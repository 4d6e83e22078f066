/*
 * Runs under Robolectric and checks that opening a new local database through Syncone returns
 * true, fills the so_tables and so_fields metadata with the so_dashboard table and the
 * so_scriptslua.scriptbody field, and leaves one row in the local users table.
 */
package info.done.syncone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import info.done.nios4.master.Database;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android Application and framework classes that Syncone needs on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SynconeTest {

    @Test
    public void openingANewLocalDatabaseCreatesTheSchemaAndTheLocalAdmin() {
        Database db = new Database();
        db.name = "test_local";
        db.label = "Test";
        db.local = true;
        Syncone syncone = db.syncone(RuntimeEnvironment.getApplication());

        assertTrue(syncone.openDatabase());
        assertTrue(syncone.modelHasRecords("so_tables", "tablename = ?", new String[]{"so_dashboard"}));
        assertTrue(syncone.modelHasRecords("so_fields", "tablename = ? AND fieldname = ?", new String[]{"so_scriptslua", "scriptbody"}));
        List<ContentValues> users = syncone.modelForTableOrderBy(Syncone.TABLE_SO_UTENTI_LOCALI, null, null, null, null);
        assertEquals(1, users.size());
    }
}
