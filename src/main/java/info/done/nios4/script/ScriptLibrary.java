/*
 * Exposes the app's database, user, UI, date, XML, HTTP, print and e-mail services to Lua scripts
 * as LuaJ tables whose entries are Java function objects. Database and Program are the entry
 * tables, and their functions create most of the other tables: DataTable, DataRow, DataField,
 * DataForm, XMLDocument, HttpRequest, EMail and PrintDocument. TableView, DataView, ReportTable
 * and ReportFilter wrap host screens through Implementation interfaces. Calls that need the UI
 * thread post work with script.runOnUiThread and then suspend in script.yield() until a callback,
 * EventBus subscriber or the posted code calls script.resume, whose arguments become the yield's
 * result. Hosts are held through WeakReference, so many calls return NIL or a default once the
 * activity or implementation has gone.
 */
package info.done.nios4.script;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import co.nedim.maildroidx.MaildroidX;
import co.nedim.maildroidx.MaildroidXType;

import com.sellavo.utils.Request;

import info.done.nios4.editing.ContatoriUtils;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.report.ReportUtils;
import info.done.nios4.stampa.PrintManager;
import info.done.nios4.stampa.PrintManagerUI;
import info.done.nios4.utils.geo.GeoLocationDialogFragment;
import info.done.nios4.utils.sql.SQLUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeContatore;
import info.done.syncone.SynconeCostantiProvider;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import timber.log.Timber;

/**
 * Holds only nested static classes, each a LuaTable filled in its constructor. The functions take
 * no self argument, so scripts call them with a dot, as in db.getsql(sql); with a colon the table
 * itself would arrive as the first argument and shift the others.
 */
public class ScriptLibrary {

    /**
     * Functions bound to one Syncone instance and one Script. The weak impl reference is read only
     * by createdocument, which needs the host's activity, progress overlay and fragment manager at
     * call time.
     */
    public static class Database extends LuaTable {
        public Database(final WeakReference<Program.Implementation> impl, final Syncone syncone, final Script script) {
            super();
            set("getsql", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue sql) {
                    final String nomeTabella = SQLUtils.getNomeTabellaFromSelectSQL(sql.tojstring());
                    // so_fields rows keyed by fieldname; if two rows share a fieldname, the one
                    // read last wins.
                    final Map<String, ContentValues> mapFields = new HashMap<>();
                    // In SQLite, LIKE compares ASCII letters without regard to case, so "Clienti"
                    // and "clienti" select the same so_fields rows.
                    for (ContentValues fieldModel : syncone.modelForTable("so_fields", null, null, "tablename LIKE ? ", new String[]{nomeTabella})) {
                        mapFields.put(fieldModel.getAsString("fieldname"), fieldModel);
                    }
                    final List<Map<String, SynconeCampo>> table = new ArrayList<>();
                    for (ContentValues row : syncone.modelForQuery(sql.tojstring())) {
                        Map<String, SynconeCampo> rowCampi = new HashMap<>();
                        for (String colName : row.keySet()) {
                            Object colValValue = row.get(colName);
                            if (mapFields.containsKey(colName))
                                rowCampi.put(colName, new SynconeCampo(mapFields.get(colName), colValValue, null, null));
                            else {
                                int tipoColonna;
                                // Integer and Long are tested before the generic Number case
                                // because both are Numbers too. A Long count gets 17, a Double
                                // total gets 10, and strings, nulls and byte arrays fall through
                                // to 0.
                                if (colValValue instanceof Boolean) {
                                    tipoColonna = 4;
                                } else if (colValValue instanceof Integer) {
                                    tipoColonna = 9;
                                } else if (colValValue instanceof Long) {
                                    tipoColonna = 17;
                                } else if (colValValue instanceof Number) {
                                    tipoColonna = 10;
                                } else {
                                    tipoColonna = 0;
                                }
                                rowCampi.put(colName, new SynconeCampo(colName, tipoColonna, colValValue, null, null));
                            }
                        }
                        table.add(rowCampi);
                    }
                    // defaultIfBlank gives "_" when no table name was found; the DataTable and its
                    // DataRows use this name for field lookups and saves.
                    return new DataTable(syncone, StringUtils.defaultIfBlank(nomeTabella, "_"), table, script);
                }
            });
            set("setsql", new OneArgFunction() {
                // Runs one statement that returns no rows through execSQL. The finally block
                // closes the database again only if openDatabase returned true, and it does so
                // even when execSQL throws.
                @Override
                public LuaValue call(final LuaValue sql) {
                    boolean databaseClosed = syncone.openDatabase();
                    try {
                        syncone.getSQLiteDatabase().execSQL(sql.tojstring());
                    } finally {
                        if (databaseClosed)
                            syncone.closeDatabase();
                    }
                    return LuaValue.NIL;
                }
            });
            set("dbnull", new OneArgFunction() {
                // True for a Java null, for NIL and for anything isnil reports. Any other value,
                // including false and 0, gives false.
                @Override
                public LuaValue call(final LuaValue value) {
                    return LuaValue.valueOf(value == null || value == LuaValue.NIL || value.isnil());
                }
            });
            set("incrementcounter", new OneArgFunction() {
                // Adds one to a named counter and returns its formatted value. Local databases do
                // this synchronously. Cloud databases do it on the UI thread and suspend the
                // script until a callback resumes it. An unknown local counter, a missing cloud
                // result, no network or a cloud error each give an empty string.
                @Override
                public LuaValue call(final LuaValue gcounter) {
                    if (syncone.getDatabase().local) {
                        // Counters are local
                        final SynconeContatore contatore = SynconeContatore.load(syncone, gcounter.tojstring());
                        // load returns null for a name with no counter; that case returns ""
                        // without writing anything.
                        if (contatore != null) {
                            // The value is incremented, then saved, then formatted, so the string
                            // returned is the value that was stored.
                            contatore.incrementaValore();
                            contatore.save(syncone);
                            return LuaValue.valueOf(contatore.format());
                        } else
                            return LuaValue.valueOf("");
                    } else {
                        // Counters are cloud
                        script.runOnUiThread(new Runnable() {
                            // Runs on the UI thread. Every branch of both callback objects ends in
                            // script.resume, so the yield below always receives exactly one
                            // string.
                            public void run() {
                                final Context context = syncone.getContext();
                                final info.done.nios4.master.Database db = syncone.getDatabase();
                                // The map asks the cloud to raise only this counter, by 1.
                                ContatoriUtils.incrementContatoriFromCloud(context, db, new HashMap<String, Long>() {{
                                            put(gcounter.tojstring(), 1L);
                                        }}, new ContatoriUtils.CloudIncrementCallback() {
                                            @Override
                                            public void OnContatoriCloudIncremented(Map<String, Long[]> contatori, Map<String, String> formatsContatori, long now) {
                                                // Both the new values and the format must be present
                                                // for this counter; if either is missing the script
                                                // gets "".
                                                if (contatori.containsKey(gcounter.tojstring()) && formatsContatori.containsKey(gcounter.tojstring())) {
                                                    final Long[] valoriContatoriIncrementati = contatori.get(gcounter.tojstring());
                                                    if (valoriContatoriIncrementati != null && valoriContatoriIncrementati.length > 0) {
                                                        // The last element of the returned array is taken as
                                                        // the new value. For values {41, 42}, the script
                                                        // gets 42 rendered with the counter's format.
                                                        final String formattedValue = SynconeContatore.format(formatsContatori.get(gcounter.tojstring()), valoriContatoriIncrementati[valoriContatoriIncrementati.length - 1]);
                                                        // The local counters are reloaded before the script
                                                        // resumes, and the script gets the formatted value
                                                        // whether this reload succeeds or fails.
                                                        ContatoriUtils.loadContatoriFromCloud(context, db, new ContatoriUtils.CloudLoadCallback() {
                                                            @Override
                                                            public void OnContatoriCloudLoaded() {
                                                                script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(formattedValue)}));
                                                            }

                                                            @Override
                                                            public void OnContatoriCloudError(String msg, String privateMsg) {
                                                                script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(formattedValue)}));
                                                            }
                                                        });
                                                    } else
                                                        script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf("")}));
                                                } else
                                                    script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf("")}));
                                            }

                                            @Override
                                            public void OnContatoriCloudNoNetwork() {
                                                script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf("")}));
                                            }

                                            @Override
                                            public void OnContatoriCloudError(String msg, String privateMsg) {
                                                script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf("")}));
                                            }
                                        }
                                );
                            }
                        });
                        // Suspends the script until one of the callbacks above calls resume;
                        // arg(1) is the string passed there.
                        return script.yield().arg(1);
                    }
                }
            });
            set("newdatafield", new ZeroArgFunction() {
                // Makes a standalone text field named "c" with an empty value. It belongs to no
                // table and has no save, so it serves only as a scratch value for setvalue and
                // getvalue.
                @Override
                public LuaValue call() {
                    final SynconeCampo campo = new SynconeCampo("c", SynconeCampo.TIPO_TESTO, "", null, null);
                    return new DataField(campo, script);
                }
            });
            set("newdatarow", new OneArgFunction() {
                // Builds an unsaved record for the table, with a fresh random gguid and a field
                // for each so_fields row but no values supplied. It reaches the database only when
                // the script calls save on the returned DataRow.
                @Override
                public LuaValue call(final LuaValue tableName) {
                    final List<ContentValues> fieldsModel = syncone.modelForTable("so_fields", null, null, "tablename LIKE ? ", new String[]{tableName.tojstring()});
                    final Map<String, SynconeCampo> row = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), fieldsModel, new HashMap<String, Object>(), null, false, null);
                    return new DataRow(syncone, tableName.tojstring(), row, script);
                }
            });
            set("accessorytable", new TwoArgFunction() {
                // Sets the TACC entry in the so_tables param JSON of the named table and stamps
                // tid and ut. Returns true when a row was updated, and also when the table has no
                // so_tables row. Returns false when the update changes nothing or throws.
                @Override
                public LuaValue call(final LuaValue tableName, final LuaValue addressable) {
                    final ContentValues so_tables = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"gguid", "param"}, null, "tablename LIKE ?", new String[]{tableName.tojstring()}));
                    if (so_tables != null) {
                        JSONObject paramSoTable;
                        try {
                            //noinspection ConstantConditions
                            paramSoTable = new JSONObject(so_tables.getAsString("param"));
                        } catch (JSONException e) {
                            // Param text that cannot be parsed is replaced by an empty object, so
                            // the stored param then holds only TACC.
                            paramSoTable = new JSONObject();
                        }
                        boolean databaseClosed = syncone.openDatabase();
                        try {
                            // toboolean follows Lua rules: only nil and false are false. A script
                            // passing 0 therefore stores 1.
                            paramSoTable.put("TACC", addressable.toboolean() ? 1 : 0);
                            final ContentValues contentValues = new ContentValues();
                            // tid and ut are written with every direct so_tables or so_fields
                            // update in this class, next to the changed value.
                            contentValues.put("tid", SynconeUtils.getTidNow());
                            contentValues.put("ut", syncone.getUserInfo().getAsString("username"));
                            contentValues.put("param", paramSoTable.toString());
                            //noinspection ConstantConditions
                            int ret = syncone.getSQLiteDatabase().update("so_tables", contentValues, "gguid = ?", new String[]{so_tables.getAsString("gguid")});
                            return LuaValue.valueOf(ret > 0);
                        } catch (Exception ignore) {
                        } finally {
                            if (databaseClosed)
                                syncone.closeDatabase();
                        }
                    } else
                        return LuaValue.valueOf(true);
                    return LuaValue.valueOf(false);
                }
            });
            set("fieldexist", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue tableName, final LuaValue fieldName) {
                    return LuaValue.valueOf(syncone.fieldExists(tableName.tojstring(), fieldName.tojstring()));
                }
            });
            set("tableexist", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue tablename) {
                    return LuaValue.valueOf(syncone.tableExists(tablename.tojstring()));
                }
            });
            set("deletedatarow", new OneArgFunction() {
                // Takes a DataRow, or any table with tablename and gguid entries. The record is
                // reloaded by gguid and passed to killRecords, and nothing is deleted if it no
                // longer exists. The call returns NIL in every case.
                @Override
                public LuaValue call(final LuaValue row) {
                    // Null or nil input returns before the database is opened.
                    if (row == null || row.isnil())
                        return LuaValue.NIL;
                    boolean databaseOpen = syncone.openDatabase();
                    final ContentValues model = syncone.modelForTable(row.get("tablename").tojstring(), row.get("gguid").tojstring());
                    if (model != null)
                        syncone.killRecords(row.get("tablename").tojstring(), Collections.singletonList(model));
                    if (databaseOpen)
                        syncone.closeDatabase();
                    return LuaValue.NIL;
                }
            });
            set("deletedatarowsql", new OneArgFunction() {
                // Deletes every row the SELECT returns, through killRecords on the table whose
                // name SQLUtils reads from the query. If no name can be read, the rows are left
                // alone. The database is closed in finally only when openDatabase returned true.
                @Override
                public LuaValue call(final LuaValue sql) {
                    boolean databaseOpen = syncone.openDatabase();
                    String sqlString = sql.tojstring();
                    try {
                        List<ContentValues> models = syncone.modelForQuery(sqlString);
                        String tableName = SQLUtils.getNomeTabellaFromSelectSQL(sqlString);
                        if (tableName != null)
                            syncone.killRecords(tableName, models);
                    } finally {
                        if (databaseOpen)
                            syncone.closeDatabase();
                    }
                    return LuaValue.NIL;
                }
            });
            set("addsyncbox", new TwoArgFunction() {
                // Reloads one record by table name and gguid and passes it unchanged to
                // updateRecords. A missing record is skipped, and NIL is returned either way.
                @Override
                public LuaValue call(final LuaValue tablename, final LuaValue gguid) {
                    boolean databaseOpen = syncone.openDatabase();
                    final ContentValues model = syncone.modelForTable(tablename.tojstring(), gguid.tojstring());
                    if (model != null) {
                        syncone.updateRecords(tablename.tojstring(), Collections.singletonList(model));
                    }
                    if (databaseOpen)
                        syncone.closeDatabase();
                    return LuaValue.NIL;
                }
            });
            set("iscloud", new ZeroArgFunction() {
                // The inverse of the same local flag that incrementcounter branches on.
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(!syncone.getDatabase().local);
                }
            });
            set("viewcolumn", new ThreeArgFunction() {
                // Sets viewcolumn to 1 or 0 on every so_fields row whose tablename and fieldname
                // match the LIKE patterns, using Lua truthiness for mostra. Returns true after any
                // update that does not throw, whatever the number of matched rows, and false when
                // it throws.
                @Override
                public LuaValue call(final LuaValue tablename, final LuaValue fieldname, final LuaValue mostra) {
                    boolean databaseClosed = syncone.openDatabase();
                    try {
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put("tid", SynconeUtils.getTidNow());
                        contentValues.put("ut", syncone.getUserInfo().getAsString("username"));
                        contentValues.put("viewcolumn", mostra.toboolean() ? 1 : 0);
                        syncone.getSQLiteDatabase().update("so_fields", contentValues, "tablename LIKE ? AND fieldname LIKE ?", new String[]{tablename.tojstring(), fieldname.tojstring()});
                        return LuaValue.valueOf(true);
                    } catch (Exception ignore) {
                    } finally {
                        if (databaseClosed)
                            syncone.closeDatabase();
                    }
                    return LuaValue.valueOf(false);
                }
            });
            set("subtable_tablename", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Arguments are table, field and the new ntab value. A missing argument
                    // arrives from tojstring as the text "nil", and that text is what gets stored.
                    final String tabname = args.tojstring(1);
                    final String field_a = args.tojstring(2);
                    final String n_tab = args.tojstring(3);
                    final ContentValues so_fields = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"gguid", "param"}, null, "tablename LIKE ? AND fieldname LIKE ?", new String[]{tabname, field_a}));
                    // Returns true when the row was updated and true when no such field exists.
                    // Returns false when the update changed nothing or an exception was caught.
                    if (so_fields != null) {
                        JSONObject json_field;
                        try {
                            json_field = new JSONObject(so_fields.getAsString("param"));
                        } catch (JSONException e) {
                            json_field = new JSONObject();
                        }
                        boolean databaseOpen = syncone.openDatabase();
                        try {
                            json_field.put("ntab", n_tab);
                            final ContentValues values = new ContentValues();
                            values.put("tid", SynconeUtils.getTidNow());
                            values.put("ut", syncone.getUserInfo().getAsString("username"));
                            values.put("param", json_field.toString());
                            //noinspection ConstantConditions
                            int ret = syncone.getSQLiteDatabase().update("so_fields", values, "gguid = ?", new String[]{so_fields.getAsString("gguid")});
                            return LuaValue.valueOf(ret > 0);
                        } catch (Exception ignore) {
                        } finally {
                            if (databaseOpen)
                                syncone.closeDatabase();
                        }
                    } else
                        return LuaValue.valueOf(true);
                    return LuaValue.valueOf(false);
                }
            });
            set("subtable_addpairing", new VarArgFunction() {
                // Adds a FROM/TO pair to the ABBI array in a field's so_fields param JSON, unless
                // an equal pair is already there. Returns true when the pair was written, when it
                // was already present, or when the field does not exist. Returns false when the
                // update changed nothing or threw.
                @Override
                public Varargs invoke(Varargs args) {
                    final String tabname = args.tojstring(1);
                    final String field_a = args.tojstring(2);
                    final String from_a = args.tojstring(3);
                    String to_a = args.tojstring(4);
                    final ContentValues so_fields = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"gguid", "param"}, null, "tablename LIKE ? AND fieldname LIKE ?", new String[]{tabname, field_a}));
                    if (so_fields != null) {
                        JSONObject json_field;
                        try {
                            json_field = new JSONObject(so_fields.getAsString("param"));
                        } catch (JSONException e) {
                            json_field = new JSONObject();
                        }
                        // Brackets are added only where missing: "nome" becomes "[nome]", "[nome"
                        // becomes "[nome]", and "{x}" or "[nome]" stay as they are.
                        if (!to_a.substring(0, 1).equals("[") && !to_a.substring(0, 1).equals("{"))
                            to_a = "[" + to_a;
                        if (!to_a.substring(to_a.length() - 1, to_a.length()).equals("]") && !to_a.substring(to_a.length() - 1, to_a.length()).equals("}"))
                            to_a += "]";
                        // A param without an ABBI array gets a new empty one attached, so the pair
                        // added below lands inside json_field and is written with it.
                        JSONArray abbi_array;
                        try {
                            abbi_array = json_field.getJSONArray("ABBI");
                        } catch (JSONException e) {
                            abbi_array = new JSONArray();
                            try {
                                json_field.put("ABBI", abbi_array);
                            } catch (JSONException ignore1) {
                            }
                        }
                        // Compares FROM and TO ignoring case, using the bracketed TO. Adding
                        // "nome" twice therefore finds "[nome]" the second time and writes
                        // nothing.
                        boolean alreadyPresent = false;
                        for (int i = 0; i < abbi_array.length(); i++) {
                            //noinspection ConstantConditions
                            JSONObject paring = abbi_array.optJSONObject(i);
                            if (paring != null && paring.optString("FROM", "").equalsIgnoreCase(from_a) && paring.optString("TO").equalsIgnoreCase(to_a)) {
                                alreadyPresent = true;
                                break;
                            }
                        }
                        // Opened here and closed on both branches below: in finally when writing,
                        // and directly when the pair already exists.
                        boolean databaseOpen = syncone.openDatabase();
                        if (!alreadyPresent) {
                            try {
                                JSONObject abbinamento = new JSONObject();
                                abbinamento.put("FROM", from_a);
                                abbinamento.put("TO", to_a);
                                abbi_array.put(abbinamento);
                                final ContentValues values = new ContentValues();
                                values.put("tid", SynconeUtils.getTidNow());
                                values.put("ut", syncone.getUserInfo().getAsString("username"));
                                values.put("param", json_field.toString());
                                //noinspection ConstantConditions
                                int ret = syncone.getSQLiteDatabase().update("so_fields", values, "gguid = ?", new String[]{so_fields.getAsString("gguid")});
                                return LuaValue.valueOf(ret > 0);
                            } catch (Exception ignore2) {
                            } finally {
                                if (databaseOpen)
                                    syncone.closeDatabase();
                            }
                        } else {
                            if (databaseOpen)
                                syncone.closeDatabase();
                            return LuaValue.valueOf(true);
                        }
                    } else
                        return LuaValue.valueOf(true);
                    return LuaValue.valueOf(false);
                }
            });
            set("createtable", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue tablename) {
                    return LuaValue.valueOf(syncone.createTable(tablename.tojstring()));
                }
            });
            set("createfield", new VarArgFunction() {
                // Arguments by position: table, field, label, type, L style value, panel, editable
                // and displayable. The label fills both fieldlabel and fieldlabel2, and
                // createField's result comes back as a single value.
                @Override
                public Varargs invoke(Varargs args) {
                    ContentValues details = new ContentValues();
                    final String tableName = args.tojstring(1);
                    final String fieldName = args.tojstring(2);
                    int fieldType = args.toint(4);
                    int left = args.toint(5);
                    // L accepts only 1, 2 or 3. Anything else, including a missing argument that
                    // toint reads as 0, becomes 1, giving the style {"L":1}.
                    if (left != 1 && left != 2 && left != 3)
                        left = 1;
                    details.put("style", "{\"L\":" + left + "}");
                    details.put("fieldlabel", args.tojstring(3));
                    details.put("fieldlabel2", args.tojstring(3));
                    details.put("panel", args.tojstring(6));
                    details.put("editable", args.tolong(7));
                    details.put("displayable", args.tolong(8));
                    return LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(syncone.createField(tableName, fieldName, fieldType, details))});
                }
            });
            set("name", LuaString.valueOf(syncone.getDatabase().name));
            set("createdocument", new ThreeArgFunction() {
                // Builds a PrintDocument from a so_prints template for one record. The record is
                // loaded by gguid and turned into a field map for the data source. If the record
                // is not found, the map stays null and field expressions resolve to null. The HTML
                // is compiled before returning, so the result is ready for show or for adding to
                // another document.
                @Override
                public LuaValue call(final LuaValue template, final LuaValue tablename, final LuaValue gguid) {
                    final Program.Implementation implementation = impl.get();
                    // The host must still be alive because the document needs its activity,
                    // progress overlay and fragment manager; otherwise the script gets a LuaError.
                    if (implementation == null || implementation.getActivity() == null)
                        throw new LuaError("Cannot create print document now, weak reference has been unloaded");
                    final ContentValues model = syncone.modelForTable(tablename.tojstring(), gguid.tojstring());
                    // Only so_fields rows with eli 0 take part in building the record.
                    List<ContentValues> fieldsModel = syncone.modelForTable("so_fields", null, null, true, "tablename LIKE ? AND eli == 0", new String[]{tablename.tojstring()});
                    Map<String, SynconeCampo> row = model != null ? SynconeUtils.buildRecord(gguid.tojstring(), fieldsModel, model, null) : null;
                    Operazionale.DataSource dataSource = new Operazionale.DataSource() {
                        @Override
                        public Object valueForVariable(final String variableKey) {
                            // Keys starting with [ name a record field, read through
                            // nomeCampoInChiaveEspressione. Keys starting with $ are constants.
                            // Any other key, and an empty or null key, gives null.
                            if (StringUtils.isNotEmpty(variableKey))
                                switch (variableKey.charAt(0)) {
                                    case '[':
                                        String fieldName = Operazionale.nomeCampoInChiaveEspressione(variableKey);
                                        SynconeCampo campo = null;
                                        if (row != null)
                                            campo = row.get(fieldName);
                                        return campo != null ? campo.getObj() : null;
                                    case '$': {
                                        return SynconeCostantiProvider.get().getValoreCostante(syncone, variableKey);
                                    }
                                }
                            return null;
                        }
                    };
                    PrintDocument printDocument = new PrintDocument(new WeakReference<>(implementation.getActivity()), syncone, template.tojstring(),
                            dataSource, implementation.getProgressOverlay(), implementation.getOwnFragmentManager(), script);
                    printDocument.compileHtml();
                    return printDocument;
                }
            });
        }

    }

    /**
     * Host-level functions: current user and databases, messages, geocoding, geolocation, and
     * factories for the e-mail, HTTP, XML, file-info and form tables. While a geolocation dialog
     * is open, it also subscribes itself to EventBus.
     */
    public static class Program extends LuaTable {
        private final Script script;

        /**
         * What the hosting screen supplies. Only the activity is read in the constructor; EMail
         * and Database.createdocument read the others later.
         */
        public interface Implementation {
            FragmentActivity getActivity();

            FragmentManager getOwnFragmentManager();

            ProgressOverlayUtil getProgressOverlay();
        }

        public Program(final WeakReference<Implementation> impl, final Syncone syncone, final Script script) {
            super();
            this.script = script;
            // impl.get() is dereferenced here, so the implementation must be alive when Program is
            // built. After that the activity is held weakly, and calls that need it return NIL or
            // a default once it is gone.
            final WeakReference<FragmentActivity> activityRef = new WeakReference<>(impl.get().getActivity());
            set("useradmin", new ZeroArgFunction() {
                // Reads the admin flag of the current database from DatabaseManager, not from
                // syncone. Returns NIL when the activity or the current database is gone.
                @Override
                public LuaValue call() {
                    Context context = activityRef.get();
                    if (context != null) {
                        info.done.nios4.master.Database db = DatabaseManager.getCurrentDatabase(context);
                        if (db != null)
                            return LuaValue.valueOf(db.admin);
                    }
                    return LuaValue.NIL;
                }
            });
            set("usertoken", new ZeroArgFunction() {
                // Token of the logged-in user from UserLoginManager; NIL without an activity or a
                // user.
                @Override
                public LuaValue call() {
                    Context context = activityRef.get();
                    if (context != null) {
                        User user = UserLoginManager.getUser(context);
                        if (user != null)
                            return LuaValue.valueOf(user.token);
                    }
                    return LuaValue.NIL;
                }
            });
            set("listnamedatabases", new ZeroArgFunction() {
                // A 1-based Lua array of database names, in the iteration order of the map from
                // getDatabasesWithSeedFilter, or NIL without an activity.
                @Override
                public LuaValue call() {
                    Context context = activityRef.get();
                    if (context != null) {
                        LuaTable table = new LuaTable();
                        int k = 1;
                        for (info.done.nios4.master.Database db : DatabaseManager.getDatabasesWithSeedFilter(context).values()) {
                            table.set(k, LuaValue.valueOf(db.name));
                            k += 1;
                        }
                        return table;
                    } else
                        return LuaValue.NIL;
                }
            });
            set("listpathdatabases", new ZeroArgFunction() {
                // Walks the same map as listnamedatabases, but each entry is the absolute path
                // that getDatabasePath gives for that database's file name.
                @Override
                public LuaValue call() {
                    Context context = activityRef.get();
                    if (context != null) {
                        LuaTable table = new LuaTable();
                        int k = 1;
                        for (info.done.nios4.master.Database db : DatabaseManager.getDatabasesWithSeedFilter(context).values()) {
                            File file = context.getDatabasePath(db.syncone(context).getDatabaseFileName());
                            table.set(k, LuaValue.valueOf(file.getAbsolutePath()));
                            k += 1;
                        }
                        return table;
                    } else
                        return LuaValue.NIL;
                }
            });
            set("listlocalusers", new ZeroArgFunction() {
                // Usernames from so_local_users rows with eli = 0, as a 1-based Lua array.
                @Override
                public LuaValue call() {
                    if (syncone != null) {
                        LuaTable table = new LuaTable();
                        int k = 1;
                        for (ContentValues row : syncone.modelForTable("so_local_users", new String[]{"username"}, null, "eli = 0", null)) {
                            table.set(k, LuaValue.valueOf(row.getAsString("username")));
                            k += 1;
                        }
                        return table;
                    } else
                        return LuaValue.NIL;
                }
            });
            set("getuserid", new ZeroArgFunction() {
                // NIL when the user info has no id.
                @Override
                public LuaValue call() {
                    if (syncone != null) {
                        Integer uid = syncone.getUserInfo().getAsInteger("id");
                        if (uid != null)
                            return LuaValue.valueOf(uid);
                    }
                    return LuaValue.NIL;
                }
            });
            set("getusercategory", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return syncone != null ? LuaValue.valueOf(syncone.getUserPermission()) : LuaValue.NIL;
                }
            });
            set("getusername", new ZeroArgFunction() {
                // A null or blank username gives NIL rather than an empty string.
                @Override
                public LuaValue call() {
                    if (syncone != null) {
                        String username = syncone.getUserInfo().getAsString("username");
                        if (StringUtils.isNotBlank(username))
                            return LuaValue.valueOf(username);
                    }
                    return LuaValue.NIL;
                }
            });
            set("refreshsection", new OneArgFunction() {
                // Posts a DidUpdate event naming the table from the UI thread and returns at once,
                // without waiting for subscribers.
                @Override
                public LuaValue call(final LuaValue tablename) {
                    script.runOnUiThread(new Runnable() {
                        public void run() {
                            SynconeEvents.DidUpdate event = new SynconeEvents.DidUpdate();
                            event.getTablesNames().add(tablename.tojstring());
                            EventBus.getDefault().post(event);
                        }
                    });
                    return LuaValue.NIL;
                }
            });
            set("type", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(2);
                }
            });
            set("newemail", new ZeroArgFunction() {
                // Each call makes a new EMail with empty settings. The weak impl reference is
                // passed on so the e-mail can print attachments and show the progress overlay.
                @Override
                public LuaValue call() {
                    return new EMail(impl, script);
                }
            });
            set("newhttprequest", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return new HttpRequest(activityRef, script);
                }
            });
            set("newfileinfo", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue path) {
                    return new FileInfo(path.tojstring());
                }
            });
            set("newxmldocument", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return new XMLDocument(activityRef, script);
                }
            });
            set("newdataform", new ZeroArgFunction() {
                // NIL when the activity is gone. Otherwise the form keeps the context weakly and
                // starts its own activity on show.
                @Override
                public LuaValue call() {
                    Context context = activityRef.get();
                    if (context != null)
                        return new DataForm(new WeakReference<>(context), script);
                    else
                        return LuaValue.NIL;
                }
            });
            set("webrequest", new TwoArgFunction() {
                // A nil body sends a GET with no body. Any other body, even an empty string, sends
                // a POST with that text. The reply text is returned, and an IOException gives an
                // empty string.
                @Override
                public LuaValue call(final LuaValue url, final LuaValue body) {
                    try {
                        String bodyText = body.isnil() ? null : body.tojstring();
                        return LuaValue.valueOf(Request.requestStringSync(url.tojstring(), null, bodyText == null ? "GET" : "POST", bodyText));
                    } catch (IOException e) {
                        return LuaValue.valueOf("");
                    }
                }
            });
            set("geocoding", new OneArgFunction() {
                // Returns a list of {formatted, lat, lng} lists for an address, with missing parts
                // as "" and 0.0. A missing activity, or any exception such as a reply without the
                // geocoding array or a result without location, gives an empty list.
                @Override
                public LuaValue call(final LuaValue address) {
                    Context context = activityRef.get();
                    if (context != null) {
                        try {
                            JSONArray geocodingResults = requestGeocodingSync(context, syncone, address.tojstring());
                            LuaValue[] results = new LuaValue[geocodingResults.length()];
                            for (int i = 0; i < geocodingResults.length(); i++) {
                                JSONObject result = geocodingResults.getJSONObject(i);
                                results[i] = LuaValue.listOf(new LuaValue[]{
                                        LuaValue.valueOf(result.optString("formatted", "")),
                                        LuaValue.valueOf(result.getJSONObject("location").optDouble("lat", 0.0)),
                                        LuaValue.valueOf(result.getJSONObject("location").optDouble("lng", 0.0))
                                });
                            }
                            return LuaValue.listOf(results);
                        } catch (Exception ignore) {
                        }
                    }
                    return LuaValue.listOf(NOVALS);
                }
            });
            set("geocodingreverse", new TwoArgFunction() {
                // Reverse lookup that returns only the formatted strings. Failures give an empty
                // list, as in geocoding.
                @Override
                public LuaValue call(final LuaValue latitude, final LuaValue longitude) {
                    Context context = activityRef.get();
                    if (context != null) {
                        try {
                            JSONArray geocodingResults = requestGeocodingSync(context, syncone, latitude.todouble(), longitude.todouble());
                            LuaValue[] results = new LuaValue[geocodingResults.length()];
                            for (int i = 0; i < geocodingResults.length(); i++) {
                                JSONObject result = geocodingResults.getJSONObject(i);
                                results[i] = LuaValue.valueOf(result.optString("formatted", ""));
                            }
                            return LuaValue.listOf(results);
                        } catch (Exception e) {
                        }
                    }
                    return LuaValue.listOf(NOVALS);
                }
            });
            set("geolocation", new ZeroArgFunction() {
                // Shows the location dialog on the UI thread and suspends until
                // onLocationConfirmEvent or onLocationCancelEvent resumes the script. The result
                // is {latitude, longitude, accuracy}. A cancel, a non-table result or a missing
                // activity give {0, 0, 0}.
                @Override
                public LuaValue call() {
                    FragmentActivity activity = activityRef.get();
                    if (activity != null) {
                        script.runOnUiThread(new Runnable() {
                            public void run() {
                                // Program registers in the same UI-thread step, just before the
                                // dialog is shown; each of the two handlers unregisters it again.
                                EventBus.getDefault().register(Program.this);
                                GeoLocationDialogFragment.newInstance().show(activity.getSupportFragmentManager(), null);
                            }
                        });
                        LuaValue returnValue = script.yield().arg(1);
                        if (returnValue.istable())
                            return returnValue;
                    }
                    return LuaValue.listOf(new LuaValue[]{
                            LuaValue.ZERO,
                            LuaValue.ZERO,
                            LuaValue.ZERO
                    });
                }
            });
            set("showwarning", new OneArgFunction() {
                // showwarning, showconfirm and showerror pass the message to the same helper and
                // return whatever it returns.
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>((Context) activityRef.get()), script, message);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>((Context) activityRef.get()), script, message);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>((Context) activityRef.get()), script, message);
                }
            });
            set("forcesync", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.forceSync();
                    return LuaValue.NIL;
                }
            });
        }

        /**
         * Runs on the main thread. It unregisters first, so each geolocation call registers anew,
         * then resumes the suspended call with a three-element table.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onLocationConfirmEvent(GeoLocationDialogFragment.LocationConfirmEvent event) {
            EventBus.getDefault().unregister(this);
            Location location = event.getLocation();
            LuaTable luaLocation = LuaValue.listOf(new LuaValue[]{
                    LuaValue.valueOf(location.getLatitude()),
                    LuaValue.valueOf(location.getLongitude()),
                    LuaValue.valueOf(location.getAccuracy())
            });
            script.resume(LuaValue.varargsOf(new LuaValue[]{luaLocation}));
        }

        /**
         * Resumes with the zero table itself; a LuaValue's arg(1) is the value itself, so
         * geolocation returns {0, 0, 0}.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onLocationCancelEvent(GeoLocationDialogFragment.LocationCancelEvent event) {
            EventBus.getDefault().unregister(this);
            script.resume(LuaValue.listOf(new LuaValue[]{
                    LuaValue.ZERO,
                    LuaValue.ZERO,
                    LuaValue.ZERO
            }));
        }

        /**
         * POSTs {"address": ...} to the geocoding URL and returns the geocoding array. A reply
         * without that array throws JSONException to the caller.
         */
        private static JSONArray requestGeocodingSync(final Context context, final Syncone syncone, final String address) throws IOException, JSONException {
            String geocodingURL = getGeocodingURL(context, syncone).toString();
            JSONObject postData = new JSONObject();
            postData.put("address", address);
            JSONObject geocodingResponse = Request.JSON.requestJSONObjectSync(geocodingURL, null, "POST", postData.toString());
            return geocodingResponse.getJSONArray("geocoding");
        }

        /**
         * Sends latlng as two String.valueOf parts joined by a comma, so 45.5 and 9.25 become
         * "45.5,9.25".
         */
        private static JSONArray requestGeocodingSync(final Context context, final Syncone syncone, final double latitude, final double longitude) throws IOException, JSONException {
            String geocodingURL = getGeocodingURL(context, syncone).toString();
            JSONObject postData = new JSONObject();
            postData.put("latlng", String.valueOf(latitude) + "," + String.valueOf(longitude));
            JSONObject geocodingResponse = Request.JSON.requestJSONObjectSync(geocodingURL, null, "POST", postData.toString());
            return geocodingResponse.getJSONArray("geocoding");
        }

        /**
         * The URL carries the database name as idu, and f as "1" or "0" from isGratis.
         */
        private static String getGeocodingURL(final Context context, Syncone syncone) {
            Map<String, String> params = new HashMap<>();
            params.put("idu", syncone.getDatabase().name);
            params.put("f", syncone.getDatabase().isGratis() ? "1" : "0");
            return new MasterWS(context, false, false, false).getURL("geocoding", params).toString();
        }
    }

    /**
     * Wraps one SynconeCampo. setvalue and getvalue go through ScriptLibraryUtils, so the value
     * conversions match those of rows, forms and views.
     */
    public static class DataField extends LuaTable {
        public DataField(final SynconeCampo field, final Script script) {
            super();
            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue newValue) {
                    return ScriptLibraryUtils.setFieldValue(field, newValue, script);
                }
            });
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return ScriptLibraryUtils.getFieldValue(field);
                }
            });
            set("type", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(field.getTipoCampo());
                }
            });
            set("name", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(field.getNomeCampo());
                }
            });
        }
    }

    /**
     * Lua view of one record map. The constructor keeps the map reference, so setvalue changes the
     * same SynconeCampo objects that the DataTable, ReportTable or TableView holding the map sees.
     * gguid and tablename are plain entries set at construction.
     */
    public static class DataRow extends LuaTable {
        /**
         * Read by DataTable and TableView to find this row's map in their row lists.
         */
        private Map<String, SynconeCampo> row;

        public DataRow(final Syncone syncone, final String tableName, final Map<String, SynconeCampo> row, final Script script) {
            super();
            this.row = row;
            // A row without a gguid field gets an empty gguid, as ReportTable rows without a gguid
            // column do.
            SynconeCampo campoGguid = row.get("gguid");
            set("gguid", LuaValue.valueOf(campoGguid != null ? campoGguid.getObj().toString() : ""));
            set("tablename", LuaValue.valueOf(tableName));
            set("setvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue fieldname, final LuaValue newValue) {
                    // An unknown field name passes null to setFieldValue.
                    return ScriptLibraryUtils.setFieldValue(row.get(fieldname.tojstring()), newValue, script);
                }
            });
            set("getvalue", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue fieldname) {
                    return ScriptLibraryUtils.getFieldValue(row.get(fieldname.tojstring()));
                }
            });
            set("save", new ZeroArgFunction() {
                // Converts the whole row back to ContentValues and saves it through updateRecords.
                // The table is taken from the tablename entry when save runs, so a script that
                // reassigns row.tablename saves to that other table. Returns what updateRecords
                // returns.
                @Override
                public LuaValue call() {
                    ContentValues model = SynconeUtils.recordToContentValues(row.values());
                    return LuaValue.valueOf(syncone.updateRecords(DataRow.this.get("tablename").tojstring(), Collections.singletonList(model)));
                }
            });
        }
    }

    /**
     * Result set of getsql. The DataRows it hands out share its row maps. adddatarow and
     * deletedatarow change only the in-memory list, and a row reaches the database only through
     * its own save.
     */
    public static class DataTable extends LuaTable {
        public DataTable(final Syncone syncone, final String tableName, final List<Map<String, SynconeCampo>> rows, final Script script) {
            super();
            set("countrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaInteger.valueOf(rows.size());
                }
            });
            set("getrows", new ZeroArgFunction() {
                // Each call wraps the current rows in new DataRow tables, so two calls give
                // different Lua tables over the same maps.
                @Override
                public LuaValue call() {
                    final int numRows = rows.size();
                    LuaValue[] rowsJava = new LuaValue[numRows];
                    for (int i = 0; i < numRows; i++) {
                        rowsJava[i] = new DataRow(syncone, tableName, rows.get(i), script);
                    }
                    return LuaValue.listOf(rowsJava);
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                // Builds a new record the same way as Database.newdatarow, appends it to rows and
                // returns it; it stays unsaved until save is called on it.
                @Override
                public LuaValue call() {
                    final List<ContentValues> fieldsModel = syncone.modelForTable("so_fields", null, null, "tablename LIKE ? ", new String[]{tableName});
                    Map<String, SynconeCampo> row = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), fieldsModel, new HashMap<String, Object>(), null, false, null);
                    rows.add(row);
                    return new DataRow(syncone, tableName, row, script);
                }
            });
            set("deletedatarow", new OneArgFunction() {
                // Removes the first row map equal to the one the given DataRow wraps and returns
                // whether one was removed. A non-DataRow argument gives false. The database is not
                // touched.
                @Override
                public LuaValue call(LuaValue row) {
                    if (row instanceof DataRow) {
                        return LuaValue.valueOf(rows.remove(((DataRow) row).row));
                    } else
                        return LuaValue.valueOf(false);
                }
            });
        }
    }

    /**
     * Stateless helpers for time stamps, dates, numbers and strings. Date arguments are numbers
     * read through getDateFromTimestampOrTID, and date results come from getTimestampFromDate, so
     * the result of one date function can be passed to another.
     */
    public static class Utility extends LuaTable {
        public Utility() {
            set("tid", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaInteger.valueOf(SynconeUtils.getTidFromDateUTC(new Date()));
                }
            });
            set("getnow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date()));
                }
            });
            set("gguid", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(SynconeUtils.randomGguid());
                }
            });
            set("savefiledialog", new ThreeArgFunction() {
                // Raises a Lua error on every call, which a script can catch with pcall.
                @Override
                public LuaValue call(final LuaValue fileName, final LuaValue extension, final LuaValue menuImporta) {
                    throw new LuaError("savefiledialog() is not available on this platform");
                }
            });
            set("openfolderdialog", new ThreeArgFunction() {
                @Override
                public LuaValue call(final LuaValue fileName, final LuaValue extension, final LuaValue menuImporta) {
                    return LuaString.valueOf("folder");
                }
            });
            set("openfiledialog", new ThreeArgFunction() {
                @Override
                public LuaValue call(final LuaValue fileName, final LuaValue extension, final LuaValue menuImporta) {
                    throw new LuaError("openfiledialog() is not available on this platform");
                }
            });
            set("createdate", new VarArgFunction() {
                // Arguments are year, month, day, hour, minute and second in the device time zone.
                // Lua months are 1-based and Calendar months 0-based, so month 3 becomes index 2.
                // Missing arguments read as 0, and the default lenient Calendar rolls parts that
                // are out of range over, so month 13 gives the first month of the next year.
                @Override
                public Varargs invoke(Varargs varargs) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(
                            varargs.toint(1),
                            varargs.toint(2) - 1,
                            varargs.toint(3),
                            varargs.toint(4),
                            varargs.toint(5),
                            varargs.toint(6)
                    );
                    // Clears the milliseconds that Calendar.getInstance carried over from the
                    // current time.
                    calendar.set(Calendar.MILLISECOND, 0);
                    return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
                }
            });
            set("dateadddays", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue date, final LuaValue days) {
                    // Adds days as fixed 24-hour blocks of milliseconds. Fractions work: 1.5 days
                    // adds 129,600,000 ms, and the sum is floored to whole milliseconds.
                    final long timestamp = ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getTime();
                    final double millis = days.todouble() * 24 * 3600 * 1000;
                    return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(timestamp + millis))));
                }
            });
            set("dateaddmonths", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue date, final LuaValue months) {
                    // Uses Calendar arithmetic in the default time zone. Adding 1 month to day 31
                    // gives the last day of a shorter month instead of spilling over. toint
                    // truncates fractional months, so 1.9 adds 1.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()));
                    calendar.add(Calendar.MONTH, months.toint());
                    return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
                }
            });
            set("dateaddyears", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue date, final LuaValue years) {
                    // Calendar arithmetic like dateaddmonths; one year after 29 February lands on
                    // 28 February.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()));
                    calendar.add(Calendar.YEAR, years.toint());
                    return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
                }
            });
            set("dateaddhours", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue date, final LuaValue hours) {
                    // 3,600,000 ms per hour, so 0.25 hours adds 900,000 ms.
                    final long timestamp = ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getTime();
                    final double millis = hours.todouble() * 3600 * 1000;
                    return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(timestamp + millis))));
                }
            });
            set("dateaddminutes", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue date, final LuaValue minutes) {
                    // 60,000 ms per minute; negative values move the date backwards.
                    final long timestamp = ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getTime();
                    final double millis = minutes.todouble() * 60 * 1000;
                    return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(timestamp + millis))));
                }
            });
            set("dateaddseconds", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue date, final LuaValue seconds) {
                    // 1,000 ms per second, floored after adding, so 0.0015 seconds adds 1 ms.
                    final long timestamp = ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getTime();
                    final double millis = seconds.todouble() * 1000;
                    return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(timestamp + millis))));
                }
            });
            set("datediffminutes", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue dateFrom, final LuaValue dateTo) {
                    // Both arguments pass through a Date and back to timestamps. The difference is
                    // divided by 60.0 without rounding, so a difference of 90 gives 1.5, and an
                    // earlier dateTo gives a negative result.
                    final long timestampFrom = ScriptLibraryUtils.getTimestampFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(dateFrom.tolong()));
                    final long timestampTo = ScriptLibraryUtils.getTimestampFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(dateTo.tolong()));
                    return LuaValue.valueOf((timestampTo - timestampFrom) / 60.0);
                }
            });
            set("datetostring", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue date) {
                    // Uses the short date-and-time display format from SynconeCampoView, not a
                    // pattern from the script; formatdate takes an explicit pattern.
                    return LuaValue.valueOf(SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false)
                            .format(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong())));
                }
            });
            set("formatdate", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue date, final LuaValue format) {
                    // The pattern is a SimpleDateFormat pattern in the default locale, so month
                    // and day names follow the device language. An invalid pattern throws
                    // IllegalArgumentException.
                    final DateFormat dateFormat = new SimpleDateFormat(format.tojstring(), Locale.getDefault());
                    return LuaValue.valueOf(dateFormat.format(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong())));
                }
            });
            set("formatnum", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue value, final LuaValue decimals) {
                    // Prints exactly the given number of fraction digits, with no grouping, and
                    // turns a comma decimal separator into a dot. So 1234.5 with 2 gives "1234.50"
                    // in any comma or dot locale. NumberFormat rounds half-even, so 0.125 with 2
                    // gives "0.12".
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    numberFormat.setMaximumFractionDigits(decimals.toint());
                    numberFormat.setMinimumFractionDigits(decimals.toint());
                    numberFormat.setGroupingUsed(false);
                    return LuaString.valueOf(numberFormat.format(value.todouble()).replace(',', '.'));
                }
            });
            set("isnumeric", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue value) {
                    // In LuaJ, isnumber is also true for strings that parse as numbers, so "12"
                    // counts. isnum below runs the same check under a second name.
                    return LuaValue.valueOf(value.isnumber());
                }
            });
            set("isnum", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue value) {
                    return LuaValue.valueOf(value.isnumber());
                }
            });
            set("urlencode", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue url) {
                    try {
                        // Form encoding: spaces become + and other characters are percent-encoded
                        // as UTF-8 bytes, so "a b" gives "a+b". Every Java platform supports
                        // UTF-8.
                        return LuaValue.valueOf(URLEncoder.encode(url.tojstring(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        return LuaValue.NIL;
                    }
                }
            });
            set("stringtrim", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue value) {
                    // trim strips leading and trailing characters up to the space code, tabs and
                    // newlines included.
                    return LuaValue.valueOf(value.tojstring().trim());
                }
            });
            set("convap", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue value) {
                    // Doubles every single quote so the text can sit inside a single-quoted SQL
                    // literal for getsql or setsql: l'uno becomes l''uno.
                    return LuaValue.valueOf(StringUtils.replace(value.tojstring(), "'", "''"));
                }
            });
            set("datesecond", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue date) {
                    // These Date getters use the device time zone.
                    return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getSeconds());
                }
            });
            set("dateminute", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue date) {
                    return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getMinutes());
                }
            });
            set("datehour", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue date) {
                    return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getHours());
                }
            });
            set("dateday", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue date) {
                    return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getDate());
                }
            });
            set("datemonth", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue date) {
                    // Date months start at 0, hence the +1.
                    return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getMonth() + 1);
                }
            });
            set("dateyear", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue date) {
                    // getYear counts years from 1900, hence the +1900.
                    return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(date.tolong()).getYear() + 1900);
                }
            });
            set("stringreplace", new ThreeArgFunction() {
                @Override
                public LuaValue call(final LuaValue value, final LuaValue search, final LuaValue replacement) {
                    // Replaces every occurrence literally, not as a pattern. An empty search
                    // string leaves the text unchanged.
                    return LuaValue.valueOf(StringUtils.replace(value.tojstring(), search.tojstring(), replacement.tojstring()));
                }
            });
        }
    }

    public static class Errorn extends LuaTable {
        public Errorn() {
            // Setting NIL on a LuaTable stores nothing, so both keys read as nil until a script
            // assigns them.
            super();
            set("errorcode", LuaValue.NIL);
            set("errormessage", LuaValue.NIL);
        }
    }

    /**
     * Sends script output to the Timber log at info level; nil prints as "(nil)", and clear only
     * logs a marker line.
     */
    public static class Output extends LuaTable {
        public Output() {
            super();
            set("print", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    Timber.i(message.isnil() ? "(nil)" : message.tojstring());
                    return LuaValue.NIL;
                }
            });
            set("clear", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    Timber.i("(clear)");
                    return LuaValue.NIL;
                }
            });
        }
    }

    /**
     * A form a script fills with fields and then shows in ScriptDataFormActivity. show posts the
     * form itself as a sticky EventBus event, passes its uid in the intent, and suspends the
     * script until a DismissEvent carrying the same uid arrives.
     */
    public static class DataForm extends LuaTable {

        private final Script script;
        /**
         * Fields in insertion order, keyed by name. Adding a name again replaces that field but
         * keeps its first position in the order.
         */
        private final ListOrderedMap<String, SynconeCampo> f = new ListOrderedMap<>();
        private String title = "dataform";
        /**
         * Random for each form, so a DismissEvent reaches only the form it was posted for, even
         * when several forms are registered.
         */
        private final String uid = UUID.randomUUID().toString();

        /**
         * Posted when a form closes; closeWithX is copied into the form's closewithx entry for the
         * script to read.
         */
        public static class DismissEvent {
            public final String dataFormUID;
            public final boolean closeWithX;

            public DismissEvent(String uid, boolean closeWithX) {
                this.dataFormUID = uid;
                this.closeWithX = closeWithX;
            }
        }

        public DataForm(final WeakReference<Context> context, final Script script) {
            super();
            this.script = script;
            // Unsupported; kept as a no-op so that scripts calling it do not fail.
            set("setheight", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg) {
                    return LuaValue.NIL;
                }
            });
            set("setvalue", new TwoArgFunction() {
                // Fields are addressed by the name given when they were added; an unknown name
                // passes null to setFieldValue.
                @Override
                public LuaValue call(final LuaValue arg1, final LuaValue arg2) {
                    return ScriptLibraryUtils.setFieldValue(f.get(arg1.tojstring()), arg2, script);
                }
            });
            set("getvalue", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg) {
                    return ScriptLibraryUtils.getFieldValue(f.get(arg.tojstring()));
                }
            });
            set("addfielddate", new ThreeArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg1, final LuaValue arg2, final LuaValue arg3) {
                    // Arguments are label, name and initial value. The value is read with toint as
                    // seconds and multiplied by 1000 for Date; nil means now. The field holds the
                    // tid that getTidFromDate makes from that date.
                    Long tid = SynconeUtils.getTidFromDate(arg3.isnil() ? new Date() : new Date(arg3.toint() * 1000L));
                    SynconeCampo campo = new SynconeCampo(arg2.tojstring(), SynconeCampo.TIPO_DATA_CALENDARIO, tid, null, null);
                    campo.setJsonStile("{\"CTE\": -12490271, \"dtype\": \"data\"}");
                    campo.setEtichetta(arg1.tojstring());
                    f.put(arg2.tojstring(), campo);
                    return LuaValue.NIL;
                }
            });
            set("addfieldtext", new ThreeArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg1, final LuaValue arg2, final LuaValue arg3) {
                    // A nil third argument leaves the text null rather than empty.
                    String text = arg3.isnil() ? null : arg3.tojstring();
                    SynconeCampo campo = new SynconeCampo(arg2.tojstring(), SynconeCampo.TIPO_TESTO, text, null, null);
                    campo.setJsonStile("{\"CTE\": -12490271}");
                    campo.setEtichetta(arg1.tojstring());
                    f.put(arg2.tojstring(), campo);
                    return LuaValue.NIL;
                }
            });
            set("closewithx", LuaValue.valueOf(true));
            set("show", new ZeroArgFunction() {
                // Needs a live context; without one it returns at once and does not suspend.
                // Registering, the sticky post and the activity start all happen in one UI-thread
                // step. Because the event is sticky, a subscriber that registers after the post
                // still receives the form.
                @Override
                public LuaValue call() {
                    final Context c = context.get();
                    if (c != null) {
                        script.runOnUiThread(new Runnable() {
                            public void run() {
                                EventBus.getDefault().register(DataForm.this);
                                EventBus.getDefault().postSticky(DataForm.this);
                                Intent intent = new Intent(c, ScriptDataFormActivity.class);
                                intent.putExtra("dataFormUID", uid);
                                c.startActivity(intent);
                            }
                        });
                        // Suspends until onDismiss resumes the script. show returns NIL in every
                        // case, and the script reads closewithx afterwards.
                        script.yield();
                    }
                    return LuaValue.NIL;
                }
            });
            set("settitle", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg) {
                    title = arg.tojstring();
                    return LuaValue.NIL;
                }
            });
        }

        /**
         * getUid, getTitle and getFields are the read side for whoever picks the form up from the
         * sticky event. getFields returns the live map, so edits made there are what getvalue
         * reads after show.
         */
        public String getUid() {
            return uid;
        }

        public String getTitle() {
            return title;
        }

        public ListOrderedMap<String, SynconeCampo> getFields() {
            return f;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDismiss(DismissEvent event) {
            // Every registered DataForm receives each DismissEvent; the uid check leaves the other
            // forms waiting.
            if (event.dataFormUID.equals(uid)) {
                EventBus.getDefault().unregister(this);
                set("closewithx", LuaValue.valueOf(event.closeWithX));
                script.resume();
            }
        }
    }

    /**
     * Builds an XML document in memory from script calls and writes it out as indented UTF-8 text.
     * Elements and attributes are created here and wrapped as XMLElement and XMLAttribute. DOM
     * requires every node that is appended to come from this same document.
     */
    public static class XMLDocument extends LuaTable {

        private final Document document;

        public XMLDocument(final WeakReference<FragmentActivity> activityRef, final Script script) {
            super();
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                throw new LuaError(e);
            }
            set("createattribute", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // One argument gives an attribute with that name and no value. Otherwise the
                    // name is prefix:local from arguments 1 and 2, and argument 3 is the value, so
                    // ("xmlns", "xsi", v) makes xmlns:xsi="v".
                    if (args.narg() == 1) {
                        // Plain attribute
                        return new XMLAttribute(document.createAttribute(args.arg(1).tojstring()));
                    } else {
                        // Prefixed attribute with value
                        Attr attribute = document.createAttribute(args.arg(1).tojstring() + ":" + args.arg(2).tojstring());
                        attribute.setValue(args.arg(3).tojstring());
                        return new XMLAttribute(attribute);
                    }
                }
            });
            set("createelement", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // With more than one argument, the qualified name is prefix:local from
                    // arguments 1 and 2, and argument 3 is the namespace URI.
                    if (args.narg() == 1) {
                        // Non-namespaced element
                        return new XMLElement(document.createElement(args.arg(1).tojstring()));
                    } else {
                        // Namespaced element
                        Element element = document.createElementNS(args.arg(3).tojstring(), args.arg(1).tojstring() + ":" + args.arg(2).tojstring());
                        return new XMLElement(element);
                    }
                }
            });
            set("appendchild", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // One argument must be an XMLElement and becomes the document element; DOM
                    // rejects a second one. Two arguments add a processing instruction, with
                    // argument 1 as target and argument 2 as data.
                    if (args.narg() == 1) {
                        document.appendChild(((XMLElement) args.arg(1)).getElement());
                    } else {
                        document.appendChild(document.createProcessingInstruction(args.arg(1).tojstring(), args.arg(2).tojstring()));
                    }
                    return LuaValue.NIL;
                }
            });
            set("save", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue path) {
                    // Only the file name is kept, so "a/b/out.xml" is written as out.xml in the
                    // documents folder.
                    String path_only = FilenameUtils.getName(path.tojstring());
                    ScriptLibraryFileUtils.writeFileToDocumentsFolder(activityRef, script, path_only, documentToXML());
                    return LuaValue.NIL;
                }
            });
        }

        public Document getDocument() {
            return document;
        }

        /**
         * Serialises with a two-space indent and an XML declaration. Any transformer failure
         * becomes a LuaError in the calling script.
         */
        private String documentToXML() {
            try {
                StringWriter sw = new StringWriter();
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.transform(new DOMSource(document), new StreamResult(sw));
                return sw.toString();
            }
            catch (Exception ex) {
                throw new LuaError(ex);
            }
        }

        /**
         * Makes tostring in a script return the serialised XML.
         */
        @Override
        public String tojstring() {
            return documentToXML();
        }
    }

    /**
     * Lua wrapper of a DOM Element. The functions that take another node cast it, so they need an
     * XMLElement or XMLAttribute built by the owning XMLDocument.
     */
    public static class XMLElement extends LuaTable {

        private final Element element;

        public XMLElement(final Element element) {
            super();
            this.element = element;
            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg) {
                    // setTextContent replaces all children of the element with a single text node.
                    element.setTextContent(arg.tojstring());
                    return LuaValue.NIL;
                }
            });
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Returns the text of the element and all its descendants, joined together.
                    return LuaValue.valueOf(element.getTextContent());
                }
            });
            set("getattributes", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Wraps each attribute in a new XMLAttribute; an element without attributes
                    // gives an empty list.
                    NamedNodeMap attributes = element.getAttributes();
                    LuaValue[] luaValues = new LuaValue[attributes != null ? attributes.getLength() : 0];
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getLength(); i++) {
                            Attr attribute = (Attr) attributes.item(i);
                            luaValues[i] = new XMLAttribute(attribute);
                        }
                    }
                    return LuaValue.listOf(luaValues);
                }
            });
            set("appendattribute", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // setAttributeNode replaces any existing attribute of the same name on this
                    // element.
                    element.setAttributeNode(((XMLAttribute) arg).getAttribute());
                    return LuaValue.NIL;
                }
            });
            set("removeattribute", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // The attribute must be the node currently attached to this element, or DOM
                    // throws.
                    element.removeAttributeNode(((XMLAttribute) arg).getAttribute());
                    return LuaValue.NIL;
                }
            });
            set("appendchild", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    element.appendChild(((XMLElement) arg).getElement());
                    return LuaValue.NIL;
                }
            });
        }

        public Element getElement() {
            return element;
        }
    }

    /**
     * Lua wrapper of one DOM Attr; the same Attr can be edited before or after it is attached to
     * an element.
     */
    public static class XMLAttribute extends LuaTable {

        private final Attr attribute;

        public XMLAttribute(final Attr attribute) {
            super();
            this.attribute = attribute;
            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg) {
                    attribute.setValue(arg.tojstring());
                    return LuaValue.NIL;
                }
            });
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(attribute.getValue());
                }
            });
        }

        public Attr getAttribute() {
            return attribute;
        }
    }

    public static class FileInfo extends LuaTable {
        public FileInfo(final String path) {
            super();
            set("name", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // FilenameUtils.getName keeps only the last path segment.
                    return LuaValue.valueOf(FilenameUtils.getName(path));
                }
            });
            set("dimension", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(0);
                }
            });
            set("convertfiletobase64", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf("");
                }
            });
            set("convertfiletobase64zip", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf("");
                }
            });
        }
    }

    public static class DataSync extends LuaTable {
        /**
         * Exposes the (table name, gguid) pairs as datalist, a 1-based Lua array of {tablename,
         * gguid} tables in list order. An empty list gives an empty array.
         */
        public DataSync(final List<Pair<String, String>> datalist) {
            super();
            LuaValue[] rows = new LuaValue[datalist.size()];
            for (int i = 0; i < datalist.size(); i++) {
                rows[i] = new LuaTable();
                rows[i].set("tablename", datalist.get(i).first);
                rows[i].set("gguid", datalist.get(i).second);
            }
            set("datalist", LuaValue.listOf(rows));
        }
    }

    /**
     * Synchronous HTTP helpers. Each call blocks the script until the reply arrives, and an
     * IOException gives NIL.
     */
    public static class HttpRequest extends LuaTable {
        public HttpRequest(final WeakReference<FragmentActivity> activityRef, final Script script) {
            super();
            set("sendget", new TwoArgFunction() {
                // When isJson is truthy, the reply is parsed first as an object, then as an array,
                // and failing both is passed as a plain string to getLuaValueFromJson. Otherwise
                // the raw text is returned.
                @Override
                public LuaValue call(final LuaValue url, final LuaValue isJson) {
                    try {
                        String result = Request.requestStringSync(url.tojstring(), null, "GET", null);
                        if (isJson.toboolean()) {
                            try {
                                return ScriptLibraryUtils.getLuaValueFromJson(new JSONObject(result));
                            } catch (JSONException e0) {
                                try {
                                    return ScriptLibraryUtils.getLuaValueFromJson(new JSONArray(result));
                                } catch (JSONException e1) {
                                    return ScriptLibraryUtils.getLuaValueFromJson(result);
                                }
                            }
                        }
                        else {
                            return LuaValue.valueOf(result);
                        }
                    } catch (IOException e) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("sendpost", new ThreeArgFunction() {
                @Override
                public LuaValue call(final LuaValue url, final LuaValue data, final LuaValue isJson) {
                    try {
                        // data is turned into a JSON body by getJsonFromLuaValue before posting;
                        // the reply is handled as in sendget.
                        Object jsonBody = ScriptLibraryUtils.getJsonFromLuaValue(data);
                        String result = Request.requestStringSync(url.tojstring(), null, "POST", jsonBody);
                        if (isJson.toboolean()) {
                            try {
                                return ScriptLibraryUtils.getLuaValueFromJson(new JSONObject(result));
                            } catch (JSONException e0) {
                                try {
                                    return ScriptLibraryUtils.getLuaValueFromJson(new JSONArray(result));
                                } catch (JSONException e1) {
                                    return ScriptLibraryUtils.getLuaValueFromJson(result);
                                }
                            }
                        }
                        else {
                            return LuaValue.valueOf(result);
                        }
                    } catch (IOException e) {
                    }
                    return LuaValue.NIL;
                }
            });
        }
    }

    /**
     * Report grid built by a script. Columns become SynconeCampo definitions, and each row is a
     * map of fresh fields made from those definitions. The lists are public so the code that owns
     * the table can read the result: fields keeps column order, while fieldsVisible and
     * fieldsWithSums hold column names.
     */
    public static class ReportTable extends LuaTable {
        /**
         * Replaceable through setScript. The closures read it at call time, so DataRows created
         * after a replacement use the new script.
         */
        private Script script;

        public final List<SynconeCampo> fields = new ArrayList<>();
        public final List<String> fieldsVisible = new ArrayList<>();
        public final Map<String, SynconeCampo> fieldsByName = new HashMap<>();
        public final Set<String> fieldsWithSums = new HashSet<>();
        public final List<Map<String, SynconeCampo>> rows = new ArrayList<>();

        public ReportTable(final Syncone syncone, final Script script) {
            super();

            setScript(script);

            set("addtextcolumn", new VarArgFunction() {
                // Column functions take name, label, width, visible flag and, for number and
                // currency columns, decimals and a sums flag.
                @Override
                public Varargs invoke(Varargs args) {
                    addField(0, args);
                    return LuaValue.NIL;
                }
            });
            set("addnumbercolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Argument 5 is stored as ND in the field parameters, and argument 6 marks the
                    // column for sums.
                    SynconeCampo field = addField(10, args, args.arg(6));
                    try {
                        field.setJsonParametri(field.getJsonParametriOrEmpty().put("ND", args.arg(5).toint()));
                    } catch (JSONException ignore) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("addcurrencycolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Same as addnumbercolumn but with type 5.
                    SynconeCampo field = addField(5, args, args.arg(6));
                    try {
                        field.setJsonParametri(field.getJsonParametriOrEmpty().put("ND", args.arg(5).toint()));
                    } catch (JSONException ignore) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("addcheckcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    addField(4, args);
                    return LuaValue.NIL;
                }
            });
            set("adddatecolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Date, hour and date-hour columns share type 18 and differ only in the dtype
                    // style value.
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "data"));
                    } catch (JSONException ignore) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("addhourcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "ora"));
                    } catch (JSONException ignore) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("adddatehourcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "dataora"));
                    } catch (JSONException ignore) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Creates a fresh SynconeCampo for each current column, so columns added later
                    // are missing from rows that already exist. The row is returned as a DataRow
                    // on table "_".
                    final Map<String, SynconeCampo> row = new HashMap<>();
                    for (SynconeCampo field : fields) {
                        row.put(field.getNomeCampo(), new SynconeCampo(field, null, null, null));
                    }
                    rows.add(row);
                    return new DataRow(syncone, "_", row, ReportTable.this.script);
                }
            });
            set("getrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    final int numRows = rows.size();
                    LuaValue[] values = new LuaValue[numRows];
                    for (int i = 0; i < numRows; i++) {
                        // Each call makes new DataRow wrappers over the same row maps.
                        values[i] = new DataRow(syncone, "_", rows.get(i), ReportTable.this.script);
                    }
                    return LuaValue.listOf(values);
                }
            });
            set("countrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(rows.size());
                }
            });
            set("clearrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    rows.clear();
                    return LuaValue.NIL;
                }
            });
            set("clearcolumns", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Clears column definitions only; rows built earlier keep their fields.
                    fields.clear();
                    fieldsVisible.clear();
                    fieldsByName.clear();
                    fieldsWithSums.clear();
                    return LuaValue.NIL;
                }
            });
        }

        public void setScript(Script script) {
            this.script = script;
        }

        private SynconeCampo addField(final int type, final Varargs args) {
            return addField(type, args, LuaValue.NIL);
        }

        /**
         * Index and column index are 1-based positions in fields, so the third column added gets
         * 3. A visible column gets display permission Integer.MAX_VALUE and a hidden one gets 0.
         */
        private SynconeCampo addField(final int type, final Varargs args, final LuaValue sums) {
            final SynconeCampo field = new SynconeCampo(args.arg(1).tojstring(), type, null, null, null);
            field.setEtichetta(args.arg(2).tojstring());
            field.setEtichettaColonna(field.getEtichetta());
            // optint gives a width of 150 when argument 3 is nil.
            field.setLarghezzaColonna(args.arg(3).optint(150));
            field.setVisualizzaColonna(isTruthy(args.arg(4)));
            field.setPermessiVisualizzazione(field.getVisualizzaColonna() ? Integer.MAX_VALUE : 0);
            field.setIndice(fields.size() + 1);
            field.setIndiceColonna(field.getIndice());
            fields.add(field);
            if (field.getVisualizzaColonna())
                fieldsVisible.add(field.getNomeCampo());
            fieldsByName.put(field.getNomeCampo(), field);
            if (isTruthy(sums))
                fieldsWithSums.add(field.getNomeCampo());
            return field;
        }

        /**
         * Booleans keep their value; anything else counts when toint is nonzero. So 1 is true, and
         * 0 and nil are false, whereas in Lua itself 0 is true.
         */
        private static boolean isTruthy(final LuaValue value) {
            return value.isboolean() ? value.toboolean() : value.toint() != 0;
        }
    }

    /**
     * Builds the parameter fields of a report in the host's Implementation collections and reads
     * or writes their values. A subtable parameter has a hidden companion field named gguid_<name>
     * that holds the chosen record, and getvalue turns that into a DataRow.
     */
    public static class ReportFilter extends LuaTable {

        private Script script;
        private final Implementation impl;

        /**
         * Three views of the same parameters owned by the host: all fields in order, the editable
         * ones, and a map by name; addField keeps them in step.
         */
        public interface Implementation extends SynconeCampo.Owner {
            List<SynconeCampo> getFields();

            List<SynconeCampo> getFieldsEditable();

            Map<String, SynconeCampo> getFieldsByName();
        }

        public ReportFilter(final Implementation impl, final Syncone syncone, final Script script) {
            super();
            this.impl = impl;

            setScript(script);

            set("getvalue", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue fieldName) {
                    // For a subtable parameter, the target table comes from its ntab parameter and
                    // the record from the value of the gguid_ companion. The result is NIL when
                    // the companion or the record is missing. All other names go through
                    // getFieldValue.
                    final SynconeCampo campo = impl.getFieldsByName().get(fieldName.tojstring());
                    if (campo != null && campo.getTipoCampo() == SynconeCampo.TIPO_SOTTOTABELLA) {
                        // Parameter is subtable
                        final String nomeTabella = campo.getJsonParametriOrEmpty().optString("ntab");
                        final SynconeCampo fieldGguid = impl.getFieldsByName().get("gguid_" + campo.getNomeCampo());
                        if (fieldGguid != null) {
                            List<ContentValues> fieldsModel = syncone.modelForTable("so_fields", null, null, "tablename LIKE ? ", new String[]{nomeTabella});
                            String gguid = Objects.requireNonNull(fieldGguid).getObj().toString();
                            ContentValues record = syncone.modelForTable(nomeTabella, gguid);
                            if (record != null) {
                                Map<String, SynconeCampo> row = SynconeUtils.buildRecord(gguid, fieldsModel, record, impl);
                                return new DataRow(syncone, nomeTabella, row, ReportFilter.this.script);
                            }
                        }
                        return LuaValue.NIL;
                    } else
                        return ScriptLibraryUtils.getFieldValue(campo);
                }
            });
            set("setvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue fieldName, final LuaValue newValue) {
                    return ScriptLibraryUtils.setFieldValue(impl.getFieldsByName().get(fieldName.tojstring()), newValue, ReportFilter.this.script);
                }
            });
            set("addtextrow", new TwoArgFunction() {
                // Row functions take name and label and add a parameter field of the given type
                // through addField.
                @Override
                public LuaValue call(final LuaValue name, final LuaValue label) {
                    addField(0, name, label);
                    return LuaValue.NIL;
                }
            });
            set("addnumberrow", new ThreeArgFunction() {
                @Override
                public LuaValue call(final LuaValue name, final LuaValue label, final LuaValue decimals) {
                    // decimals is stored as ND in the field parameters.
                    final SynconeCampo field = addField(10, name, label);
                    try {
                        field.setJsonParametri(field.getJsonParametriOrEmpty().put("ND", decimals.toint()));
                    } catch (JSONException ignore) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("addintegerrow", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue name, final LuaValue label) {
                    addField(9, name, label);
                    return LuaValue.NIL;
                }
            });
            set("addcategoryrow", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue label) {
                    // A category row has only a label; the null name becomes an empty string in
                    // addField.
                    addField(11, null, label);
                    return LuaValue.NIL;
                }
            });
            set("addcheckrow", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue name, final LuaValue label) {
                    addField(4, name, label);
                    return LuaValue.NIL;
                }
            });
            set("adddaterow", new TwoArgFunction() {
                @Override
                public LuaValue call(final LuaValue name, final LuaValue label) {
                    SynconeCampo field = addField(18, name, label);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "data"));
                    } catch (JSONException ignore) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("addlistrow", new ThreeArgFunction() {
                @Override
                public LuaValue call(final LuaValue name, final LuaValue label, final LuaValue choices) {
                    // choices is read as a 1-based Lua array up to its length. nil entries are
                    // skipped, and the rest are stored as strings under choices.
                    SynconeCampo field = addField(1092, name, label);
                    try {
                        JSONArray rows = new JSONArray();
                        for (int i = 0; i < choices.length(); ++i) {
                            LuaValue row = choices.get(i + 1);
                            if (!row.isnil())
                                rows.put(row.tojstring());
                        }
                        field.setJsonParametri(field.getJsonParametriOrEmpty().put("choices", rows));
                    } catch (JSONException ignore) {
                    }
                    return LuaValue.NIL;
                }
            });
            set("addsubtablerow", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Arguments are name, label, target table and condition. After the subtable
                    // parameters are set, the hidden gguid_ text field is added only to the
                    // by-name map, so it is neither listed nor editable. The target table's list
                    // title is then paired with the new field.
                    final String tabname = args.tojstring(3);
                    final String cond = args.tojstring(4);
                    final SynconeCampo field = addField(20, args.arg(1), args.arg(2));
                    try {
                        field.setJsonParametri(
                                field.getJsonParametriOrEmpty()
                                        .put("ABBI", new JSONArray())
                                        .put("ntab", tabname)
                                        .put("cond", cond)
                                        .put("TXT", 0)
                                        .put("NODUP", 0)
                                        .put("subtab", new JSONArray("[{ \"ABBI\": [], \"ntab\": \"\", \"cond\": \"\", \"NODUP\": 0 }]"))
                        );
                    } catch (JSONException ignore) {
                    }
                    String gguidFieldName = "gguid_" + field.getNomeCampo();
                    // The companion starts empty; getvalue returns NIL until a gguid is stored in
                    // it.
                    impl.getFieldsByName().put(gguidFieldName, new SynconeCampo(gguidFieldName, SynconeCampo.TIPO_TESTO, "", impl, null));
                    final ContentValues modelSoTables = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"gguid", "param"}, null, "tablename LIKE ?", new String[]{tabname}));
                    if (modelSoTables != null) {
                        try {
                            // If the table's param has no list_layout object, or cannot be parsed,
                            // the JSONException is swallowed and ABBI stays empty.
                            JSONObject paramTabella = new JSONObject(modelSoTables.getAsString("param"));
                            JSONArray abbinamenti = field.getJsonParametriOrEmpty().getJSONArray("ABBI");
                            abbinamenti.put(new JSONObject()
                                    .put("FROM", paramTabella.getJSONObject("list_layout").optString("title"))
                                    .put("TO", "[" + field.getNomeCampo() + "]")
                            );
                        } catch (JSONException ignore) {
                        }
                    }
                    return LuaValue.NIL;
                }
            });
            set("clear", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Empties all three host collections, companion gguid_ fields included.
                    impl.getFields().clear();
                    impl.getFieldsEditable().clear();
                    impl.getFieldsByName().clear();
                    return LuaValue.NIL;
                }
            });
        }

        public void setScript(Script script) {
            this.script = script;
        }

        /**
         * A null name or label becomes "". Header-type fields are built as headers and kept out of
         * the editable list; the rest go into it. Every field is added to the ordered list and to
         * the map, where a repeated name replaces the earlier entry.
         */
        private SynconeCampo addField(final int tipo, final LuaValue name, final LuaValue label) {
            final String finalName = name != null ? name.tojstring() : "";
            final String finalLabel = label != null ? label.tojstring() : "";
            SynconeCampo field;
            if (tipo == SynconeCampo.TIPO_TESTADESCRITTIVA)
                field = ReportUtils.buildParameterFieldHeader(finalLabel, impl);
            else {
                field = ReportUtils.buildParameterField(finalName, finalLabel, tipo, 1, null, impl);
                impl.getFieldsEditable().add(field);
            }
            impl.getFields().add(field);
            impl.getFieldsByName().put(field.getNomeCampo(), field);
            return field;
        }
    }

    /**
     * Script access to a table shown on screen. Row changes go through the host on the UI thread:
     * each call posts work with runOnUiThread and suspends until that work calls resume, so the
     * script continues only after the screen has changed.
     */
    public static class TableView extends LuaTable {

        /**
         * Host side of a visible table: its live rows, its syncone and table name, and row
         * operations that must run on the UI thread.
         */
        public static interface Implementation {
            List<Map<String, SynconeCampo>> getRows();

            Syncone getSyncone();

            String getTableName();

            Context getContext();

            Activity getActivity();

            int rowAdd();

            void rowRemove(final int idx);

            void refresh();

            DataView.Implementation getDataViewImplementation();
        }

        public TableView(final Implementation impl, final Script script) {
            super();
            set("update", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(new Runnable() {
                        public void run() {
                            impl.refresh();
                            script.resume();
                        }
                    });
                    script.yield();
                    return LuaValue.NIL;
                }
            });
            set("countrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaInteger.valueOf(impl.getRows().size());
                }
            });
            set("getrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    List<Map<String, SynconeCampo>> rows = impl.getRows();
                    final int numRows = rows.size();
                    LuaValue[] rowsJava = new LuaValue[numRows];
                    for (int i = 0; i < numRows; i++) {
                        rowsJava[i] = new DataRow(impl.getSyncone(), impl.getTableName(), rows.get(i), script);
                    }
                    return LuaValue.listOf(rowsJava);
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(new Runnable() {
                        public void run() {
                            // rowAdd runs on the UI thread and returns the new row's index. The
                            // index is passed back through resume and read below with toint(1).
                            int idx = impl.rowAdd();
                            script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(idx)}));
                        }
                    });
                    int idx = script.yield().toint(1);
                    // The new row is looked up in the host's list by that index, so the list must
                    // not change between rowAdd and this line.
                    return new DataRow(impl.getSyncone(), impl.getTableName(), impl.getRows().get(idx), script);
                }
            });
            set("deletedatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue row) {
                    if (row instanceof DataRow) {
                        // indexOf compares row maps by equality. A row not found returns false
                        // without touching the UI.
                        final int idx = impl.getRows().indexOf(((DataRow) row).row);
                        if (idx != -1) {
                            script.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Removal and refresh run together on the UI thread before the
                                    // script resumes.
                                    impl.rowRemove(idx);
                                    impl.refresh();
                                    script.resume();
                                }
                            });
                            script.yield();
                            return LuaValue.valueOf(true);
                        }
                    }
                    return LuaValue.valueOf(false);
                }
            });
            set("tablename", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(impl.getTableName());
                }
            });
            set("dataview", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // NIL when no record view is behind this table.
                    DataView.Implementation dataViewImplementation = impl.getDataViewImplementation();
                    if (dataViewImplementation != null)
                        return new DataView(new WeakReference<>(impl.getActivity()), dataViewImplementation, script);
                    else
                        return LuaValue.NIL;
                }
            });

            set("showwarning", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(impl.getContext()), script, message);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(impl.getContext()), script, message);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(impl.getContext()), script, message);
                }
            });
        }
    }

    /**
     * Script access to the record being edited on screen: field values, its additional tables,
     * saving and printing. save suspends the script until the host reports the record saved.
     */
    public static class DataView extends LuaTable {

        /**
         * Also an Operazionale.DataSource, so createdocument can pass this implementation straight
         * to PrintDocument to resolve template expressions.
         */
        public interface Implementation extends Operazionale.DataSource {
            Syncone getSyncone();

            String getRecordTitle();

            String getTableName();

            boolean hasChanges();

            void save(final FragmentSaveableWithChanges.SaveCallback callback);

            SynconeCampo getFieldByName(final String fieldName);

            List<String> getAdditionalTablesNames();

            TableView.Implementation getAdditionalTable(final String tableName);

            ProgressOverlayUtil getProgressOverlay();

            FragmentManager getOwnFragmentManager();

            void saveChangesInPrintManager(final PrintManager printManager) throws Exception;

            boolean isNew();

            String getGguid();

            List<String> getPrintEmailsTo();
        }

        public DataView(final WeakReference<Activity> activityRef, final Implementation impl, final Script script) {
            super();
            // The context is taken once from the activity reference; message calls made after the
            // activity is gone get an empty reference.
            final WeakReference<Context> context = new WeakReference<>(activityRef.get());
            set("gguid", LuaValue.valueOf(impl.getGguid()));
            set("getvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName) {
                    return ScriptLibraryUtils.getFieldValue(impl.getFieldByName(fieldName.tojstring()));
                }
            });
            set("setvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue newValue) {
                    return ScriptLibraryUtils.setFieldValue(impl.getFieldByName(fieldName.tojstring()), newValue, script);
                }
            });
            set("listatable", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Names of the additional tables as a 1-based array; each name can be passed
                    // to getatable.
                    List<String> additionalTablesNames = impl.getAdditionalTablesNames();
                    final int num = additionalTablesNames.size();
                    LuaValue[] values = new LuaValue[num];
                    for (int i = 0; i < num; i++)
                        values[i] = LuaString.valueOf(additionalTablesNames.get(i));
                    return LuaValue.listOf(values);
                }
            });
            set("getatable", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue tableName) {
                    // NIL for a name the host does not know.
                    TableView.Implementation table = impl.getAdditionalTable(tableName.tojstring());
                    if (table != null)
                        return new TableView(table, script);
                    else
                        return LuaValue.NIL;
                }
            });
            set("save", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(new Runnable() {
                        public void run() {
                            // Saving runs on the UI thread, and the script continues when onSaved
                            // calls resume.
                            impl.save(new FragmentSaveableWithChanges.SaveCallback() {
                                @Override
                                public void onSaved() {
                                    script.resume();
                                }
                            });
                        }
                    });
                    script.yield();
                    return LuaValue.NIL;
                }
            });
            set("showwarning", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(context, script, message);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(context, script, message);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue message) {
                    return ScriptLibraryUtils.showMessage(context, script, message);
                }
            });
            set("update", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.NIL;
                }
            });
            set("tablename", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(impl.getTableName());
                }
            });
            set("modatt", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(impl.hasChanges());
                }
            });
            set("isnew", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(impl.isNew());
                }
            });
            set("createdocument", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue template) {
                    // The record title becomes the document title. For a new or changed record, a
                    // temporary database is set up in the print manager and the changes are
                    // written into it; a failure there is ignored and the document is still built.
                    // The host's e-mail recipients are added before compiling.
                    PrintDocument printDocument = new PrintDocument(activityRef, impl.getSyncone(), template.tojstring(),
                            impl, impl.getProgressOverlay(), impl.getOwnFragmentManager(), script);
                    PrintManager printManager = printDocument.getPrintManager();
                    printManager.setDocumentTitle(impl.getRecordTitle());
                    if (impl.isNew() || impl.hasChanges()) {
                        printManager.initTemporaryDatabase();
                        try {
                            impl.saveChangesInPrintManager(printManager);
                        } catch (Exception ignore) {
                        }
                    }
                    // Add additional e-mails to recipients list
                    printDocument.addEmailsTo(impl.getPrintEmailsTo());
                    // Compile
                    printDocument.compileHtml();
                    return printDocument;
                }
            });
        }
    }

    /**
     * A print built from a so_prints template. The constructor creates the PrintManager and raises
     * a LuaError if the template is missing or its printmobile JSON cannot be used. compileHtml
     * appends compiled pages to html, and adddocument merges in another document's pages so that
     * show prints them together.
     */
    public static class PrintDocument extends LuaTable {
        private final PrintManager printManager;
        /**
         * Compiled HTML pages in order; setMultiHtml is given this list after every change.
         */
        private final List<String> html = new ArrayList<>();
        /**
         * Extra recipients handed to the print UI when the document is shown.
         */
        private final List<String> emailsTo = new ArrayList<>();

        public PrintDocument(final WeakReference<Activity> activityRef, final Syncone syncone, final String templateName,
                             final Operazionale.DataSource dataSource, final ProgressOverlayUtil progressOverlay,
                             final FragmentManager fragmentManager, final Script script) {
            // The template row is looked up in so_prints by templateName.
            ContentValues model = syncone.modelForTable("so_prints", templateName);
            if (model != null) {
                try {
                    SynconeFileManager fileManager = syncone.getDatabase().fileManager(activityRef.get());
                    printManager = PrintManager.createWithTemplate(activityRef.get(), syncone, fileManager, new JSONObject(model.getAsString("printmobile")), dataSource);
                } catch (Exception ex) {
                    throw new LuaError(ex);
                }
            } else
                throw new LuaError("Print template not found in database.");
            set("landscape", LuaValue.valueOf(printManager.getTemplateFormat().landscape));
            set("pagewidth", LuaValue.valueOf(printManager.getTemplateFormat().boxW));
            set("pageheight", LuaValue.valueOf(printManager.getTemplateFormat().boxH));
            set("adddocument", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue document) {
                    // Appends the other document's pages after this one's and takes over its
                    // required files. The argument must be a PrintDocument, or the cast fails.
                    // Merging the same document twice adds its pages twice.
                    html.addAll(((PrintDocument) document).html);
                    printManager.setMultiHtml(html);
                    printManager.addRequireFilesFromPrintManager(((PrintDocument) document).printManager);
                    return LuaValue.NIL;
                }
            });
            set("show", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Returns immediately without suspending, while printing goes on from the UI
                    // thread. Nothing happens when the activity is gone.
                    final Activity activity = activityRef.get();
                    if (activity != null)
                        script.runOnUiThread(new Runnable() {
                            public void run() {
                                PrintManagerUI.launchPrint(activity, printManager, progressOverlay, fragmentManager, emailsTo);
                            }
                        });
                    return LuaValue.NIL;
                }
            });
        }

        /**
         * DataView.createdocument uses this to set the title and the temporary database before
         * compiling; EMail uses it to print to a file.
         */
        public PrintManager getPrintManager() {
            return printManager;
        }

        public void addEmailsTo(final List<String> emails) {
            // Appends; an address added twice appears twice.
            this.emailsTo.addAll(emails);
        }

        /**
         * Each call appends one more compiled page, so compiling the same document twice prints
         * the page twice. Compile errors become LuaErrors.
         */
        public void compileHtml() {
            try {
                html.add(printManager.compileHTML());
                printManager.setMultiHtml(html);
            } catch (Exception ex) {
                throw new LuaError(ex);
            }
        }
    }

    /**
     * An e-mail a script fills through table entries and then sends over SMTP with MaildroidX.
     * Settings are read from the Lua entries only when send runs, so scripts set them as plain
     * fields. Attachments come from PrintDocuments printed to PDF files.
     */
    public static class EMail extends LuaTable {
        private final List<String> listCC = new ArrayList<>();
        private final List<String> listNCC = new ArrayList<>();
        /**
         * PDF attachments from adddocument, in the order they were added.
         */
        private final List<Attachment> listDocument = new ArrayList<>();

        /**
         * Host reference for the activity and the progress overlay; once it is gone, printing and
         * the overlay are skipped without error.
         */
        private final WeakReference<Program.Implementation> impl;

        /**
         * A file with a display name and MIME type; only the file path is passed to the mail
         * builder.
         */
        private static class Attachment {
            public File file;
            public String filename;
            public String mime;

            public Attachment(final File file, final String filename, final String mime) {
                this.file = file;
                this.filename = filename;
                this.mime = mime;
            }
        }

        public EMail(final WeakReference<Program.Implementation> impl, final Script script) {
            super();

            this.impl = impl;

            set("username", LuaValue.valueOf(""));
            set("password", LuaValue.valueOf(""));
            set("smtpserver", LuaValue.valueOf(""));
            set("portserver", LuaValue.valueOf(0));
            set("enablessl", LuaValue.valueOf(false));
            set("subject", LuaValue.valueOf(""));
            set("body", LuaValue.valueOf(""));
            set("sendfrom", LuaValue.valueOf(""));
            set("sendto", LuaValue.valueOf(""));
            set("messageerror", LuaValue.valueOf(""));

            set("adddocument", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue document, final LuaValue namefile) {
                    // Prints the document to a PDF file named from namefile on the UI thread, and
                    // suspends until onPrinted adds the file as an attachment and resumes. A
                    // non-PrintDocument argument, or a host that is gone, skips printing and
                    // returns at once.
                    if (document instanceof PrintDocument) {
                        final Program.Implementation implementation = EMail.this.impl.get();
                        if (implementation != null) {
                            script.runOnUiThread(new Runnable() {
                                public void run() {
                                    PrintManagerUI.launchPrintToFile(implementation.getActivity(), ((PrintDocument) document).getPrintManager(), namefile.tojstring(), implementation.getProgressOverlay(), new PrintManagerUI.Callback() {
                                        @Override
                                        public void onPrinted(File file) {
                                            listDocument.add(new Attachment(file, file.getName(), "application/pdf"));
                                            script.resume();
                                        }
                                    });
                                }
                            });
                            script.yield();
                        }
                    }
                    return LuaValue.NIL;
                }
            });
            set("cleardocument", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    listDocument.clear();
                    return LuaValue.NIL;
                }
            });
            set("addfile", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue path) {
                    return LuaValue.NIL;
                }
            });
            set("clearfile", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.NIL;
                }
            });
            set("addcc", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue address) {
                    // Addresses are stored as given, and the cc and bcc lists keep duplicates.
                    listCC.add(address.tojstring());
                    return LuaValue.NIL;
                }
            });
            set("addbcc", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue address) {
                    listNCC.add(address.tojstring());
                    return LuaValue.NIL;
                }
            });
            set("clearcc", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    listCC.clear();
                    return LuaValue.NIL;
                }
            });
            set("clearbcc", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    listNCC.clear();
                    return LuaValue.NIL;
                }
            });
            set("send", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // send(script) runs on the UI thread. Success resumes with true, and a
                    // reported failure or an exception resumes with false; this call returns that
                    // value, and any error text is left in messageerror.
                    script.runOnUiThread(new Runnable() {
                        public void run() {
                            send(script);
                        }
                    });
                    return script.yield().arg(1);
                }
            });
        }

        /**
         * Resets messageerror, shows the progress overlay and builds the message from the Lua
         * entries. enablessl switches STARTTLS, and portserver is passed as a string, so 587
         * becomes "587".
         */
        private void send(final Script script) {
            set("messageerror", LuaValue.valueOf(""));
            try {
                showProgress();
                MaildroidX.Builder builder = new MaildroidX.Builder()
                        .type(MaildroidXType.PLAIN)
                        .from(get("sendfrom").tojstring())
                        .to(get("sendto").tojstring())
                        .cc(listCC)
                        .bcc(listNCC)
                        .subject(get("subject").tojstring())
                        .body(get("body").tojstring())
                        .smtp(get("smtpserver").tojstring())
                        .smtpUsername(get("username").tojstring())
                        .smtpPassword(get("password").tojstring())
                        .port(String.valueOf(get("portserver").toint()))
                        .isStartTLSEnabled(get("enablessl").toboolean());
                List<String> attachments = getAttachmentsPaths();
                // One attachment uses attachment(), several use attachments(), and none adds
                // nothing.
                if (attachments.size() == 1)
                    builder.attachment(attachments.get(0));
                else if (attachments.size() > 1)
                    builder.attachments(attachments);
                builder.onCompleteCallback(new MaildroidX.onCompleteCallback() {
                    @Override
                    public long getTimeout() {
                        return 500L;
                    }

                    @Override
                    public void onSuccess() {
                        hideProgress();
                        script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(true)}));
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        set("messageerror", LuaValue.valueOf(StringUtils.defaultIfBlank(errorMessage, "Unknown error")));
                        hideProgress();
                        script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(false)}));
                    }
                }).send();
            } catch (Exception e) {
                set("messageerror", LuaValue.valueOf(e.getClass().getSimpleName() + ": " + e.getMessage()));
                // An exception while building or starting the send is reported like a failed send,
                // with the exception's class name and message stored in messageerror, such as
                // "IllegalArgumentException: ...".
                hideProgress();
                script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(false)}));
            }
        }

        /**
         * Absolute paths of the PDF files, in attachment order.
         */
        private List<String> getAttachmentsPaths() {
            List<String> list = new ArrayList<>();
            for (Attachment attachment : listDocument)
                list.add(attachment.file.getAbsolutePath());
            return list;
        }

        /**
         * Both overlay helpers do nothing once the host is gone.
         */
        private void showProgress() {
            Program.Implementation implementation = impl.get();
            if (implementation != null)
                implementation.getProgressOverlay().show();
        }

        private void hideProgress() {
            Program.Implementation implementation = impl.get();
            if (implementation != null)
                implementation.getProgressOverlay().hide();
        }
    }
}
