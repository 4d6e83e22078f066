/*
 * Keeps one SQLite file per database in step with a server-side schema and data set. The metadata
 * tables so_tables and so_fields describe every user table and column, and every data change
 * travels as an insert or delete command. Sync, template loading and package loading run one at a
 * time on a serial executor and pass their JSON through syncData or the dbUpdate* methods. Those
 * methods create tables and columns on demand and, for each gguid, keep whichever copy has the
 * higher tid. Most methods open the database only when it is closed and close it only if they
 * opened it, so nested calls share one connection and one DidUpdate event, which is posted when
 * the outermost caller closes. Start, progress, completion, success and error are reported as
 * EventBus events.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.purchase.PurchaseUnlock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Each instance keeps its own connection, column-info cache, DidUpdate and Success events and
 * cached user info. Only the static serial executor is shared between instances.
 */
public class Syncone {

    /**
     * Names of the metadata tables that openDatabase creates for a new file. so_tables and
     * so_fields describe user tables and columns, so_sync_box queues outgoing commands,
     * so_sync_counters holds counters to send, and so_status holds the two sync tids.
     */
    public static final String TABLE_SO_TABLES = "so_tables";
    public static final String TABLE_SO_FIELDS = "so_fields";
    public static final String TABLE_SO_SYNC = "so_sync_box";
    public static final String TABLE_SO_SYNC_COUNTERS = "so_sync_counters";
    public static final String TABLE_SO_UTENTI = "so_users";
    public static final String TABLE_SO_UTENTI_LOCALI = "so_local_users";
    public static final String TABLE_SO_STATUS = "so_status";
    public static final String TABLE_SO_SETTINGS = "so_settings";

    /**
     * Metadata tables that are not created by openDatabase. They exist only once a sync payload,
     * template or updateDatabase describes them, and are then handled like any other described
     * table.
     */
    public static final String TABLE_SO_REPORTS = "so_reports";
    public static final String TABLE_SO_FORMS = "so_forms";
    public static final String TABLE_SO_SCHEMESMO = "so_schemesmo";
    public static final String TABLE_SO_CONSTANT = "so_constant";
    public static final String TABLE_SO_COUNTERS = "so_counters";
    public static final String TABLE_SO_LISTS = "so_lists";
    public static final String TABLE_SO_ALLOCATORS = "so_allocators";
    public static final String TABLE_SO_NOTIFICATIONS = "so_notifications";
    public static final String TABLE_SO_ARCHIVES = "so_archives";
    public static final String TABLE_SO_SCRIPTSLUA = "so_scriptslua";

    /**
     * Integer.MAX_VALUE, with all 31 low bits set. It is the syncyes mask of tables built by
     * buildTableJSON and the category mask of a full-rights local admin, so it shares a bit with
     * any positive mask tested by isUserAllowed.
     */
    public static final long DEFAULT_MAX_BITMASK = 2147483647L;

    /**
     * Key used for decrypting data.
     *
     * @see #decrypt(String)
     */
    private static final String ENCRYPTION_KEY = "REPLACE_WITH_24_CHAR_KEY";

    /**
     * Fixed gguid of the so_settings record. loadTemplateCreateSynconeSettings writes it and
     * getSynconeSettings looks it up first, before falling back to the newest row.
     */
    public static final String KEY_SO_SETTINGS_GGUID = "10000000-0000-0000-0000-000000000001";

    /**
     * Columns every synced table carries, in the same order as OVERALL_REQUIRED_BLOCK.
     * dbInsertUser, dbUpdateTables and dbUpdateFields copy exactly these keys from the incoming
     * JSON. dbUpdateRecords fills any of them missing from cvalues from the command's top level.
     */
    public static final String[] OVERALL_REQUIRED_KEYS =
            {"gguid", "tid", "eli", "arc", "ut", "ind"};
    public static final String KEY_GGUID = "gguid";
    public static final String KEY_TID = "tid";
    public static final String KEY_ELI = "eli";
    public static final String KEY_ARC = "arc";
    public static final String KEY_UT = "ut";
    public static final String KEY_IND = "ind";
    /**
     * Extra columns that dbUpdateTables adds to every user table it creates. updateRecords fills
     * uta, utc and tidc when they are blank or zero, so a record's creator and creation tid
     * survive later edits.
     */
    public static final String[] TABLES_REQUIRED_KEYS =
            {"gguidp", "exp", "uta", "tap", "dsp", "dsc", "dsq1", "dsq2", "utc", "tidc"};
    public static final String KEY_GGUIDP = "gguidp";
    public static final String KEY_EXP = "exp";
    public static final String KEY_UTA = "uta";
    public static final String KEY_TAP = "tap";
    public static final String KEY_DSP = "dsp";
    public static final String KEY_DSC = "dsc";
    public static final String KEY_DSQ1 = "dsq1";
    public static final String KEY_DSQ2 = "dsq2";
    public static final String KEY_UTC = "utc";
    public static final String KEY_TIDC = "tidc";

    /**
     * Permission flags stored on rows of both so_tables and so_fields. They are copied with
     * optString, so a missing flag is stored as an empty string rather than 0.
     */
    public static final String[] FIELDS_PERMISSION_KEYS = {"displayable", "eliminable", "editable"};
    public static final String KEY_VISUALIZZABILE = "displayable";
    public static final String KEY_ELIMINABILE = "eliminable";
    public static final String KEY_EDITABILE = "editable";

    /**
     * Columns copied from incoming table JSON into so_tables after the required and permission
     * keys. The list must name only columns that exist in CREATE_TABLE_SO_TABLES, or insertOrThrow
     * fails for every table.
     */
    private static final String[] TABLE_OTHER_KEYS = new String[]{"tablename", "syncyes", "syncsel", "syncno",
            "param", "tablelabel", "newlabel", "expressions", "lgroup"};
    public static final String KEY_SO_TABLES_NOMETABELLA = "tablename";
    public static final String KEY_SO_TABLES_SCARICA_SI = "syncyes";
    public static final String KEY_SO_TABLES_SCARICA_SEL = "syncsel";
    public static final String KEY_SO_TABLES_SCARICA_NO = "syncno";
    public static final String KEY_SO_TABLES_PARAMETRI = "param";
    public static final String KEY_SO_TABLES_ETICHETTA = "tablelabel";
    public static final String KEY_SO_TABLES_ET_NUOVO = "newlabel";
    public static final String KEY_SO_TABLES_ESPRESSIONI = "expressions";
    public static final String KEY_SO_TABLES_LGROUP = "lgroup";

    /**
     * Columns copied from incoming field JSON into so_fields. As with tables, every name here must
     * be a column of CREATE_TABLE_SO_FIELDS. Keys missing from the JSON become empty strings.
     */
    private static final String[] FIELDS_OTHER_KEYS = new String[]{"tablename", "fieldname", "fieldlabel",
            "fieldtype", "viewcolumn", "columnwidth", "obligatory", "param", "ofsystem", "expression", "style",
            "panel", "panelindex", "fieldlabel2", "columnindex"};
    public static final String KEY_SO_FIELDS_NOMETABELLA = "tablename";
    public static final String KEY_SO_FIELDS_NOMECAMPO = "fieldname";
    public static final String KEY_SO_FIELDS_ETICHETTACAMPO = "fieldlabel";
    public static final String KEY_SO_FIELDS_TIPOCAMPO = "fieldtype";
    public static final String KEY_SO_FIELDS_VISUALIZZACOLONNA = "viewcolumn";
    public static final String KEY_SO_FIELDS_LARGHEZZACOLONNA = "columnwidth";
    public static final String KEY_SO_FIELDS_OBBLIGATORIO = "obligatory";
    public static final String KEY_SO_FIELDS_PARAMETRI = "param";
    public static final String KEY_SO_FIELDS_DIBASE = "ofsystem";
    public static final String KEY_SO_FIELDS_ESPRESSIONE = "expression";
    public static final String KEY_SO_FIELDS_STILE = "style";
    public static final String KEY_SO_FIELDS_PANNELLO = "panel";
    public static final String KEY_SO_FIELDS_INDICEPANNELLO = "panelindex";
    public static final String KEY_SO_FIELDS_ETICHETTACAMPO2 = "fieldlabel2";
    public static final String KEY_SO_FIELDS_INDICECOLONNA = "columnindex";

    /**
     * User columns copied by dbInsertUser into so_users or so_local_users after the required keys.
     */
    private static final String[] UTENTI_OTHER_KEYS = new String[]{"username", "password", "param",
            "categories", "id", "token"};
    public static final String KEY_SO_UTENTI_NAME = "username";
    public static final String KEY_SO_UTENTI_PASSWORD = "password";
    public static final String KEY_SO_UTENTI_PARAMETRI = "param";
    public static final String KEY_SO_UTENTI_CATEGORIE = "categories";
    public static final String KEY_SO_UTENTI_ID = "id";
    public static final String KEY_SO_UTENTI_TOKEN = "token";

    /**
     * Keys of a so_sync_box command: the target table, the command ("insert" or "delete"), and its
     * values as a JSON object or JSON string.
     */
    public static final String KEY_SO_SYNC_TBL_NAME = "tablename";
    public static final String KEY_SO_SYNC_COMMAND = "command";
    public static final String KEY_SO_SYNC_COMMAND_VALUES = "cvalues";

    /**
     * Columns of the single so_status row. tid_sync is the server's last tid sent back to it;
     * tid_internal is the local tid from which unsent table and field changes are collected.
     */
    public static final String KEY_SO_STATUS_TID_SYNC = "tid_sync";
    public static final String KEY_SO_STATUS_TID_INTERNAL = "tid_internal";

    /**
     * so_settings keeps its whole settings object as JSON text in its param column. SEED inside
     * that JSON is compared against templates and packages.
     */
    public static final String KEY_SO_SETTINGS_JSON = "param";
    public static final String KEY_SO_SETTINGS_JSON_SEED = "SEED";

    /**
     * Columns of so_counters records; updateCounters copies the value, mask and label into
     * so_sync_counters.
     */
    public static final String KEY_SO_COUNTERS_TID_SERVER = "tidserver";
    public static final String KEY_SO_COUNTERS_VALUE = "countervalue";
    public static final String KEY_SO_COUNTERS_MASK = "countermask";
    public static final String KEY_SO_COUNTERS_LABEL = "counterlabel";

    public static final String KEY_SO_LISTS_NAME = "listname";
    public static final String KEY_SO_LISTS_VALUES = "listvalue";

    public static final String KEY_SO_NOTIFICATIONS_NOTIFICATIONSYSTEM = "notificationsystem";
    public static final String KEY_SO_NOTIFICATIONS_DATESTOP = "datestop";
    public static final String KEY_SO_NOTIFICATIONS_REMINDERTYPE = "remindertype";
    public static final String KEY_SO_NOTIFICATIONS_FIELDDATE = "fielddate";
    public static final String KEY_SO_NOTIFICATIONS_TTITLE = "ttitle";
    public static final String KEY_SO_NOTIFICATIONS_TDESCRIPTION = "tdescription";
    public static final String KEY_SO_NOTIFICATIONS_DATEB = "dateb";
    public static final String KEY_SO_NOTIFICATIONS_REPEAT = "repeat";
    public static final String KEY_SO_NOTIFICATIONS_NOTICEDATE = "noticedate";
    public static final String KEY_SO_NOTIFICATIONS_NOTIFICATIONTYPE = "notificationtype";
    public static final String KEY_SO_NOTIFICATIONS_NOTIFICATIONTITLE = "notificationtitle";
    public static final String KEY_SO_NOTIFICATIONS_READ = "read";
    public static final String KEY_SO_NOTIFICATIONS_NOTIFICATIONDESCRIPTION = "notificationdescription";
    public static final String KEY_SO_NOTIFICATIONS_PARAM = "param";

    public static final String KEY_SO_ALLOCATORS_NAME = "allocatorname";
    public static final String KEY_SO_ALLOCATORS_VALUE = "allocatorvalue";

    public static final String KEY_SO_CONSTANT_KEY = "constantkey";
    public static final String KEY_SO_CONSTANT_DESCRIPTION = "constantdescription";
    public static final String KEY_SO_CONSTANT_VALUE = "constantvalue";

    public static final String KEY_SO_SCHEMESMO_TABLENAME = "tablename";
    public static final String KEY_SO_SCHEMESMO_SCHEMETABLE = "schemetable";
    public static final String KEY_SO_SCHEMESMO_SCHEMETYPE = "schemetype";

    public static final String KEY_SO_FORMS_TABLENAME = "tablename";
    public static final String KEY_SO_FORMS_CLIENTTYPE = "clienttype";
    public static final String KEY_SO_FORMS_FORMTYPE = "formtype";
    public static final String KEY_SO_FORMS_FORMLABEL = "formlabel";
    public static final String KEY_SO_FORMS_FORMICON = "formicon";
    public static final String KEY_SO_FORMS_FORMGROUP = "formgroup";

    public static final String KEY_SO_REPORTS_CLIENTTYPE = "clienttype";
    public static final String KEY_SO_REPORTS_REPORTGROUP = "reportgroup";
    public static final String KEY_SO_REPORTS_REPORTNAME = "reportname";
    public static final String KEY_SO_REPORTS_REPORTTYPE = "reporttype";
    public static final String KEY_SO_REPORTS_REPORTBODY = "reportbody";

    public static final String KEY_SO_ARCHIVES_TABLENAME = "tablename";
    public static final String KEY_SO_ARCHIVES_NAME = "archivename";
    public static final String KEY_SO_ARCHIVES_INDEX = "arcindex";

    /**
     * Used for both the connect and read timeouts of every HTTP request, so each can wait up to
     * 120 seconds.
     */
    public static final int SYNC_TIMEOUT_MS = 120_000;

    /**
     * Page size of a partial sync. Each request asks for this many records and partial_from grows
     * by it, giving 0, 1000, 2000 until the server stops reporting more.
     */
    public static final int SYNC_PARTIAL_N = 1000;

    /**
     * Executor that serializes tasks on the shared AsyncTask.THREAD_POOL_EXECUTOR.
     */
    public static final Executor SYNCONE_SERIAL_EXECUTOR = new SynconeSerialExecutor();

    /**
     * CREATE TABLE statements for database init.
     */

    // full table definitions
    private static final String OVERALL_REQUIRED_BLOCK =
            "gguid TEXT NOT NULL DEFAULT '' PRIMARY KEY, " +
                    "tid INTEGER NOT NULL DEFAULT 0," +
                    "eli INTEGER NOT NULL DEFAULT 0," +
                    "arc INTEGER NOT NULL DEFAULT 0," +
                    "ut TEXT NOT NULL DEFAULT ''," +
                    "ind INTEGER NOT NULL DEFAULT 0";
    /**
     * Appended after OVERALL_REQUIRED_BLOCK in every user table that dbUpdateTables creates. Every
     * column is NOT NULL with a default, so record inserts that omit them still succeed.
     */
    private static final String TABLES_REQUIRED_BLOCK =
            "gguidp TEXT NOT NULL DEFAULT '', " +
                    "exp TEXT NOT NULL DEFAULT '',uta TEXT NOT NULL DEFAULT '', " +
                    "tap TEXT NOT NULL DEFAULT '', " +
                    "dsp TEXT NOT NULL DEFAULT '', " +
                    "dsc TEXT NOT NULL DEFAULT '', " +
                    "dsq1 REAL NOT NULL DEFAULT 0.0, " +
                    "dsq2 REAL NOT NULL DEFAULT 0.0, " +
                    "utc TEXT NOT NULL DEFAULT '', " +
                    "tidc INTEGER NOT NULL DEFAULT 0";
    /**
     * Shared by so_tables and so_fields, so both carry the three flags named in
     * FIELDS_PERMISSION_KEYS.
     */
    private static final String FIELDS_PERMISSION_BLOCK =
            "displayable INTEGER NOT NULL DEFAULT 0,eliminable INTEGER NOT NULL DEFAULT 0,editable INTEGER NOT NULL DEFAULT 0";
        /**
         * The column list must accept every key dbUpdateTables inserts: the required block, the
         * permission flags and TABLE_OTHER_KEYS.
         */
        private static final String CREATE_TABLE_SO_TABLES = "CREATE TABLE IF NOT EXISTS so_tables("+ OVERALL_REQUIRED_BLOCK +
            " , "+ FIELDS_PERMISSION_BLOCK + " , tablename TEXT NOT NULL DEFAULT '', syncyes INTEGER NOT NULL DEFAULT 0,syncsel INTEGER NOT NULL DEFAULT 0,syncno INTEGER NOT NULL DEFAULT 0,param TEXT NOT NULL DEFAULT '',tablelabel TEXT NOT NULL DEFAULT '',newlabel TEXT NOT NULL DEFAULT '',expressions TEXT NOT NULL DEFAULT '',lgroup TEXT NOT NULL DEFAULT '')";
    /**
     * The column list must accept every key dbUpdateFields inserts: the required block, the
     * permission flags and FIELDS_OTHER_KEYS.
     */
    private static final String CREATE_TABLE_SO_FIELDS = "CREATE TABLE IF NOT EXISTS so_fields(" + OVERALL_REQUIRED_BLOCK +
            " , " + FIELDS_PERMISSION_BLOCK + " , tablename TEXT NOT NULL DEFAULT '', fieldname TEXT NOT NULL DEFAULT '', fieldlabel TEXT NOT NULL DEFAULT '', fieldtype INTEGER NOT NULL DEFAULT 0, viewcolumn INTEGER NOT NULL DEFAULT 0, columnwidth INTEGER NOT NULL DEFAULT 0, obligatory INTEGER NOT NULL DEFAULT 0, param TEXT NOT NULL DEFAULT '', ofsystem INTEGER NOT NULL DEFAULT 0, expression TEXT NOT NULL DEFAULT '', style TEXT NOT NULL DEFAULT '', panel TEXT NOT NULL DEFAULT '', panelindex INTEGER NOT NULL DEFAULT 0, fieldlabel2 TEXT NOT NULL DEFAULT '', columnindex INTEGER NOT NULL DEFAULT 0)";
    /**
     * Outgoing command queue. Each row is a required block plus target table, command and JSON
     * values. syncRemote sends every row, and a remote sync empties the queue after applying each
     * reply chunk.
     */
    private static final String CREATE_TABLE_SO_SYNC = "CREATE TABLE IF NOT EXISTS so_sync_box(" + OVERALL_REQUIRED_BLOCK +
            " , tablename TEXT NOT NULL DEFAULT '', command TEXT NOT NULL DEFAULT '', cvalues TEXT NOT NULL DEFAULT '') ";
    /**
     * Has only gguid and tid besides the counter columns, so it has no ind column. This is why
     * syncRemote reads it with a bare query instead of recordsOfTable, whose default order is by
     * ind.
     */
    private static final String CREATE_TABLE_SO_SYNC_COUNTERS = "CREATE TABLE IF NOT EXISTS so_sync_counters(" +
            "gguid TEXT NOT NULL DEFAULT '' PRIMARY KEY, tid INTEGER NOT NULL DEFAULT 0,countervalue INTEGER NOT NULL DEFAULT 0, countermask TEXT NOT NULL DEFAULT '', counterlabel TEXT NOT NULL DEFAULT '') ";
    /**
     * Holds the users received from the server for remote databases. getUserInfo reads it unless
     * the database is local.
     */
    private static final String CREATE_TABLE_SO_UTENTI = "CREATE TABLE IF NOT EXISTS so_users("+ OVERALL_REQUIRED_BLOCK +
            " , username TEXT NOT NULL DEFAULT '', password TEXT NOT NULL DEFAULT '', param TEXT NOT NULL DEFAULT '', categories INTEGER NOT NULL DEFAULT 0, id INTEGER NOT NULL DEFAULT 0, token TEXT NOT NULL DEFAULT '')";
    /**
     * The so_users schema under the so_local_users name, built by string replacement of the table
     * name. Local databases keep their users here.
     */
    private static final String CREATE_TABLE_SO_UTENTI_LOCALI = CREATE_TABLE_SO_UTENTI.replace(TABLE_SO_UTENTI, TABLE_SO_UTENTI_LOCALI);
    /**
     * A single-row table: getStatus reads the first row and setStatus updates without a where
     * clause. openDatabase must therefore insert the initial row when it creates the file.
     */
    private static final String CREATE_TABLE_SO_STATUS = "CREATE TABLE IF NOT EXISTS so_status("+
            "tid_sync INTEGER NOT NULL DEFAULT 0, "+
            "tid_internal INTEGER NOT NULL DEFAULT 0) ";

    /**
     * Instance variables.
     */

    private final Context context;
    /**
     * Supplies the file name and the local and admin flags that switch behaviour throughout this
     * class.
     */
    private final Database database;
    /**
     * Database name plus .sqlite, passed to Context.openOrCreateDatabase.
     */
    private final String databaseFileName;
    /**
     * Resolved file path. exists() checks it so openDatabase knows whether the schema still has to
     * be created.
     */
    private final File databaseFile;
    private final HashMap<String, Map<String, ContentValues>> pragmaTableInfoBuffer;

    /**
     * Null while closed. openDatabase and closeDatabase use it as the only open flag, so nested
     * open calls reuse one connection.
     */
    protected SQLiteDatabase sqlite = null;

    /**
     * Recreated on each open and posted on close when it holds updates, so it gathers the table
     * names touched and the errors raised during one open/close span.
     */
    protected SynconeEvents.DidUpdate didUpdateEvent = null;

    /**
     * Set by syncRemote before the first chunk. dbUpdateRecords adds (table, gguid) pairs for
     * inserts, updates and deletes to it, and completeWithSuccess posts it and then sets it back
     * to null.
     */
    protected SynconeEvents.Success successEvent = null;

    /**
     * Filled by getUserInfo on first use and never cleared in this class, so it holds the first
     * lookup for the life of the instance.
     */
    private ContentValues currentUserInfo = null;

    /**
     * Constructor + factory + getters.
     */

    public Syncone(Context context, Database database) {
        // Nothing is opened here; only names and paths are resolved, so constructing an instance
        // never creates the database file.
        this.context = context;
        this.database = database;

        databaseFileName = database.name + ".sqlite";
        databaseFile = context.getDatabasePath(databaseFileName);
        pragmaTableInfoBuffer = new HashMap<>();
    }

    /**
     * Returns a new instance on every call. Callers that want shared connection nesting must keep
     * and reuse one instance.
     */
    public static Syncone get(Context context, Database database) {
        return new Syncone(context, database);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Remote databases always allow archives; local ones only once the purchase unlock reports it
     * as bought.
     */
    public boolean hasArchivi() {
        return !database.local || PurchaseUnlock.isPurchased(context);
    }

    /**
     * Uses the same rule as hasArchivi: always on for remote databases, and purchase-gated for
     * local ones.
     */
    public boolean hasCestino() {
        return !database.local || PurchaseUnlock.isPurchased(context);
    }

    /**
     * Returns true only when this call opened the connection, and callers use that value to decide
     * whether to close afterwards. On an instance that is already open it does nothing and returns
     * false, which is what lets helpers nest without closing each other's connection.
     */
    public boolean openDatabase() {
        boolean wasClosed = sqlite == null;
        if (wasClosed) {
            // Column info cached from a previous connection may no longer match the file, so it is
            // dropped before anything reads it.
            pragmaTableInfoBuffer.clear();
            // A fresh event per open span, so updates reported at close cover only work done since
            // this open.
            didUpdateEvent = new SynconeEvents.DidUpdate();

            // exists() must be checked before openOrCreateDatabase, because that call creates the
            // file. Only a file that did not exist before gets the base schema and status row.
            if (exists()) {
                sqlite = context.openOrCreateDatabase(databaseFileName, Context.MODE_PRIVATE, null);
            } else {
                sqlite = context.openOrCreateDatabase(databaseFileName, Context.MODE_PRIVATE, null);

                // Schema creation errors are printed and swallowed. updateDatabase and the rest of
                // the open still run on a possibly incomplete schema.
                try {
                    // Create SynconeTables
                    sqlite.execSQL(CREATE_TABLE_SO_TABLES);
                    sqlite.execSQL(CREATE_TABLE_SO_FIELDS);
                    sqlite.execSQL(CREATE_TABLE_SO_SYNC);
                    sqlite.execSQL(CREATE_TABLE_SO_SYNC_COUNTERS);
                    sqlite.execSQL(CREATE_TABLE_SO_STATUS);
                    sqlite.execSQL(CREATE_TABLE_SO_UTENTI);
                    sqlite.execSQL(CREATE_TABLE_SO_UTENTI_LOCALI);

                    // Prepare status table for first use
                    ContentValues status = new ContentValues();
                    status.put(KEY_SO_STATUS_TID_SYNC, 0);
                    status.put(KEY_SO_STATUS_TID_INTERNAL, 0);
                    // The single status row must exist before any getStatus call, which takes its
                    // first row, and before setStatus, which updates every row.
                    sqlite.insert(TABLE_SO_STATUS, null, status);

                    // Setup local user admin with ID 1 for local databases
                    if (database.local) createLocalUserAdmin(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on every open, new file or old, and adds built-in tables and fields that the
            // file does not yet describe.
            updateDatabase();
            Timber.d("Syncone SQLite database OPENED: " + databaseFileName);
            printOpenCloseStackTrace(Thread.currentThread().getStackTrace(), true);
        }
        return wasClosed;
    }

    /**
     * Each step first checks so_tables or so_fields, so only the first open of a file changes
     * anything. Failures are only logged. The nested modelHasRecords and dbUpdate* calls see the
     * connection already open and leave it open.
     */
    private void updateDatabase() {
        // so_dashboard gets a table row plus username and param fields of type 0 at indexes 1 and
        // 2. dbUpdateTables creates the SQLite table before dbUpdateFields adds the columns.
        if (!modelHasRecords(TABLE_SO_TABLES, "tablename LIKE ?", new String[]{"so_dashboard"})) {
            Timber.i("Syncone database UPDATING: " + databaseFileName + " -> so_dashboard");
            try {
                JSONArray records = new JSONArray();
                List<JSONObject> fields = new ArrayList<>();

                records.put(buildTableJSON("so_dashboard"));

                fields.add(buildFieldJSON("so_dashboard", "username", 0, 1));
                fields.add(buildFieldJSON("so_dashboard", "param", 0, 2));

                dbUpdateTables(records);
                dbUpdateFields(new JSONArray(fields));
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // so_scriptslua gets six fields at indexes 1 to 6 with field types 0, 17 and 9.
        // dbUpdateFields turns each one into a column of the new table.
        if (!modelHasRecords(TABLE_SO_TABLES, "tablename LIKE ?", new String[]{TABLE_SO_SCRIPTSLUA})) {
            Timber.i("Syncone database UPDATING: " + databaseFileName + " -> " + TABLE_SO_SCRIPTSLUA);
            try {
                JSONArray records = new JSONArray();
                List<JSONObject> fields = new ArrayList<>();

                records.put(buildTableJSON(TABLE_SO_SCRIPTSLUA));

                fields.add(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scriptname", 0, 1));
                fields.add(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "tablename", 0, 2));
                fields.add(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scriptbody", 0, 3));
                fields.add(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scriptenable", 17, 4));
                fields.add(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scriptclient", 17, 5));
                fields.add(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scripttype", 9, 6));

                dbUpdateTables(records);
                dbUpdateFields(new JSONArray(fields));
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // Only files whose so_notifications table is already described get the notificationsystem
        // field, at index 5200 with all three permission flags cleared. Without that table,
        // dbUpdateFields would skip the field and record an error.
        if (modelHasRecords(TABLE_SO_TABLES, "tablename LIKE ?", new String[]{TABLE_SO_NOTIFICATIONS})) {
            if (!modelHasRecords(TABLE_SO_FIELDS, "tablename LIKE ? AND fieldname LIKE ?", new String[]{TABLE_SO_NOTIFICATIONS, KEY_SO_NOTIFICATIONS_NOTIFICATIONSYSTEM})) {
                Timber.i("Syncone database UPDATING: " + databaseFileName + " -> " + TABLE_SO_NOTIFICATIONS + "." + KEY_SO_NOTIFICATIONS_NOTIFICATIONSYSTEM);
                try {
                    JSONObject field = buildFieldJSON(TABLE_SO_NOTIFICATIONS, KEY_SO_NOTIFICATIONS_NOTIFICATIONSYSTEM, 0, 5200);
                    field.put(KEY_VISUALIZZABILE, 0);
                    field.put(KEY_ELIMINABILE, 0);
                    field.put(KEY_EDITABILE, 0);

                    dbUpdateFields(new JSONArray(Collections.singletonList(field)));
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
    }

    /**
     * Closes first and then posts the DidUpdate event, so subscribers that reopen the database see
     * the committed data. The event object is kept and is replaced at the next open.
     */
    public void closeDatabase() {
        if (sqlite != null) {
            sqlite.close();
            sqlite = null;
            Timber.d("Syncone SQLite database CLOSED: " + databaseFileName);
            printOpenCloseStackTrace(Thread.currentThread().getStackTrace(), false);
            if (didUpdateEvent != null) {
                didUpdateEvent.log();
                // Only events with recorded updates are posted; closing after read-only work just
                // logs.
                if (didUpdateEvent.hasUpdates()) EventBus.getDefault().post(didUpdateEvent);
            }
        }
    }

    /**
     * Checks the file on disk without opening it, so it can be called before openDatabase.
     */
    public boolean exists() {
        return databaseFile.exists();
    }

    public Database getDatabase() {
        return database;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return sqlite;
    }

    public String getDatabaseFileName() {
        return databaseFileName;
    }

    /**
     * Logs the first stack frame that is neither system code nor openDatabase or closeDatabase
     * itself. When opening, if that frame is still inside Syncone or Database, it also logs the
     * first frame outside both, which shows which outer code caused the open.
     */
    private void printOpenCloseStackTrace(StackTraceElement[] stackTrace, boolean opening) {
        boolean printFullStackFrame = false;
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement frame = stackTrace[i];
            // Skip non-interesting frames
            if (stackTraceIsFromSystem(frame)) continue;
            else if (stackTraceIsFromSyncone(frame)) {
                // Skip open/close database frames
                if (frame.getMethodName().equals("openDatabase")) continue;
                else if (frame.getMethodName().equals("closeDatabase")) continue;
            }
            // Print only one frame
            Timber.v(" -> by " + frame.toString());
            // Check if we should investigate more frames
            if (opening && stackTraceIsFromSyncone(frame)) printFullStackFrame = true;
            // The first loop always stops at the first frame that is not skipped, so at most one
            // frame is printed here.
            break;
        }
        // The second scan restarts from the top and skips every internal frame, including Syncone
        // methods other than open and close.
        if (printFullStackFrame) {
            for (int i = 0; i < stackTrace.length; i++) {
                StackTraceElement frame = stackTrace[i];
                // Skip non-interesting frames
                if (stackTraceIsFromSyncone(frame)) continue;
                if (stackTraceIsFromSystem(frame)) continue;
                // Print one frame
                Timber.v(" -> by " + frame.toString());
                break;
            }
        }
    }

    /**
     * Frames of Syncone, its inner and anonymous classes (class names starting with Syncone$), and
     * Database count as internal.
     */
    private static boolean stackTraceIsFromSyncone(StackTraceElement frame) {
        return frame.getClassName().equals(Syncone.class.getName())
                || frame.getClassName().equals(Database.class.getName())
                || StringUtils.startsWithAny(frame.getClassName(), Syncone.class.getName() + "$");
    }

    /**
     * Covers the VM stack helper, executor plumbing and java.lang.Thread frames that getStackTrace
     * itself adds.
     */
    private static boolean stackTraceIsFromSystem(StackTraceElement frame) {
        return StringUtils.startsWithAny(frame.getClassName(), "dalvik.system.", "java.util.concurrent.", Thread.class.getName());
    }

    /**
     * Sync methods.
     */

    public void sync() {
        sync(false);
    }

    /**
     * Local databases report success at once, with no executor, network or database access.
     */
    public void sync(final boolean silent) {
        // Ignore sync request for local databases
        if (database.local) {
            completeWithSuccess();
            return;
        }
        // Queued on the serial executor so a sync never overlaps another sync, a template load or
        // a package load.
        SYNCONE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                syncRemote(silent);
            }
        });
    }

    /**
     * Runs on a pool thread. It posts Start, requires a logged user, collects local changes, then
     * fetches the server reply in SYNC_PARTIAL_N chunks and applies each one with syncData. The
     * status tids are saved only after the last chunk succeeds, so an interrupted sync starts over
     * from the same tids.
     */
    private void syncRemote(boolean silent) {
        EventBus.getDefault().post(new SynconeEvents.Start(silent));

        // Abort if no user logged
        if (!UserLoginManager.isLogged(context)) {
            // Without a login it ends with a 401 error before touching the database.
            completeWithError(HttpURLConnection.HTTP_UNAUTHORIZED);
            return;
        }

        // Store current tid for later update
        long tid = SynconeUtils.getTidNow();

        // If no DB -> Open
        boolean opened = openDatabase();

        // Prepare URL builder
        Uri.Builder urlBuilder = prepareURL("sync_all");

        // Append status tids
        ContentValues status = getStatus();
        // Tables and fields with tid >= tid_internal are sent. tid_internal is later set to the
        // tid taken before this snapshot, so anything changed while the request runs has a tid at
        // or after it and is sent again next time.
        long tidInternal = status.getAsLong(KEY_SO_STATUS_TID_INTERNAL);
        long tidSync = status.getAsLong(KEY_SO_STATUS_TID_SYNC);
        // tid_sync tells the server which of its changes this device has already received.
        urlBuilder.appendQueryParameter("tid_sync", String.valueOf(tidSync));
        urlBuilder.appendQueryParameter("users", "1");

        // Prepare local data JSON
        JSONObject sentData = new JSONObject();
        List<ContentValues> outSyncoData;
        // Any failure while building the payload is swallowed, and whatever keys were gathered are
        // still sent.
        try {
            outSyncoData = recordsOfTable(TABLE_SO_TABLES, null, tidInternal);
            sentData.put("tables", SynconeJSONUtils.toJSONArray(outSyncoData));

            outSyncoData = recordsOfTable(TABLE_SO_FIELDS, null, tidInternal);
            sentData.put("fields", SynconeJSONUtils.toJSONArray(outSyncoData));

            // -1 lets every row with a non-negative tid pass the tid filter, so the whole sync box
            // is sent.
            outSyncoData = recordsOfTable(TABLE_SO_SYNC, null, -1);
            sentData.put("sync_box", SynconeJSONUtils.toJSONArray(outSyncoData));

            // A bare query is used because recordsOfTable would sort by ind, a column this table
            // lacks.
            Cursor outSyncoCursor = sqlite.query(TABLE_SO_SYNC_COUNTERS, null, null, null, null, null, null);
            List<ContentValues> outSyncoCounter = toList(outSyncoCursor);
            sentData.put("counters", SynconeJSONUtils.toJSONArray(outSyncoCounter));
        } catch (Exception e) {
        }

        // If we have opened the DB -> Close it so everything is saved by the time we reopen it
        if (opened) {
            // The connection is not held while waiting on the network. syncData reopens it for
            // each chunk.
            closeDatabase();
        }

        EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_BUILT));

        try {
            // Prepare success event
            successEvent = new SynconeEvents.Success(database);

            boolean remaining = true;
            // partialFrom counts records already requested. Only the first request, at 0, carries
            // the local payload and posts request progress; later chunks POST an empty JSON object
            // with only partial_from changed.
            int partialFrom = 0;
            while (remaining) {
                // Complete URL for current sync
                Uri.Builder subUrlBuilder = urlBuilder.build().buildUpon();
                subUrlBuilder.appendQueryParameter("partial", String.valueOf(SYNC_PARTIAL_N));
                subUrlBuilder.appendQueryParameter("partial_from", String.valueOf(partialFrom));

                // Send request to server. IMPORTANT: send sync data ONLY for the first sync chunk!
                String reply = downloadStringFromURL(subUrlBuilder.build().toString(), partialFrom == 0 ? sentData : new JSONObject(), partialFrom == 0);
                JSONObject receivedData = new JSONObject(reply);

                // Abort on error
                if (!receivedData.getString("result").equals("OK")) {
                    // The server's error code is passed through, and a reply without one is
                    // reported as 500.
                    completeWithError(receivedData.optInt("error", HttpURLConnection.HTTP_INTERNAL_ERROR));
                    return;
                }

                // Check for reset_flag = 1
                if (SynconeJSONUtils.optTruthy(receivedData, "reset_flag")) {
                    // On reset the database is deleted and the sync starts over by recursion,
                    // which posts its own Start and completion events. This call then returns
                    // without posting anything more.
                    database.delete(context);
                    syncRemote(silent);
                    return;
                }

                // Process received data
                syncData(receivedData, tid, partialFrom, receivedData.optInt("partial_total"));

                // Prepare for next partial sync or abort if done
                remaining = receivedData.optBoolean("partial");
                // The absence of a partial flag means the reply was the last chunk. partial_total,
                // 0 when absent, only scales the progress events in dbUpdateRecords.
                if (remaining) {
                    partialFrom += SYNC_PARTIAL_N;
                    continue;
                }

                // Remember the final tid_sync
                long newTidSync = receivedData.getLong(KEY_SO_STATUS_TID_SYNC);

                // Update internal tid
                status.put(KEY_SO_STATUS_TID_INTERNAL, tid);
                // tid_sync is read only from the last chunk; if it is missing, getLong throws and
                // the sync ends with an error without saving status. status still holds the row
                // read before the request, so only the two tids change.
                status.put(KEY_SO_STATUS_TID_SYNC, newTidSync);
                setStatus(status);

                // Force update of menu databases
                EventBus.getDefault().post(new DatabaseManager.DatabasesUpdated());

                // Complete
                completeWithSuccess();
                // The return ends the loop after the last chunk; the while condition only matters
                // for the continue above.
                return;
            }
        } catch (Exception e) {
            // Network, JSON and SynconeException failures all end here. Status is not updated, so
            // the next sync resends from the same tids.
            e.printStackTrace();
            completeWithError(e);
        }
    }

    public void flagAutoSync() {
        SynconeAutoSync.flag();
    }

    /**
     * Template and Package loading.
     */

    public void loadTemplate(String fileName) {
        // A file name goes through the same loader as a stream; null seeds turn off the seed
        // check.
        loadTemplateFrom(fileName, null);
    }

    public void loadTemplate(@Nullable InputStream inputStream, @Nullable String[] seeds) {
        loadTemplateFrom(inputStream, seeds);
    }

    /**
     * Templates are applied only to local databases; for a remote one the call returns without
     * queuing anything or posting any event.
     */
    private void loadTemplateFrom(@NotNull final Object data, @Nullable final String[] seeds) {
        if (!database.local) return;

        SYNCONE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new SynconeEvents.Start());
                EventBus.getDefault().post(new SynconeEvents.TemplateLoading());
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_BUILT));
                SynconeZipFile zipFile = null;
                try {
                    // SynconeZipFile.load receives either the file name or the stream as a plain
                    // Object.
                    zipFile = SynconeZipFile.load(context, data);
                    JSONObject zipData = zipFile.parseData();

                    // The zip's data object must have a truthy TEMPLATE flag, the opposite of the
                    // check that loadPackageFrom makes.
                    if (!SynconeJSONUtils.optTruthy(zipData.getJSONObject("data"), "TEMPLATE")) {
                        throw new SynconeException.Localized("Loaded data is not a template", R.string.NOT_A_TEMPLATE);
                    }

                    // When seeds are given, the template's SEED must equal one of them ignoring
                    // case; seeds {"abc"} accept SEED "ABC". A missing SEED makes getString throw,
                    // which ends the load with an error.
                    if (seeds != null) {
                        String templateSeed = zipData.getJSONObject("data").getString("SEED");
                        boolean hasSeed = false;
                        for (String seed : seeds) {
                            if (seed.equalsIgnoreCase(templateSeed)) {
                                hasSeed = true;
                                break;
                            }
                        }
                        if (!hasSeed) {
                            throw new SynconeException.Localized(String.format("Template seed not allowed: \"%s\"", StringUtils.defaultIfBlank(templateSeed, "␢")), R.string.PACKAGE_MISMATCH);
                        }
                    }

                    // Load data from ZIP into database
                    syncData(zipData, SynconeUtils.getTidNow(), 0, 0);

                    // Create so_settings record
                    loadTemplateCreateSynconeSettings(zipData);

                    // Copy files into database file folder
                    syncFiles(zipFile, zipData.optJSONArray("file"));

                    // By this point syncData has applied the payload with partial values 0, the
                    // whole data object has been stored as the so_settings JSON that
                    // loadPackageFrom later compares seeds against, and files have been extracted.
                    // TemplateLoaded is posted before Complete and Success.
                    EventBus.getDefault().post(new SynconeEvents.TemplateLoaded(database));
                    completeWithSuccess();
                } catch (Exception e) {
                    Crashlytics.logException(new SynconeException("Read template data from invalid JSON", e));
                    e.printStackTrace();
                    completeWithError(e);
                } finally {
                    // The zip is disposed on success and on failure alike.
                    if (zipFile != null) {
                        zipFile.dispose();
                    }
                }
            }
        });
    }

    public void loadPackage(InputStream inputStream) {
        loadPackageFrom(inputStream);
    }

    public void loadPackage(String fileName) {
        loadPackageFrom(fileName);
    }

    /**
     * Unlike templates, packages apply to remote databases too. There their commands are also
     * queued in so_sync_box for upload on the next sync.
     */
    private void loadPackageFrom(@NotNull final Object data) {
        SYNCONE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new SynconeEvents.Start());
                EventBus.getDefault().post(new SynconeEvents.PackageLoading());
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_BUILT));
                SynconeZipFile zipFile = null;
                try {
                    zipFile = SynconeZipFile.load(context, data);
                    JSONObject zipData = zipFile.parseData();

                    // A package flagged as a template is rejected with a dedicated exception,
                    // which is the one error not sent to crash logging below.
                    if (SynconeJSONUtils.optTruthy(zipData.getJSONObject("data"), "TEMPLATE")) {
                        throw new SynconeException.PackageIsTemplate();
                    }

                    // Compare seeds, it's mandatory they're the same
                    String seedDB = getSynconeSettings().getString("SEED");
                    // getString throws when SEED is missing from the stored settings or from the
                    // zip, ending the load with an error before the database is opened.
                    String seedZip = zipData.getJSONObject("data").getString("SEED");
                    // Both seeds must be non-blank and equal ignoring case. Two blank seeds are
                    // rejected even though they are equal.
                    if (!(seedDB.equalsIgnoreCase(seedZip)) || StringUtils.isBlank(seedDB) || StringUtils.isBlank(seedZip)) {
                        throw new SynconeException.Localized(String.format("Package and DB seeds mismatch or missing: required \"%s\", found \"%s\"", StringUtils.defaultIfBlank(seedZip, "␢"), StringUtils.defaultIfBlank(seedDB, "␢")), R.string.PACKAGE_MISMATCH);
                    }

                    // Open DB
                    boolean opened = openDatabase();

                    // Check conditions
                    SynconePackageUtils.checkConditions(Syncone.this, zipData.optJSONObject("conditions"));

                    // Every package object is stamped with this tid and the current user, so it
                    // wins the tid comparisons in dbUpdateTables, dbUpdateFields and
                    // dbUpdateRecords against older local copies.
                    long tid = SynconeUtils.getTidNow();
                    String ut = getUserInfo().getAsString("username");
                    String uta = getUserInfo().getAsString("id");

                    // Override data with current time
                    JSONArray tables = zipData.optJSONArray("tables");
                    // Each of the three arrays may be absent; the stamping helper and the update
                    // steps below skip a null array.
                    JSONArray fields = zipData.optJSONArray("fields");
                    JSONArray records = zipData.optJSONArray("sync_box");
                    loadPackageSetRequiredToObjects(tables, tid, ut, uta);
                    loadPackageSetRequiredToObjects(fields, tid, ut, uta);
                    loadPackageSetRequiredToObjects(records, tid, ut, uta);

                    // Load data from ZIP into DB
                    try {
                        // The order is tables, then fields, then records. dbUpdateFields skips
                        // fields whose table does not yet exist, and record inserts use the
                        // columns present at that moment.
                        if (tables != null) dbUpdateTables(tables);
                        if (fields != null) dbUpdateFields(fields);
                        // pushCommands is true only for remote databases, so local databases apply
                        // the package records without queuing them.
                        if (records != null)
                            dbUpdateRecords(records, !database.local, 0, 0);
                        syncFiles(zipFile, zipData.optJSONArray("file"));
                        SynconePackageUtils.executeActions(Syncone.this, zipData.optJSONArray("actions"));

                        // Check if we have changed any counter
                        if (records != null && !database.local) {
                            // Counters written by the package are copied into so_sync_counters
                            // with tid 0, so the next remote sync sends their values.
                            List<ContentValues> counters = new ArrayList<>();
                            for (int i = 0; i < records.length(); i++) {
                                try {
                                    JSONObject record = records.getJSONObject(i);
                                    if (record.getString(KEY_SO_SYNC_TBL_NAME).equals(Syncone.TABLE_SO_COUNTERS)) {
                                        // The counter is read back from so_counters after the
                                        // records were applied, so the stored row, not the package
                                        // JSON, is what gets copied. A command that did not leave
                                        // a row is skipped.
                                        ContentValues counter = modelForTable(Syncone.TABLE_SO_COUNTERS, record.getString(KEY_GGUID));
                                        if (counter != null) {
                                            counters.add(counter);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Ignore
                                }
                            }
                            updateCounters(counters);
                        }
                    } catch (SynconeException e) {
                        // Generic error while loading package
                        didUpdateEvent.getErrors().add(e);
                        // The error is recorded before the finally block closes the database, so
                        // it is posted with the DidUpdate event and also reaches the outer catch.
                        throw e;
                    } finally {
                        // Don't forget to close DB
                        if (opened) {
                            closeDatabase();
                        }
                    }
                    EventBus.getDefault().post(new SynconeEvents.PackageLoaded(database));
                    completeWithSuccess();
                } catch (Exception e) {
                    // Every other failure is logged to crash reporting and printed before the
                    // error event.
                    if (!(e instanceof SynconeException.PackageIsTemplate)) {
                        Crashlytics.logException(new SynconeException("Trying to read package data from invalid JSON", e));
                        e.printStackTrace();
                    }
                    completeWithError(e);
                } finally {
                    if (zipFile != null) {
                        zipFile.dispose();
                    }
                }
            }
        });
    }

    /**
     * Applies one server reply or zip payload in a fixed order: users, dropped tables, dropped
     * fields, table metadata, field metadata, records. For remote databases it then empties the
     * sync box and deletes the records listed in clean_box, and it always clears so_sync_counters.
     */
    private void syncData(JSONObject data, long newTid, int partialFrom, int partialTotal) throws SynconeException {
        boolean didOpenDatabase = openDatabase();
        try {
            // Process users
            JSONArray users = data.optJSONArray("users");
            if (users != null) {
                // The logged user, when there is one, decides which received user record goes
                // first.
                User currentUser = UserLoginManager.getUser(context);
                List<JSONObject> jsonUsers = new ArrayList<>();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user != null) {
                        // The logged user's record is moved to the front because the first insert
                        // wipes the users table. Users [5, 9] with current id 9 become [9, 5], so
                        // 9 is inserted after the wipe and 5 is added beside it.
                        if (currentUser != null && user.optInt("id", 0) == currentUser.id) {
                            jsonUsers.add(0, user);
                        } else {
                            jsonUsers.add(user);
                        }
                    }
                }

                if (!jsonUsers.isEmpty()) {
                    for (int i = 0; i < jsonUsers.size(); i++) {
                        try {
                            // Each user is stamped with the tid taken at the start of the sync,
                            // not the server's tid.
                            jsonUsers.get(i).putOpt("tid", newTid);
                            dbInsertUser(jsonUsers.get(i), i == 0, TABLE_SO_UTENTI);
                        } catch (JSONException e) {
                            // A user that cannot be stamped is recorded as an error and the rest
                            // continue. An insert failure, a SynconeException, ends the whole
                            // payload instead.
                            didUpdateEvent.getErrors().add(new SynconeException("Cannot insert user", e));
                        }
                    }
                }
            }

            JSONArray cleanTables = data.optJSONArray("clean_tables");
            // Cleanups run before updates, so a table or field that is dropped and defined again
            // in the same payload is recreated fresh.
            if (cleanTables != null) dbProcessCleanTables(cleanTables);

            JSONObject cleanFields = data.optJSONObject("clean_fields");
            if (cleanFields != null) dbProcessCleanFields(cleanFields);

            JSONArray tables = data.optJSONArray("tables");
            if (tables != null) dbUpdateTables(tables);

            JSONArray fields = data.optJSONArray("fields");
            if (fields != null) dbUpdateFields(fields);

            JSONArray records = data.optJSONArray("sync_box");
            // pushCommands is false here, so server commands are applied without being queued back
            // to the server.
            if (records != null) dbUpdateRecords(records, false, partialFrom, partialTotal);

            // Only remote databases clear the sync box at this point, because its rows went out
            // with the first chunk of this sync.
            if (!database.local) {
                // Delete processed syncbox records
                sqlite.delete(TABLE_SO_SYNC, null, null);
                // Delete records from deleted tables and fields
                JSONObject cleanBox = data.optJSONObject("clean_box");
                if (cleanBox != null) dbProcessCleanBox(cleanBox);
            }

            // Delete counters (don't worry if table does not exist, this is perfectly fine)
            try {
                // This runs for every payload, including template loads.
                sqlite.delete(TABLE_SO_SYNC_COUNTERS, null, null);
            } catch (Exception e) {
                // Do nothing
            }
        } catch (SynconeException e) {
            // Generic error while syncing data
            didUpdateEvent.getErrors().add(e);
            // The error is recorded before the finally block closes, so it travels with the
            // DidUpdate event as well as to the caller.
            throw e;
        } finally {
            if (didOpenDatabase) {
                closeDatabase();
            }
        }
    }

    /**
     * Each file entry names its record by gguidrif. The zip entry is looked up as the gguid plus
     * the original extension and extracted under the bare gguid, then queued for upload. With
     * gguidrif "abc" and filename "photo.JPG", entry "abc.JPG" becomes folder/abc, and type 1
     * queues it at high priority.
     */
    private void syncFiles(SynconeZipFile zipFile, JSONArray files) {
        if (files == null || files.length() <= 0) return;

        SynconeFileManager fileManager = getDatabase().fileManager(context);
        File folder = fileManager.getDatabaseFolder();
        int count = files.length();
        for (int i = 0; i < count; i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) continue;
            // With 250 files, progress is posted at 0, 10, … 240 and then 250 of 250 at the end;
            // under 100 files, every index is posted.
            try {
                // Post progress for every file, or every 10 files when there are many
                if (count < 100 || i % 10 == 0)
                    EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_FILES, i, count));
                // Extract file
                String gguid = file.optString("gguidrif", "").trim();
                String extension = FilenameUtils.getExtension(file.optString("filename", "")).trim();
                String fileName = gguid + (StringUtils.isBlank(extension) ? "" : "." + extension);
                // Entries with a blank gguidrif, or whose extraction returns false, are skipped
                // without an error, and so is any exception.
                if (StringUtils.isNotBlank(gguid)
                        && zipFile.extractFile(fileName, new File(folder, gguid))) {
                    // File extracted -> Now we must upload it
                    boolean highPriority = file.optInt("type", 0) == 1;
                    fileManager.enqueueUploadForGGUID(context, gguid, highPriority);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
        // The final post reports completion even if some files were skipped.
        EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_FILES, count, count));
    }

    /**
     * The so_settings row is written through updateRecords, so it gets the current tid and user.
     * Templates only load into local databases, where updateRecords queues nothing.
     */
    private void loadTemplateCreateSynconeSettings(JSONObject sentData) {
        if (sentData.has("data")) {
            JSONObject seedValue = sentData.optJSONObject("data");
            // A data key holding something other than an object leaves the settings untouched.
            if (seedValue == null) return;
            ContentValues settings = new ContentValues();
            settings.put(KEY_GGUID, KEY_SO_SETTINGS_GGUID);
            settings.put(KEY_SO_SETTINGS_JSON, seedValue.toString());
            List<ContentValues> list = new ArrayList<>();
            list.add(settings);
            updateRecords(TABLE_SO_SETTINGS, list);
        }
    }

    /**
     * Changes the JSON objects in place. When cvalues is a string, it is parsed and written back
     * as an object so that the stamped values reach dbUpdateRecords.
     */
    private static void loadPackageSetRequiredToObjects(JSONArray array, long tid, String ut, String uta) {
        if (array == null) return;

        for (int i = 0, length = array.length(); i < length; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            try {
                // Set normal tid and ut
                obj.put(KEY_TID, tid);
                // Every object's tid and ut are replaced, whatever the package carried.
                obj.put(KEY_UT, ut);

                if (obj.has(KEY_SO_SYNC_COMMAND_VALUES)) {
                    // Set tidc, uta and utc
                    JSONObject commandValues = obj.optJSONObject(KEY_SO_SYNC_COMMAND_VALUES);
                    // A cvalues string that is not valid JSON throws here, and the object keeps
                    // only its new tid and ut.
                    if (commandValues == null) {
                        // Try parsing string as JSONObject
                        commandValues = new JSONObject(obj.getString(KEY_SO_SYNC_COMMAND_VALUES));
                        obj.put(KEY_SO_SYNC_COMMAND_VALUES, commandValues);
                    }
                    // Creation values tidc, utc and uta are overwritten too, so package content
                    // appears created now by the current user.
                    commandValues.put(KEY_TID, tid);
                    commandValues.put(KEY_TIDC, tid);
                    commandValues.put(KEY_UT, ut);
                    commandValues.put(KEY_UTC, ut);
                    commandValues.put(KEY_UTA, uta);
                }
            } catch (JSONException ignored) {
                // This should never happen
            }
        }
    }

    /**
     * Database manager general stuff.
     */

    @Nullable
    public ContentValues modelForTable(@NotNull String tableName, @NotNull String gguid) {
        // The gguid is compared with LIKE, so ASCII case is ignored and % or _ in it match
        // patterns. The null order picks the map overload, which sorts by ind, and the first row
        // or null is returned.
        List<ContentValues> list = modelForTable(tableName, null, null, KEY_GGUID + " LIKE ?", new String[]{gguid});
        return list.size() > 0 ? list.get(0) : null;
    }

    @NotNull
    public List<ContentValues> modelForTable(@NotNull String tableName, @Nullable String[] fields, @Nullable String order, boolean ascending, @Nullable String filter, @Nullable String[] filterArguments) {
        return modelForTable(tableName, fields, order, ascending, filter, filterArguments, null);
    }

    @NotNull
    public List<ContentValues> modelForTable(@NotNull String tableName, @Nullable String[] fields, @Nullable String order, boolean ascending, @Nullable String filter, @Nullable String[] filterArguments, @Nullable String[] groupBy) {
        // A single order key uses the given direction; with a null key, recordsOfTable falls back
        // to ind ascending and the direction is not used.
        return recordsOfTable(tableName,
                fields,
                -1,
                order != null ? new String[]{order} : null,
                new Boolean[]{ascending},
                filter, filterArguments,
                groupBy);
    }

    @NotNull
    public List<ContentValues> modelForTable(@NotNull String tableName, @Nullable String[] fields, @Nullable ListOrderedMap<String, Boolean> order, @Nullable String filter, @Nullable String[] filterArguments) {
        return modelForTable(tableName, fields, order, filter, filterArguments, null);
    }

    @NotNull
    public List<ContentValues> modelForTable(@NotNull String tableName, @Nullable String[] fields, @Nullable ListOrderedMap<String, Boolean> order, @Nullable String filter, @Nullable String[] filterArguments, @Nullable String[] groupBy) {
        // Keys and directions go down as parallel arrays in the map's insertion order.
        return recordsOfTable(tableName,
                fields,
                -1,
                order != null ? order.keyList().toArray(new String[0]) : null,
                order != null ? order.valueList().toArray(new Boolean[0]) : null,
                filter, filterArguments,
                groupBy);
    }

    @NotNull
    public List<ContentValues> modelForTableOrderBy(@NotNull String tableName, @Nullable String[] fields, @Nullable String order, @Nullable String filter, @Nullable String[] filterArguments) {
        // The order string becomes the ORDER BY clause as written, and a blank one means ind
        // ascending.
        return recordsOfTableOrderBy(tableName, fields, -1, order, filter, filterArguments, null);
    }

    @NotNull
    public List<ContentValues> modelForQuery(@NotNull String rawQuery) {
        return modelForQuery(rawQuery, null);
    }

    /**
     * items bind to the ? placeholders of the raw query. SQL errors, such as a missing table, give
     * an empty list instead of throwing.
     */
    @NotNull
    public List<ContentValues> modelForQuery(@NotNull String rawQuery, @Nullable String[] items) {
        List<ContentValues> data;

        boolean didOpenDatabase = openDatabase();
        try {
            Cursor cursor = sqlite.rawQuery(rawQuery, items);
            data = toList(cursor);
        } catch (SQLException e) {
            data = new ArrayList<>();
        } finally {
            if (didOpenDatabase) closeDatabase();
        }

        return data;
    }

    /**
     * Reads at most one gguid row. A missing table or invalid filter raises SQLException and gives
     * false, as does an empty match.
     */
    public boolean modelHasRecords(@NotNull String tableName, @Nullable String filter, @Nullable String[] filterArguments) {
        boolean value;

        boolean didOpenDatabase = openDatabase();
        try {
            Cursor cursor = sqlite.query(tableName, new String[]{KEY_GGUID}, filter, filterArguments, null, null, null, "1");
            value = cursor.getCount() > 0;
            cursor.close();
        } catch (SQLException e) {
            value = false;
        } finally {
            if (didOpenDatabase) closeDatabase();
        }

        return value;
    }

    /**
     * Database manager records management.
     */

    @NotNull
    private List<ContentValues> recordsOfTable(@NotNull String tableName, @Nullable String[] fields, long fromTid) {
        return recordsOfTable(tableName, fields, fromTid, null, null, null, null, null);
    }

    @NotNull
    private List<ContentValues> recordsOfTable(@NotNull String tableName, @Nullable String[] fields, long fromTid, @Nullable String[] orderKeys, @Nullable Boolean[] orderAscending, @Nullable String filter, @Nullable String[] filterArguments, @Nullable String[] groupBy) {
        String sortingString = "";
        if (orderKeys != null && orderKeys.length > 0) {
            for (int i = 0; i < orderKeys.length; i++) {
                // Keys that already contain a backtick are used as written, and others are quoted.
                // Each gets COLLATE LOCALIZED. Keys [name, ind] with directions [false] give
                // "`name` COLLATE LOCALIZED DESC, `ind` COLLATE LOCALIZED ASC", since a missing
                // direction counts as ascending.
                String key = orderKeys[i].contains("`") ? orderKeys[i] : "`" + orderKeys[i] + "`";
                boolean ascending = !(i < orderAscending.length) || orderAscending[i];
                sortingString += String.format("%s COLLATE LOCALIZED %s", key, ascending ? "ASC" : "DESC");
                if (i < orderKeys.length - 1) sortingString += ", ";
            }
        } else {
            // Without order keys, rows come back in ind order.
            sortingString += "`" + Syncone.KEY_IND + "` ASC";
        }
        return recordsOfTableOrderBy(tableName, fields, fromTid, sortingString, filter, filterArguments, groupBy);
    }

    /**
     * Every query through here is filtered by tid >= fromTid, bound as the first argument, with
     * the caller's filter ANDed after it and its arguments shifted by one. A fromTid of -1 keeps
     * every row with a non-negative tid.
     */
    @NotNull
    private List<ContentValues> recordsOfTableOrderBy(@NotNull String tableName, @Nullable String[] fields, long fromTid, @Nullable String order, @Nullable String filter, @Nullable String[] filterArguments, @Nullable String[] groupBy) {
        String groupByStr = null;
        if (groupBy != null && groupBy.length > 0) {
            groupByStr = StringUtils.join(groupBy, ", ");
        }

        // Ensure we have a proper ORDER BY
        order = StringUtils.defaultIfBlank(order, "`" + Syncone.KEY_IND + "` ASC");

        // Prepare where arguments concatenating the tid param with custom ones
        String[] whereArguments = new String[(filterArguments == null ? 1 : filterArguments.length + 1)];
        // Initializing first where argument with tid filter value
        whereArguments[0] = String.valueOf(fromTid);
        // Concatenate other arguments if present
        if (filterArguments != null) System.arraycopy(filterArguments, 0, whereArguments, 1, filterArguments.length);

        // Tid filter is mandatory
        String finalWhere = "(" + Syncone.KEY_TID + " >= ?)" + (StringUtils.isNotBlank(filter) ? String.format(" AND (%s)", filter) : "");

        // Errors, including a missing table or a closed cursor, give an empty list rather than an
        // exception.
        List<ContentValues> data = new ArrayList<>();
        boolean didOpenDatabase = openDatabase();
        try {
            Cursor cursor = sqlite.query(tableName, fields, finalWhere, whereArguments, groupByStr, null, order);
            data = toList(cursor);
        } catch (SQLException e) {
            // Return empty list
        } catch (IllegalStateException e) {
            // Same here
        } finally {
            if (didOpenDatabase) closeDatabase();
        }

        return data;
    }

    @Nullable
    public static ContentValues getFirst(@NotNull List<ContentValues> list) {
        // Returns null for an empty list; the list itself must not be null.
        return list.size() == 0 ? null : list.get(0);
    }

    /**
     * Turns each row into an insert command. It stamps tid and ut with now, fills uta, utc and
     * tidc only when blank or zero, and embeds a copy of the values as cvalues. dbUpdateRecords
     * then applies the commands and, for remote databases, queues them in so_sync_box.
     */
    public boolean updateRecords(String tableName, List<ContentValues> items) {
        // Ensure user info cache is valid
        getUserInfo();

        // currentUserInfo is read directly because getUserInfo has just made sure it is set. When
        // no user row exists, username and id are absent and both values are null.
        String ut = currentUserInfo.getAsString("username");
        String uta = currentUserInfo.getAsString("id");

        // Get current tid
        long tid = SynconeUtils.getTidNow();

        JSONArray array = new JSONArray();
        for (ContentValues cv : items) {
            try {
                JSONObject newValues = SynconeJSONUtils.toJSONObject(cv);
                newValues.put(KEY_TID, tid);
                newValues.put(KEY_UT, ut);
                if (StringUtils.isBlank(newValues.optString(KEY_UTA))) {
                    newValues.put(KEY_UTA, uta);
                }
                if (StringUtils.isBlank(newValues.optString(KEY_UTC))) {
                    newValues.put(KEY_UTC, ut);
                }
                // optLong gives 0 for a missing or non-numeric tidc, so those records also get the
                // current tid as creation tid.
                if (newValues.optLong(KEY_TIDC) == 0) {
                    newValues.put(KEY_TIDC, tid);
                }

                // refs is copied before the sync box keys are added, so cvalues holds only the
                // record's own columns, not tablename, command or itself.
                JSONObject refs = new JSONObject(newValues.toString());
                newValues.put(KEY_SO_SYNC_TBL_NAME, tableName);
                newValues.put(KEY_SO_SYNC_COMMAND, "insert");
                newValues.put(KEY_SO_SYNC_COMMAND_VALUES, refs);

                array.put(newValues);
            } catch (JSONException e) {
                // A row that cannot be turned into JSON is recorded as an error and left out; the
                // rest are still applied.
                didUpdateEvent.getErrors().add(new SynconeException("JSON error while creating syncbox record", e));
            }
        }
        try {
            // A batch failure rolls back every row in it and returns false; a single row that
            // fails to insert is only recorded.
            dbUpdateRecords(array, !database.local, 0, 0);
            return true;
        } catch (SynconeException e) {
            Timber.e(e);
            didUpdateEvent.getErrors().add(e);
            return false;
        }
    }

    /**
     * Writes one so_sync_counters row per counter gguid with tid 0; replace overwrites a row
     * already queued for the same gguid. The CREATE IF NOT EXISTS covers files where the table is
     * missing.
     */
    public void updateCounters(List<ContentValues> items) {
        boolean didOpenDatabase = openDatabase();
        sqlite.execSQL(CREATE_TABLE_SO_SYNC_COUNTERS);
        for (ContentValues counter : items) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_GGUID, counter.getAsString(KEY_GGUID));
            cv.put(KEY_TID, 0L);
            cv.put(KEY_SO_COUNTERS_VALUE, counter.getAsString(KEY_SO_COUNTERS_VALUE));
            cv.put(KEY_SO_COUNTERS_MASK, counter.getAsString(KEY_SO_COUNTERS_MASK));
            cv.put(KEY_SO_COUNTERS_LABEL, counter.getAsString(KEY_SO_COUNTERS_LABEL));

            sqlite.replace(TABLE_SO_SYNC_COUNTERS, null, cv);
        }
        if (didOpenDatabase) {
            closeDatabase();
        }
    }

    /**
     * Delete commands carry the full row at the top level but only {gguid} as cvalues.
     * dbUpdateRecords fills the other required keys of cvalues from the top level before deleting
     * and, for remote databases, queues a {gguid} delete.
     */
    public boolean killRecords(String tableName, List<ContentValues> items) {
        // Ensure user info cache is valid
        getUserInfo();

        String ut = currentUserInfo.getAsString("username");

        // Get current tid
        long tid = SynconeUtils.getTidNow();

        JSONArray array = new JSONArray();
        for (ContentValues cv : items) {
            try {
                JSONObject gguid = new JSONObject();
                gguid.put(KEY_GGUID, cv.getAsString(KEY_GGUID));

                JSONObject newValues = SynconeJSONUtils.toJSONObject(cv);
                newValues.put(KEY_TID, tid);
                newValues.put(KEY_UT, ut);
                newValues.put(KEY_SO_SYNC_TBL_NAME, tableName);
                newValues.put(KEY_SO_SYNC_COMMAND, "delete");
                newValues.put(KEY_SO_SYNC_COMMAND_VALUES, gguid);

                array.put(newValues);
            } catch (JSONException e) {
                didUpdateEvent.getErrors().add(new SynconeException("JSON error while creating syncbox record", e));
            }
        }
        try {
            dbUpdateRecords(array, !database.local, 0, 0);
            return true;
        } catch (SynconeException e) {
            Timber.e(e);
            didUpdateEvent.getErrors().add(e);
            return false;
        }
    }

    /**
     * A name that already matches a so_tables row (compared with LIKE) is left alone and counts as
     * success. A new name gets a row from buildTableJSON, and dbUpdateTables creates the SQLite
     * table for it.
     */
    public boolean createTable(@NotNull String tableName) {
        boolean ok = true;
        boolean didOpenDatabase = openDatabase();
        try {
            if (!tableExists(tableName)) {
                JSONArray array = new JSONArray();
                array.put(buildTableJSON(tableName));
                dbUpdateTables(array);
            }
        } catch (Exception e) {
            Timber.e(e);
            didUpdateEvent.getErrors().add(new SynconeException("Cannot create table record", e));
            ok = false;
        } finally {
            if (didOpenDatabase) {
                closeDatabase();
            }
        }
        return ok;
    }

    /**
     * A new field gets an ind one past the table's highest field ind, so fields with ind 1 to 7
     * give 8. customValues are applied last and override any built default, the name and type keys
     * included.
     */
    public boolean createField(@NotNull String tableName, @NotNull String fieldName, int fieldType, @Nullable ContentValues customValues) {
        boolean ok = true;
        boolean didOpenDatabase = openDatabase();
        try {
            if (!fieldExists(tableName, fieldName)) {
                // Sorts ind descending under the default tid filter. When the table has no fields,
                // lastIndex is 0 and the new field gets ind 1.
                ContentValues lastField = getFirst(modelForTable(TABLE_SO_FIELDS, new String[]{KEY_IND}, KEY_IND, false, KEY_SO_FIELDS_NOMETABELLA + " LIKE ?", new String[]{tableName}));
                int lastIndex = lastField != null ? lastField.getAsInteger(KEY_IND) : 0;

                JSONArray array = new JSONArray();
                JSONObject json = buildFieldJSON(tableName, fieldName, fieldType, lastIndex + 1);
                if (customValues != null) {
                    Set<Map.Entry<String, Object>> customValueSet = customValues.valueSet();
                    for (Map.Entry<String, Object> customValueEntry : customValueSet) {
                        json.put(customValueEntry.getKey(), customValueEntry.getValue());
                    }
                }
                array.put(json);
                dbUpdateFields(array);
            }
        } catch (Exception e) {
            Timber.e(e);
            didUpdateEvent.getErrors().add(new SynconeException("Cannot create field record", e));
            ok = false;
        } finally {
            if (didOpenDatabase) {
                closeDatabase();
            }
        }
        return ok;
    }

    /**
     * Unlike updateRecords, field rows go straight into so_fields metadata and are never queued in
     * the sync box. Rows that cannot be turned into JSON are dropped silently.
     */
    public boolean updateFields(List<ContentValues> items) {
        // Get current tid
        long tid = SynconeUtils.getTidNow();

        // Ensure user info cache is valid
        getUserInfo();

        String ut = currentUserInfo.getAsString("username");

        JSONArray array = new JSONArray();
        for (ContentValues cv : items) {
            try {
                JSONObject newValues = SynconeJSONUtils.toJSONObject(cv);
                newValues.put(KEY_TID, tid);
                newValues.put(KEY_UT, ut);

                array.put(newValues);
            } catch (JSONException e) {
            }
        }
        try {
            // dbUpdateFields replaces a field only when the new tid is strictly greater, so rows
            // stamped in the same tid as the stored one are ignored.
            dbUpdateFields(array);
            return true;
        } catch (SynconeException e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Database and tables creation.
     */

    public boolean tableExists(@NotNull String tableName) {
        // The name is compared with LIKE, so ASCII case is ignored.
        return modelHasRecords(TABLE_SO_TABLES, "tablename LIKE ?", new String[]{tableName});
    }

    public boolean fieldExists(@NotNull String tableName, @NotNull String fieldName) {
        return modelHasRecords(TABLE_SO_FIELDS, "tablename LIKE ? AND fieldname LIKE ?", new String[]{tableName, fieldName});
    }

    /**
     * Builds a complete so_tables row. It has a fresh gguid, all permissions on, syncyes set to
     * the full bitmask, TTYPE 0 params, and the table name reused as both labels.
     */
    private JSONObject buildTableJSON(@NotNull String tableName) throws JSONException {
        JSONObject json = new JSONObject();
        long tid = SynconeUtils.getTidNow();
        json.put(KEY_GGUID, SynconeUtils.randomGguid());
        json.put(KEY_TID, tid);
        json.put(KEY_ELI, 0);
        json.put(KEY_ARC, 0);
        json.put(KEY_UT, getUserInfo().getAsString("username"));

        json.put(KEY_VISUALIZZABILE, 1);
        json.put(KEY_ELIMINABILE, 1);
        json.put(KEY_EDITABILE, 1);

        json.put(KEY_SO_TABLES_NOMETABELLA, tableName);
        json.put(KEY_SO_TABLES_SCARICA_SI, DEFAULT_MAX_BITMASK);
        json.put(KEY_SO_TABLES_SCARICA_SEL, 0);
        json.put(KEY_SO_TABLES_PARAMETRI, "{\"TTYPE\":0}");
        json.put(KEY_SO_TABLES_ETICHETTA, tableName);
        json.put(KEY_SO_TABLES_ET_NUOVO, tableName);

        return json;
    }

    /**
     * Builds a complete so_fields row. It defaults to column width 200, not shown as a column,
     * marked ofsystem, and empty JSON for params, expression and style. Callers such as
     * updateDatabase and createField override values after it returns.
     */
    private JSONObject buildFieldJSON(@NotNull String tableName, @NotNull String fieldName, int fieldType, int fieldIndex) throws JSONException {
        JSONObject json = new JSONObject();
        long tid = SynconeUtils.getTidNow();
        json.put(KEY_GGUID, SynconeUtils.randomGguid());
        json.put(KEY_TID, tid);
        json.put(KEY_ELI, 0);
        json.put(KEY_ARC, 0);
        json.put(KEY_UT, getUserInfo().getAsString("username"));
        json.put(KEY_IND, fieldIndex);

        json.put(KEY_VISUALIZZABILE, 1);
        json.put(KEY_ELIMINABILE, 1);
        json.put(KEY_EDITABILE, 1);

        json.put(KEY_SO_FIELDS_NOMETABELLA, tableName);
        json.put(KEY_SO_FIELDS_NOMECAMPO, fieldName);
        json.put(KEY_SO_FIELDS_TIPOCAMPO, fieldType);
        json.put(KEY_SO_FIELDS_VISUALIZZACOLONNA, 0);
        json.put(KEY_SO_FIELDS_LARGHEZZACOLONNA, 200);
        json.put(KEY_SO_FIELDS_OBBLIGATORIO, 0);
        json.put(KEY_SO_FIELDS_PARAMETRI, "{}");
        json.put(KEY_SO_FIELDS_DIBASE, 1);
        json.put(KEY_SO_FIELDS_ESPRESSIONE, "{}");
        json.put(KEY_SO_FIELDS_STILE, "{}");
        json.put(KEY_SO_FIELDS_INDICEPANNELLO, 0);
        json.put(KEY_SO_FIELDS_INDICECOLONNA, 0);

        return json;
    }

    /**
     * User management.
     */

    public ContentValues getUserInfo() {
        // Looks up the newest matching user row, ordered by tid descending with limit 1. Local
        // databases, or a missing login, match id 1 or the name admin; otherwise the logged user's
        // id is used.
        if (currentUserInfo == null) {
            boolean opened = openDatabase();
            // Check valid record on Users table
            List<ContentValues> retrieval;
            // Local databases keep users in so_local_users, remote ones in so_users.
            String tableName = database.local ? TABLE_SO_UTENTI_LOCALI : TABLE_SO_UTENTI;
            String[] columns = new String[]{KEY_GGUID, KEY_TID, KEY_SO_UTENTI_NAME, KEY_SO_UTENTI_PASSWORD, KEY_SO_UTENTI_PARAMETRI, KEY_SO_UTENTI_CATEGORIE, KEY_SO_UTENTI_ID, KEY_SO_UTENTI_TOKEN};

            User user = UserLoginManager.getUser(context);
            String filter = (getDatabase().local || user == null) ? KEY_SO_UTENTI_ID + " = 1 OR " + KEY_SO_UTENTI_NAME + " = 'admin'" : KEY_SO_UTENTI_ID + " = " + user.id;

            Cursor cursor = sqlite.query(tableName, columns, filter, null, null, null, KEY_TID + " DESC", "1");
            retrieval = toList(cursor);

            if (retrieval.size() > 0) currentUserInfo = retrieval.get(0);
            else {
                // With no row found, a stub with categories 0, id 0 and empty params is cached.
                // isUserAllowed then denies every mask, and it stays cached until the instance is
                // discarded.
                currentUserInfo = new ContentValues();
                currentUserInfo.put(KEY_SO_UTENTI_CATEGORIE, 0L);
                currentUserInfo.put(KEY_SO_UTENTI_ID, 0);
                currentUserInfo.put(KEY_SO_UTENTI_PARAMETRI, "{}");
            }

            if (opened) {
                closeDatabase();
            }
        }

        return currentUserInfo;
    }

    public long getUserPermission() {
        // Categories are stored as an integer bitmask; a missing value would make the unboxing
        // throw.
        return getUserInfo().getAsLong(KEY_SO_UTENTI_CATEGORIE);
    }

    /**
     * Any shared bit grants access. Mask 6 is allowed for categories 2, because 6 & 2 = 2, and
     * denied for categories 1, because 6 & 1 = 0.
     */
    public boolean isUserAllowed(long categoryBitmask) {
        return (categoryBitmask & getUserPermission()) != 0;
    }

    /**
     * Users are admin if the database is flagged as admin, or the user params have a truthy "is_admin".
     */
    public boolean isUserAdmin() {
        return getDatabase().admin || SynconeJSONUtils.optTruthy(getUserParamsOrEmpty(), "is_admin");
    }

    /**
     * Params that cannot be parsed as JSON give an empty object, so optTruthy lookups on it return
     * false.
     */
    public JSONObject getUserParamsOrEmpty() {
        JSONObject params;
        try {
            params = new JSONObject(getUserInfo().getAsString(KEY_SO_UTENTI_PARAMETRI));
        } catch (JSONException e) {
            params = new JSONObject();
        }
        return params;
    }

    /**
     * Counts rows with eli 0 in so_local_users or so_users, depending on whether the database is
     * local.
     */
    public int getUsersCount() {
        boolean opened = openDatabase();

        String table = database.local ? TABLE_SO_UTENTI_LOCALI : TABLE_SO_UTENTI;
        String selection = KEY_ELI + " = 0";
        String[] columns = new String[]{KEY_GGUID};
        Cursor cursor = sqlite.query(table, columns, selection, null, null, null, null);

        int ret = cursor.getCount();

        cursor.close();

        if (opened) {
            closeDatabase();
        }
        return ret;
    }

    /**
     * eraseAllData is true, so so_local_users is wiped first and exactly one user, id 1, remains,
     * which getUserInfo's local filter picks. is_admin selects the full bitmask instead of
     * category 1; openDatabase passes false.
     */
    public void createLocalUserAdmin(boolean is_admin) throws SynconeException {
        try {
            JSONObject data = new JSONObject();
            data.put(Syncone.KEY_GGUID, UUID.randomUUID().toString());
            data.put(Syncone.KEY_TID, SynconeUtils.getTidNow());
            data.put(Syncone.KEY_ELI, 0);
            data.put(Syncone.KEY_ARC, 0);
            data.put(Syncone.KEY_UT, "admin");
            data.put(Syncone.KEY_IND, 0);

            data.put(Syncone.KEY_SO_UTENTI_NAME, "admin");
            data.put(Syncone.KEY_SO_UTENTI_PASSWORD, "admin");
            data.put(Syncone.KEY_SO_UTENTI_PARAMETRI, "{\"is_user\": 1, \"is_admin\": 1}");
            data.put(Syncone.KEY_SO_UTENTI_CATEGORIE, is_admin ? Syncone.DEFAULT_MAX_BITMASK : 1L);
            data.put(Syncone.KEY_SO_UTENTI_ID, 1);
            data.put(Syncone.KEY_SO_UTENTI_TOKEN, "");

            // Throws SynconeException if the insert fails; openDatabase catches and prints it
            // together with other schema errors.
            dbInsertUser(data, true, TABLE_SO_UTENTI_LOCALI);
        } catch (JSONException e) {
            // Never arrives here
        }
    }

    /**
     * Status and tids management
     */

    public ContentValues getStatus() {
        // Takes the first row of so_status. openDatabase inserts that row when it creates the
        // file, and getStatus relies on it existing.
        boolean opened = openDatabase();
        Cursor c = sqlite.query(TABLE_SO_STATUS, null, null, null, null, null, null);
        ContentValues cv = toList(c).get(0);
        if (opened) {
            closeDatabase();
        }
        return cv;
    }

    public long getStatusTidInternal() {
        // Checking exists() first avoids creating an empty database file just to read 0.
        return exists() ? getStatus().getAsLong(KEY_SO_STATUS_TID_INTERNAL) : 0L;
    }

    /**
     * Updates every row of the table, which holds only one.
     */
    public void setStatus(ContentValues cv) {
        boolean opened = openDatabase();
        sqlite.update(TABLE_SO_STATUS, cv, null, null);
        if (opened) {
            closeDatabase();
        }
    }

    /**
     * Any missing record, missing param column or invalid JSON gives an empty object. Callers that
     * read keys with getString, such as the seed check in loadPackageFrom, then get a
     * JSONException.
     */
    public JSONObject getSynconeSettings() {
        boolean opened = openDatabase();
        // Settings are stored as the param of the record with the fixed settings gguid,
        // falling back to the most recent so_settings record.
        ContentValues cv = modelForTable(TABLE_SO_SETTINGS, KEY_SO_SETTINGS_GGUID);

        // The fallback raw query has no tid filter and takes the row with the highest tid.
        if (cv == null) cv = getFirst(modelForQuery("SELECT * FROM " + TABLE_SO_SETTINGS + " ORDER BY " + KEY_TID + " DESC"));

        if (opened) {
            closeDatabase();
        }

        // Return found data or empty JSONObject
        JSONObject result;
        try {
            if (cv == null) throw new JSONException("No record found in so_settings");
            if (!cv.containsKey(KEY_SO_SETTINGS_JSON)) throw new JSONException("No param field found in so_settings record");
            result = new JSONObject(cv.getAsString(KEY_SO_SETTINGS_JSON));
        } catch (JSONException e) {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Cryptography
     */

    /**
     * Decrypt the provided String.
     *
     * @param base64String Base64-encoded encrypted text
     * @return decrypted string, or an empty string if input is blank or decryption fails
     */
    public static String decrypt(String base64String) {
        // Any cipher or encoding failure is logged and returns the empty string, the same result
        // as blank input.
        String result = "";
        try {
            if (StringUtils.isBlank(base64String)) return "";

            // Triple DES in ECB mode with ISO 10126 padding. The key is the UTF-8 bytes of
            // ENCRYPTION_KEY and the input is standard Base64.
            Cipher decipher = Cipher.getInstance("DESede/ECB/ISO10126Padding");
            SecretKeySpec myKey = new SecretKeySpec(ENCRYPTION_KEY.getBytes("UTF-8"), "DESede");
            decipher.init(Cipher.DECRYPT_MODE, myKey);

            byte[] utf8 = decipher.doFinal(Base64.decode(base64String, Base64.DEFAULT));
            result = new String(utf8, "UTF-8");
        } catch (GeneralSecurityException e) {
            Timber.e(e);
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
        }

        return result;
    }

    /**
     * Helpers for HTTP request and reply
     */

    private String downloadStringFromURL(@NotNull final String urlString, @Nullable JSONObject sent, boolean forceSendProgress) throws IOException {
        // POSTs the JSON body as application/json when sent is not null, and otherwise sends a
        // plain request. The whole reply is read as UTF-8 text in 8K-char chunks and returned.
        HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
        con.setConnectTimeout(SYNC_TIMEOUT_MS);
        con.setReadTimeout(SYNC_TIMEOUT_MS);
        if (sent != null) {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
            out.write(sent.toString());
            out.flush();
            out.close();
        }

        // For HTTP error statuses, getInputStream throws an IOException, which syncRemote turns
        // into an error event.
        InputStream is = con.getInputStream();
        InputStreamReader input = new InputStreamReader(is, "UTF-8");

        int chunkSize = 8 * 1024;
        char[] buffer = new char[chunkSize];
        int read = 0;
        int write = 0;
        // This is -1 when the server sends no length, and progress events then carry -1 as their
        // total. It counts bytes while write counts chars, so the two can differ for non-ASCII
        // replies.
        int requestLength = con.getContentLength();
        boolean hasSentRequest = false;

        StringBuffer output = new StringBuffer();

        try {
        while ((read = input.read(buffer)) > 0) {
            // REQUEST_SENT is posted once, when the first reply chunk arrives, which is after the
            // body has been fully written.
            if (!hasSentRequest && forceSendProgress) {
                hasSentRequest = true;
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_SENT));
            }
            output.append(buffer, 0, read);
            write += read;
            // Receiving progress is posted once per chunk read, only for requests that asked for
            // progress.
            if (forceSendProgress) {
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_RECEIVING, write, requestLength));
            }
        }
        } finally {
            input.close();
        }

        return output.toString();
    }

    /**
     * Every request carries the action, database name, OS, device model, system, language and,
     * when logged in, the user's token. Callers append further parameters to the returned builder.
     */
    public Uri.Builder prepareURL(@NotNull String action) {
        Uri.Builder builder = Uri.parse(context.getString(R.string.config_sync_url)).buildUpon();
        builder.appendQueryParameter("action", action);
        builder.appendQueryParameter("db", database.name);
        builder.appendQueryParameter("dos", "Android");
        builder.appendQueryParameter("dmodel", StringUtils.defaultIfBlank(getDeviceName(), "N/A"));
        builder.appendQueryParameter("system", context.getString(R.string.config_system));
        builder.appendQueryParameter("lang", context.getString(R.string.LANG));
        User user = UserLoginManager.getUser(context);
        if (user != null) {
            builder.appendQueryParameter("token", user.token);
        }
        return builder;
    }

    /**
     * Avoids repeating the maker: maker "Foo" with model "Foo 7" gives "Foo 7", while model "7"
     * gives "Foo 7". A maker reported as unknown is left out.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.trim();
        String model = Build.MODEL.trim();
        if (StringUtils.startsWithIgnoreCase(model, manufacturer) || manufacturer.equalsIgnoreCase("unknown")) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Resets the auto-sync flag, then posts Complete before Success. The Success event is the one
     * filled during the sync, or a new empty one for other operations.
     */
    private void completeWithSuccess() {
        SynconeAutoSync.reset();
        EventBus.getDefault().post(new SynconeEvents.Complete());
        EventBus.getDefault().post(successEvent != null ? successEvent : new SynconeEvents.Success(database));
        successEvent = null;
    }

    /**
     * Unlike success, errors leave the auto-sync flag as it was.
     */
    private void completeWithError(int error) {
        EventBus.getDefault().post(new SynconeEvents.Complete());
        EventBus.getDefault().post(new SynconeEvents.Error(error));
    }

    private void completeWithError(Exception e) {
        EventBus.getDefault().post(new SynconeEvents.Complete());
        EventBus.getDefault().post(new SynconeEvents.Error(e));
    }

    /**
     * Private methods to process received data.
     */

    private void dbInsertUser(JSONObject data, boolean eraseAllData, String tableName) throws SynconeException {
        // eraseAllData empties the table before inserting; otherwise only the row with the same
        // gguid is replaced. Values are copied as strings with optString, so missing keys become
        // empty strings.
        boolean didOpenDatabase = openDatabase();

        // The users table is marked as updated even if the insert below fails.
        didUpdateEvent.getTablesNames().add(tableName);

        if (!eraseAllData) {
            sqlite.delete(tableName, KEY_GGUID + " LIKE (?)", new String[]{data.optString(KEY_GGUID, "")});
        } else {
            sqlite.delete(tableName, null, null);
        }

        ContentValues cv = new ContentValues();
        for (String key : OVERALL_REQUIRED_KEYS) {
            cv.put(key, data.optString(key));
        }
        for (String key : UTENTI_OTHER_KEYS) {
            cv.put(key, data.optString(key));
        }
        try {
            sqlite.insertOrThrow(tableName, null, cv);
        } catch (Exception e) {
            // Only the gguid is reported, the record holds password and token
            throw new SynconeException("Error inserting user: " + data.optString(KEY_GGUID, ""), e);
        } finally {
            if (didOpenDatabase) {
                closeDatabase();
            }
        }
    }

    /**
     * Works in one transaction. A table row whose tid is strictly newer than the stored
     * description replaces it, and an equal or older one is ignored. An unknown gguid first
     * creates the SQLite table with the required columns. Any failure rolls back the whole batch.
     */
    private void dbUpdateTables(JSONArray info) throws SynconeException {
        boolean didOpenDatabase = openDatabase();
        sqlite.beginTransaction();

        int count = info.length();
        try {
            for (int i = 0; i < count; i++) {
                // Post progress update
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_TABLES, i, count));

                JSONObject table = info.getJSONObject(i);
                String tableGguid = table.getString(KEY_GGUID);
                String tableName = table.getString(KEY_SO_TABLES_NOMETABELLA);

                boolean insert;
                List<ContentValues> currentList = toList(sqlite.query(TABLE_SO_TABLES, new String[]{KEY_TID}, KEY_GGUID + " LIKE (?)", new String[]{tableGguid}, null, null, null));
                if (currentList.size() > 0) {
                    ContentValues current = currentList.get(0);
                    // Strictly newer wins here, while dbUpdateRecords also replaces on equal tid.
                    if (current.getAsLong(KEY_TID) < table.getLong(KEY_TID)) {
                        // Update table, erasing old record (fields will be synced later)
                        sqlite.delete(TABLE_SO_TABLES, KEY_GGUID + " LIKE (?)", new String[]{tableGguid});
                        didUpdateEvent.getTablesNames().add(TABLE_SO_TABLES);
                        didUpdateEvent.getTablesNames().add(tableName);
                        insert = true;
                    } else {
                        // Ignore table
                        insert = false;
                    }
                } else {
                    // Backticks are stripped from the name before it is quoted. CREATE IF NOT
                    // EXISTS keeps an existing SQLite table and its data when only the description
                    // is new.
                    insert = true;
                    // Create table
                    sqlite.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (%s, %s)", tableName.replace("`", ""), OVERALL_REQUIRED_BLOCK, TABLES_REQUIRED_BLOCK));
                    didUpdateEvent.getTablesNames().add(tableName);
                }

                // Insert table description
                if (insert) {
                    ContentValues cv = new ContentValues();
                    for (String key : OVERALL_REQUIRED_KEYS) {
                        cv.put(key, table.optString(key));
                    }
                    // Table rows carry the same permission flags as fields, followed by
                    // TABLE_OTHER_KEYS.
                    for (String key : FIELDS_PERMISSION_KEYS) {
                        cv.put(key, table.optString(key));
                    }
                    for (String key : TABLE_OTHER_KEYS) {
                        cv.put(key, table.optString(key));
                    }

                    try {
                        sqlite.insertOrThrow(TABLE_SO_TABLES, null, cv);
                        didUpdateEvent.getTablesNames().add(TABLE_SO_TABLES);
                        didUpdateEvent.getTablesNames().add(tableName);
                    } catch (SQLException e) {
                        throw new SynconeException("Error inserting table: " + table, e);
                    }
                }
            }
            // Committing happens only after every row succeeded, since any exception skips this
            // line and endTransaction then rolls back.
            sqlite.setTransactionSuccessful();
            EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_TABLES, count, count));
        } catch (Exception e) {
            // A SynconeException passes through unchanged; any other failure, JSON errors
            // included, is wrapped.
            if (e instanceof SynconeException) {
                throw (SynconeException) e;
            }
            throw new SynconeException("Error updating tables", e);
        } finally {
            sqlite.endTransaction();
            if (didOpenDatabase) {
                closeDatabase();
            }
        }
    }

    /**
     * Works in one transaction. Fields whose table is not a real SQLite table are skipped with a
     * recorded error rather than aborting the batch. A new field adds its column, plus any
     * composite columns, before its so_fields row is inserted.
     */
    private void dbUpdateFields(JSONArray info) throws SynconeException {
        boolean didOpenDatabase = openDatabase();
        sqlite.beginTransaction();

        int count = info.length();

        // Load all table names into a Set for faster searching
        Cursor tables = sqlite.query("sqlite_master", new String[]{"name"}, "type = ?", new String[]{"table"}, null, null, null, null);
        // sqlite_master is read once before the loop; this method never creates tables, so the set
        // stays valid for the whole batch.
        Set<String> tablesSet = new HashSet<>();
        List<ContentValues> tablesList = toList(tables);
        for (ContentValues item : tablesList) {
            tablesSet.add(item.getAsString("name"));
        }

        try {
            for (int i = 0; i < count; i++) {
                // Post progress update
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_FIELDS, i, count));

                JSONObject field = info.getJSONObject(i);
                String gguid = field.getString(KEY_GGUID);
                String fieldName = field.getString(KEY_SO_FIELDS_NOMECAMPO);
                String tableName = field.getString(KEY_SO_FIELDS_NOMETABELLA);

                if (!tablesSet.contains(tableName)) {
                    didUpdateEvent.getErrors().add(new SynconeException("Table " + tableName + " does not exists, field " + fieldName + " not created."));
                    continue;
                }

                boolean insert;
                boolean exists;
                List<ContentValues> currentList = toList(sqlite.query(TABLE_SO_FIELDS, new String[]{KEY_TID}, KEY_GGUID + " LIKE (?)", new String[]{gguid}, null, null, null, "1"));
                if (currentList.size() > 0) {
                    ContentValues current = currentList.get(0);
                    // Same strict newer-tid rule as tables. exists stays true, so an updated field
                    // never adds its column again.
                    if (current.getAsLong(KEY_TID) < field.getLong(KEY_TID)) {
                        // Update field, erasing old record
                        sqlite.delete(TABLE_SO_FIELDS, KEY_GGUID + " LIKE (?)", new String[]{gguid});
                        didUpdateEvent.getTablesNames().add(TABLE_SO_FIELDS);
                        didUpdateEvent.getTablesNames().add(tableName);
                        insert = true;
                        exists = true;
                    } else {
                        // Ignore field
                        insert = false;
                        exists = true;
                    }
                } else {
                    insert = true;
                    exists = false;
                }

                if (insert) {
                    int fieldType = field.getInt(KEY_SO_FIELDS_TIPOCAMPO);

                    // Create the column, if it doesn't exist (types 11 and 33 have no column)
                    if (!exists && fieldType != SynconeCampo.TIPO_TESTADESCRITTIVA && fieldType != SynconeCampo.TIPO_PULSANTE) {
                        // The column type comes from SynconeCampo for the field type.
                        // tableInfoHasField avoids adding a column that is already present, such
                        // as one left behind by a description that was removed.
                        String databaseDdl = SynconeCampo.getDatabaseDDL(fieldType);
                        if (!tableInfoHasField(tableName, fieldName)) {
                            sqlite.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", quoteIdentifier(tableName), quoteIdentifier(fieldName), databaseDdl));
                        }

                        didUpdateEvent.getTablesNames().add(tableName);

                        // Adding composite fields
                        Map<String, Integer> compositeFields = SynconeCampo.CAMPI_COMPOSTI.get(fieldType);
                        // Composite types add extra columns named extension plus field name, each
                        // with its own SQL type.
                        if (compositeFields != null) {
                            for (Map.Entry<String, Integer> compositeField : compositeFields.entrySet()) {
                                String extension = compositeField.getKey();
                                Integer compositeFieldType = compositeField.getValue();
                                String compositeFieldName = extension + fieldName;
                                if (!tableInfoHasField(tableName, compositeFieldName)) {
                                    sqlite.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", quoteIdentifier(tableName), quoteIdentifier(compositeFieldName), SynconeCampo.getDatabaseDDL(compositeFieldType.intValue())));
                                }

                                didUpdateEvent.getTablesNames().add(tableName);
                            }
                        }
                    }

                    // Special case for currency fields, where CU1 and CU2 must be set
                    if (fieldType == SynconeCampo.TIPO_VALUTA) {
                        // Blank CU1 and CU2 params are filled from the default locale; an Italian
                        // device gives CU1 "it-IT" and CU2 "EUR". If parsing fails, the field
                        // keeps its original params.
                        try {
                            // JSONParam
                            JSONObject params = new JSONObject(field.getString(KEY_SO_FIELDS_PARAMETRI));

                            // Currency guessed from locale
                            Currency currency = NumberFormat.getCurrencyInstance().getCurrency();

                            // Fill CU1 and CU2 when empty
                            if (currency != null) {
                                if (StringUtils.isBlank(params.optString("CU1"))) {
                                    params.put("CU1", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
                                }
                                if (StringUtils.isBlank(params.optString("CU2"))) {
                                    params.put("CU2", currency.getCurrencyCode());
                                }

                                // Setting fixed JSON param
                                field.put(Syncone.KEY_SO_FIELDS_PARAMETRI, params.toString());
                            }
                        } catch (Exception e) {
                        }
                    }

                    ContentValues cv = new ContentValues();
                    for (String key : OVERALL_REQUIRED_KEYS) {
                        cv.put(key, field.optString(key));
                    }
                    for (String key : FIELDS_PERMISSION_KEYS) {
                        cv.put(key, field.optString(key));
                    }
                    for (String key : FIELDS_OTHER_KEYS) {
                        cv.put(key, field.optString(key));
                    }

                    try {
                        sqlite.insertOrThrow(TABLE_SO_FIELDS, null, cv);
                        didUpdateEvent.getTablesNames().add(TABLE_SO_FIELDS);
                        didUpdateEvent.getTablesNames().add(tableName);
                    } catch (SQLException e) {
                        throw new SynconeException("Error inserting field: " + field, e);
                    }
                }
            }
            // All field rows are committed together, or rolled back together if any throws.
            sqlite.setTransactionSuccessful();
            EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_FIELDS, count, count));
        } catch (Exception e) {
            if (e instanceof SynconeException) {
                throw (SynconeException) e;
            }
            throw new SynconeException("Error updating fields", e);
        } finally {
            sqlite.endTransaction();
            if (didOpenDatabase) {
                closeDatabase();
            }
        }
    }

    /**
     * Looks up each record's gguid in its target table. If the stored tid is older or equal, the
     * row is deleted and the command applied; if newer, the record is skipped. Inserts rebuild the
     * row from cvalues, and deletes only remove it. With pushCommands, the command is also queued
     * in so_sync_box, replacing any command already queued for that gguid.
     */
    private void dbUpdateRecords(JSONArray info, boolean pushCommands, int partialFrom, int partialTotal) throws SynconeException {
        boolean didOpenDatabase = openDatabase();
        sqlite.beginTransaction();

        int count = info.length();

        // Column info is refreshed for each batch, since dbUpdateFields may have added columns
        // since the last one.
        pragmaTableInfoBuffer.clear();

        try {
            // Progress counts across chunks: in chunk two of a 2500-record sync at 1000 per chunk,
            // record i reports 1000 + i of 2500.
            for (int i = 0; i < count; i++) {
                // Post progress for every record, or every 10 records when there are many
                if (count < 100 || i % 10 == 0)
                    EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_RECORDS, partialFrom + i, Math.max(count, partialTotal)));

                JSONObject record = info.getJSONObject(i);
                String tableName = record.getString(KEY_SO_SYNC_TBL_NAME);
                // The trimmed gguid is used for the lookup and for every later delete and event.
                String gguid = record.getString(KEY_GGUID).trim();

                boolean insert;
                boolean exists;
                // A target table that does not exist makes this query throw, which rolls back and
                // aborts the whole batch.
                List<ContentValues> currentList = toList(sqlite.query(tableName, new String[]{KEY_GGUID, KEY_TID}, KEY_GGUID + " LIKE (?)", new String[]{gguid}, null, null, null, "1"));
                if (currentList.size() > 0) {
                    ContentValues current = currentList.get(0);
                    // Equal tids count as newer, so replaying the same command applies it again.
                    if (current.getAsLong(KEY_TID) <= record.getLong(KEY_TID)) {
                        // Update record, deleting previous one
                        sqlite.delete(tableName, KEY_GGUID + " LIKE (?)", new String[]{gguid});
                        didUpdateEvent.getTablesNames().add(tableName);
                        insert = true;
                        exists = true;
                    } else {
                        // Ignore record
                        insert = false;
                        exists = false;
                    }
                } else {
                    insert = true;
                    exists = false;
                }

                if (!insert) continue;

                String command = record.getString(KEY_SO_SYNC_COMMAND);
                JSONObject commandValues = record.optJSONObject(KEY_SO_SYNC_COMMAND_VALUES);

                // Try force-unwrap JSON string
                if (commandValues == null) {
                    // A cvalues value stored as a JSON string is parsed. Invalid JSON is recorded
                    // as an error and replaced by an empty object, which then holds only the
                    // required keys.
                    try {
                        String cvString = record.getString(KEY_SO_SYNC_COMMAND_VALUES);
                        // Try parsing string as JSONObject
                        commandValues = new JSONObject(cvString);
                    } catch (JSONException e) {
                        didUpdateEvent.getErrors().add(new SynconeException("Invalid JSON command for record: " + gguid, e));
                        commandValues = new JSONObject();
                    }
                }

                // Ensure the required fields exist in commandValues
                for (String key : OVERALL_REQUIRED_KEYS) {
                    // isNull is also true for missing keys, so every absent required key is taken
                    // from the command's top level.
                    if (commandValues.isNull(key)) {
                        commandValues.put(key, record.opt(key));
                    }
                }

                if (command.equals("insert")) {
                    // The target table's current column names are passed to the conversion, taken
                    // from the cache that this batch filled.
                    ContentValues cv = SynconeJSONUtils.toContentValues(commandValues, tableInfoFromBuffer(tableName).keySet(), true);
                    try {
                        sqlite.insertOrThrow(tableName, null, cv);
                        didUpdateEvent.getTablesNames().add(tableName);
                        if (successEvent != null) {
                            if (exists) successEvent.dataUpdate.add(Pair.create(tableName, gguid));
                            else successEvent.dataInsert.add(Pair.create(tableName, gguid));
                        }
                    } catch (SQLException e) {
                        // A failed insert is recorded as an error and the loop carries on with the
                        // next record.
                        didUpdateEvent.getErrors().add(new SynconeException("Cannot insert record: " + gguid, e));
                    }
                } else if (command.equals("delete")) {
                    sqlite.delete(tableName, KEY_GGUID + " LIKE (?)", new String[]{gguid});
                    didUpdateEvent.getTablesNames().add(tableName);
                    if (successEvent != null) {
                        successEvent.dataDelete.add(Pair.create(tableName, gguid));
                    }
                }

                // Add current command to so_sync_box table, so that it can be committed back to server
                if (pushCommands) {
                    // Only one queued command per gguid is kept; the newest replaces any earlier
                    // one.
                    sqlite.delete(TABLE_SO_SYNC, KEY_GGUID + " LIKE (?)", new String[]{gguid});

                    // The queued row carries the required columns taken from cvalues, plus the
                    // table and command; cvalues itself is stored as JSON text.
                    ContentValues cv = SynconeJSONUtils.toContentValues(commandValues, OVERALL_REQUIRED_KEYS);
                    cv.put(KEY_SO_SYNC_TBL_NAME, tableName);
                    cv.put(KEY_SO_SYNC_COMMAND, command);

                    // Full values for inserts, { "gguid": ... } for deletes
                    JSONObject refs = null;
                    if (command.equals("insert")) {
                        refs = commandValues;
                    } else if (command.equals("delete")) {
                        refs = new JSONObject();
                        refs.put("gguid", gguid);
                    }

                    if (refs != null) {
                        cv.put(KEY_SO_SYNC_COMMAND_VALUES, refs.toString());
                        sqlite.insert(TABLE_SO_SYNC, null, cv);
                    }
                }
            }
            // Every record in the batch is committed together; the final progress post shows the
            // chunk as complete.
            sqlite.setTransactionSuccessful();
            EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_RECORDS, partialFrom + count, Math.max(count, partialTotal)));
        } catch (Exception e) {
            if (e instanceof SynconeException) {
                throw (SynconeException) e;
            }
            throw new SynconeException("Error updating records", e);
        } finally {
            sqlite.endTransaction();
            if (didOpenDatabase) {
                closeDatabase();
            }
        }
    }

    /**
     * clean_box maps table names to arrays of gguids to delete; values that are not arrays are
     * ignored. Every deletion runs in one transaction, which rolls back if any one fails, for
     * example on a missing table.
     */
    private void dbProcessCleanBox(JSONObject info) throws SynconeException {
        boolean didOpenDatabase = openDatabase();
        sqlite.beginTransaction();

        Map<String, JSONArray> messages = new HashMap<>();
        Iterator<String> iterator = info.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray array = info.optJSONArray(key);
            if (array != null) {
                messages.put(key, array);
            }
        }

        try {
            for (String tableName : messages.keySet()) {
                JSONArray array = messages.get(tableName);
                if (array == null) continue;
                for (int i = 0, length = array.length(); i < length; i++) {
                    // Gguids are compared with LIKE, as everywhere else in this class.
                    sqlite.delete(tableName, KEY_GGUID + " LIKE (?)", new String[]{array.optString(i)});
                    didUpdateEvent.getTablesNames().add(tableName);
                }
            }
            sqlite.setTransactionSuccessful();
        } catch (Exception e) {
            if (e instanceof SynconeException) {
                throw (SynconeException) e;
            }
            throw new SynconeException("Error processing clean box", e);
        } finally {
            sqlite.endTransaction();
            if (didOpenDatabase) {
                closeDatabase();
            }
        }
    }

    /**
     * For each name, removes the table's so_tables and so_fields rows and drops the SQLite table.
     * A failure for one name is logged and the rest continue.
     */
    private void dbProcessCleanTables(JSONArray cleanTables) {
        boolean didOpenDatabase = openDatabase();
        for (int i = 0, length = cleanTables.length(); i < length; i++) {
            try {
                String tableName = cleanTables.getString(i);
                sqlite.delete(TABLE_SO_TABLES, KEY_SO_TABLES_NOMETABELLA + " LIKE ?", new String[]{tableName});
                sqlite.delete(TABLE_SO_FIELDS, KEY_SO_FIELDS_NOMETABELLA + " LIKE ?", new String[]{tableName});
                // The name is quoted as an SQL string literal, which SQLite accepts as a table
                // name in DROP TABLE.
                sqlite.execSQL("DROP TABLE " + DatabaseUtils.sqlEscapeString(tableName));
                // The dropped table's cached columns must not survive, so the whole buffer is
                // cleared.
                pragmaTableInfoBuffer.clear();
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        if (didOpenDatabase) {
            closeDatabase();
        }
    }

    /**
     * clean_fields maps table names to arrays of field names. For each table it collects the
     * columns of the named fields, composite ones included, deletes their so_fields rows, then
     * rebuilds the table once without those columns.
     */
    private void dbProcessCleanFields(JSONObject cleanFields) {
        boolean didOpenDatabase = openDatabase();
        Iterator<String> iterator = cleanFields.keys();
        while (iterator.hasNext()) {
            String tableName = iterator.next();
            JSONArray fields = cleanFields.optJSONArray(tableName);
            if (fields == null) continue;
            int count = fields.length();
            List<String> fieldsToDrop = new ArrayList<>();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        String fieldName = fields.getString(i);
                        String[] whereArgs = new String[]{tableName, fieldName};
                        try {
                            // Find the field records to drop
                            List<ContentValues> cvFields = modelForTable(TABLE_SO_FIELDS, null, null, KEY_SO_FIELDS_NOMETABELLA + " LIKE ?" + " AND " + KEY_SO_FIELDS_NOMECAMPO + " LIKE ?", whereArgs);
                            // Add field and its composite fields to the list
                            for (ContentValues cvField : cvFields) {
                                // The stored field type decides which composite columns go too; a
                                // type with extensions X and Y on field f drops f, Xf and Yf.
                                fieldsToDrop.add(cvField.getAsString(KEY_SO_FIELDS_NOMECAMPO));
                                Map<String, Integer> composition = SynconeCampo.CAMPI_COMPOSTI.get(cvField.getAsInteger(KEY_SO_FIELDS_TIPOCAMPO));
                                if (composition != null) {
                                    for (String composite : composition.keySet()) {
                                        fieldsToDrop.add(composite + cvField.getAsString(KEY_SO_FIELDS_NOMECAMPO));
                                    }
                                }
                            }

                            // Remove record from SO_FIELDS
                            sqlite.delete(Syncone.TABLE_SO_FIELDS, KEY_SO_FIELDS_NOMETABELLA + " LIKE ?" + " AND " + KEY_SO_FIELDS_NOMECAMPO + " LIKE ?", whereArgs);
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                // This runs even when no field matched, in which case the table is rebuilt with
                // all its columns.
                dbRecreateTableDroppingColumns(tableName, fieldsToDrop);
                pragmaTableInfoBuffer.clear();
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        if (didOpenDatabase) {
            closeDatabase();
        }
    }

    private void dbRecreateTableDroppingColumns(String tableName, @NotNull List<String> columns) {
        boolean didOpenDatabase = openDatabase();

        String insertionSubQuery;
        String insertCreateDML;

        List<String> fieldNamesList = new ArrayList<>();
        List<String> fieldCreateLinesList = new ArrayList<>();
        List<String> primaryKeyFieldNamesList = new ArrayList<>();

        String select = "PRAGMA table_info(" + quoteIdentifier(tableName) + ");";
        Cursor cursor = sqlite.rawQuery(select, null);

        while (cursor.moveToNext()) {
            // Get info about current field
            String fieldName = cursor.getString(cursor.getColumnIndex("name"));

            // Skip the columns being dropped
            if (columns.contains(fieldName)) continue;

            // Get additional properties about current field
            String type = cursor.getString(cursor.getColumnIndex("type"));
            // Only notnull and pk equal to 1 count. For a multi-column key, pk holds the column's
            // position in the key, so only its first column is kept.
            boolean notNull = cursor.getInt(cursor.getColumnIndex("notnull")) == 1;
            boolean pk = cursor.getInt(cursor.getColumnIndex("pk")) == 1;

            // Add field name to the insert (common for select queries as well)
            fieldNamesList.add(quoteIdentifier(fieldName));

            // Add field create line
            String currentFieldCreateLine = quoteIdentifier(fieldName) + " " + type + " ";
            if (notNull) {
                currentFieldCreateLine += " NOT NULL ";
            }

            // Check for default value and add with correct type if necessary
            int defaultValueType = cursor.getType(cursor.getColumnIndex("dflt_value"));
            if (defaultValueType == Cursor.FIELD_TYPE_STRING) {
                currentFieldCreateLine += " DEFAULT \"" + cursor.getString(cursor.getColumnIndex("dflt_value")) + "\" ";
            } else if (defaultValueType == Cursor.FIELD_TYPE_INTEGER) {
                currentFieldCreateLine += " DEFAULT " + cursor.getInt(cursor.getColumnIndex("dflt_value")) + " ";
            } else if (defaultValueType == Cursor.FIELD_TYPE_FLOAT) {
                currentFieldCreateLine += " DEFAULT " + cursor.getFloat(cursor.getColumnIndex("dflt_value")) + " ";
            }

            // Add field create line
            fieldCreateLinesList.add(currentFieldCreateLine);

            // Add field to primary key, if necessary
            if (pk) {
                // Primary-key columns are collected so the rebuilt table keeps its key, such as
                // the gguid key of synced tables.
                primaryKeyFieldNamesList.add(quoteIdentifier(fieldName));
            }
        }

        cursor.close();

        // Prepare queries
        String fieldNames = TextUtils.join(", ", fieldNamesList);
        // The key clause is added after the column lines but not to the names, so the copy
        // statement lists only real columns.
        if (primaryKeyFieldNamesList.size() > 0) {
            fieldCreateLinesList.add("PRIMARY KEY(" + TextUtils.join(", ", primaryKeyFieldNamesList) + ")");
        }
        String fieldsAndDefinitions = TextUtils.join(", ", fieldCreateLinesList);

        insertionSubQuery = fieldNames;
        insertCreateDML = fieldsAndDefinitions;

        sqlite.beginTransaction();
        try {
            String quotedTable = quoteIdentifier(tableName);
            String quotedBackup = quoteIdentifier(tableName + "__drpfld");
            // If any step throws, endTransaction without success rolls back and the table keeps
            // its original name and columns.
            sqlite.execSQL("ALTER TABLE " + quotedTable + " RENAME TO " + quotedBackup + ";");
            sqlite.execSQL("CREATE TABLE " + quotedTable + " (" + insertCreateDML + ");");
            // The same column list is used on both sides, so each kept value lands in its own
            // column.
            sqlite.execSQL("INSERT INTO " + quotedTable + " (" + insertionSubQuery + ") SELECT " + insertionSubQuery + " FROM " + quotedBackup + ";");
            sqlite.execSQL("DROP TABLE " + quotedBackup + ";");
            sqlite.setTransactionSuccessful();
        } finally {
            sqlite.endTransaction();
        }

        if (didOpenDatabase) {
            closeDatabase();
        }
    }

    /**
     * Backtick quoting with any backtick inside doubled, so a`b becomes `a``b`.
     */
    private static String quoteIdentifier(@NotNull String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Caches tableInfo per table name until the buffer is cleared, so a batch reads each table's
     * columns at most once.
     */
    private Map<String, ContentValues> tableInfoFromBuffer(@NotNull String tableName) {
        Map<String, ContentValues> columns = pragmaTableInfoBuffer.get(tableName);
        if (columns == null) {
            columns = tableInfo(tableName);
            pragmaTableInfoBuffer.put(tableName, columns);
        }
        return columns;
    }

    public Map<String, ContentValues> tableInfo(@NotNull String tableName) {
        Map<String, ContentValues> columns = new HashMap<>();
        boolean opened = openDatabase();
        for (ContentValues column : toList(sqlite.rawQuery(String.format("PRAGMA table_info(%s)", DatabaseUtils.sqlEscapeString(tableName)), null))) {
            columns.put(column.getAsString("name"), column);
        }
        if (opened) {
            closeDatabase();
        }
        return columns;
    }

    public boolean tableInfoHasField(@NotNull String tableName, @NotNull String fieldName) {
        boolean hasField = false;
        boolean opened = openDatabase();
        for (ContentValues column : toList(sqlite.rawQuery(String.format("PRAGMA table_info(%s)", DatabaseUtils.sqlEscapeString(tableName)), null))) {
            if (column.getAsString("name").equals(fieldName)) {
                hasField = true;
                break;
            }
        }
        if (opened) {
            closeDatabase();
        }
        return hasField;
    }

    /**
     * Utils for cursor conversion
     */

    public static List<ContentValues> toList(@NotNull Cursor cursor) {
        // The cursor is closed once all rows are read, so callers must not use it afterwards.
        List<ContentValues> list = new ArrayList<>();
        int columnCount = cursor.getColumnCount();
        String[] dbColumns = getColumnsNames(cursor);
        while (cursor.moveToNext()) {
            list.add(toCV(cursor, columnCount, dbColumns));
        }
        cursor.close();
        return list;
    }

    /**
     * Copies each column by its SQLite storage type in the current row: integers as Long, reals as
     * Double, text, blobs, and null through putNull. The same column can yield different Java
     * types on different rows.
     */
    public static ContentValues toCV(@NotNull Cursor cursor, int columnCount, @NotNull String[] dbColumns) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columnCount; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_STRING:
                    cv.put(dbColumns[i], cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    cv.put(dbColumns[i], cursor.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    cv.put(dbColumns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    cv.put(dbColumns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    cv.putNull(dbColumns[i]);
                    break;
            }
        }
        return cv;
    }

    /**
     * Names are read once per cursor, so toCV can index them by column position for every row.
     */
    public static String[] getColumnsNames(@NotNull Cursor cursor) {
        String[] dbColumns = new String[cursor.getColumnCount()];
        for (int i = 0; i < dbColumns.length; i++) {
            dbColumns[i] = cursor.getColumnName(i);
        }
        return dbColumns;
    }

    /**
     * Queues tasks and hands them one at a time to the shared AsyncTask thread pool. Each wrapper
     * schedules the next task in finally, so a task that throws does not stall the queue.
     */
    private static class SynconeSerialExecutor implements Executor {
        /**
         * Pending wrappers in arrival order; they are reached only from the synchronized methods.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        /**
         * The wrapper currently handed to the pool, or null when the executor is idle.
         */
        Runnable mActive;

        @Override
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Only an idle executor starts the new task here; otherwise the running task pulls it
            // when it finishes.
            if (mActive == null) scheduleNext();
        }

        protected synchronized void scheduleNext() {
            // poll returns null on an empty queue, which makes mActive null and marks the executor
            // idle again.
            if ((mActive = mTasks.poll()) != null) AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
        }
    }
}
