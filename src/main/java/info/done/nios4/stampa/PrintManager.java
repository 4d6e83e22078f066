/*
 * Turns a JSON report template into printable HTML and then into a preview, a PDF or a system
 * print job. createWithTemplate parses the template's page format and its sql_list into Query
 * objects. compileHTML fills five HTML blocks from those queries' rows, replacing field anchors
 * with formatted values and field images with local file paths; the detail block is repeated once
 * per row. While it compiles, it collects the image files it needs and caches both query results
 * and field metadata, so these caches are shared across every block and row. preview downloads the
 * collected files one by one before loading the page into a WebView, and print chains that preview
 * into a PDF export.
 */
package info.done.nios4.stampa;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PDFUtils;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.Database;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PrintManager {

    /**
     * MIME type and charset used both for the page template's placeholders and for
     * WebView.loadDataWithBaseURL.
     */
    public static final String PRINT_MIME_TYPE = "text/html; charset=utf-8";
    public static final String PRINT_CHARSET = "utf-8";

    public static final String PDF_MIME_TYPE = "application/pdf";

    /**
     * Folder in the app assets that holds index.html; ASSETS_URL is the base URL for the loaded
     * page, so relative references in the page resolve inside this folder.
     */
    public static final String ASSETS_PATH = "print/";
    public static final String ASSETS_URL = "file:///android_asset/" + ASSETS_PATH;

    /**
     * Keys read from the JSON stored in a field anchor's href or an image's field attribute. Like
     * every static final String or primitive field here, including private ones, they are also
     * copied by name into the page's {{CONFIG}} JSON, so renaming one changes what the page
     * receives.
     */
    private static final String HREF_SQL_ID = "ID";
    private static final String HREF_NOME_TABELLA = "NT";
    private static final String HREF_NOME_CAMPO = "NC";
    private static final String HREF_TIPO_CAMPO = "TC";
    private static final String HREF_SQL_INDEX = "IR";
    private static final String HREF_PARAMETRI_CAMPO = "MS";
    private static final String HREF_HIDE_ZERO = "QV";

    /**
     * Pseudo field names in NC. <D> is replaced with the print date at compile time. Any other
     * name wrapped in angle brackets, such as the page markers, becomes an empty span carrying the
     * name in data-nc.
     */
    private static final String HREF_NC_PRINT_DATE = "<D>";
    private static final String HREF_NC_TOTAL_PAGES = "<P>";
    private static final String HREF_NC_CURRENT_PAGE = "<p>";

    /**
     * Div ids given to the five template blocks, whose positions in the "blocks" array are 0
     * report header, 1 page header, 2 detail line, 3 page footer and 4 report footer.
     */
    private static final String BLOCK_REPORT_HEADER_ID = "reportHeader";
    private static final String BLOCK_PAGE_HEADER_ID = "pageHeader";
    private static final String BLOCK_DETAIL_LINE_ID = "detailLine";
    private static final String BLOCK_PAGE_FOOTER_ID = "pageFooter";
    private static final String BLOCK_REPORT_FOOTER_ID = "reportFooter";

    /**
     * Name under which preview exposes the object whose ready(int) method the loaded page calls
     * when its content is laid out.
     */
    private static final String JS_INTERFACE_NAME = "JS_INTERFACE";

    /**
     * Matches a self-closing img tag (ending in "/>") that has a field="..." attribute. Group 1 is
     * the whole attribute, which compileHTMLImages replaces, and group 2 is its HTML-escaped JSON
     * value.
     */
    private static final Pattern IMG_FIELD_PATTERN = Pattern.compile("<[ ]*?img\\b.*?\\b(field[ ]*?=[ ]*?\"([^\"]*?)\").*?/[ ]*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Matches an anchor whose href is in double quotes. Group 1 is the href value, expected to be
     * HTML-escaped JSON, and group 2 is the link text, which is discarded when the anchor is
     * replaced.
     */
    private static final Pattern A_HREF_PATTERN = Pattern.compile("<[ ]*?a\\b.*?\\bhref[ ]*?=[ ]*?\"(.*?)\"[ ]*?>(.*?)<[ ]*?/[ ]*?a[ ]*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Candidate sizes checked in this order by getPrintAttributes(String, int, int, boolean); the
     * first one within 50 mils on both sides is used, so earlier entries take precedence over
     * later ones.
     */
    public static final PrintAttributes.MediaSize[] STANDARD_MEDIA_SIZES = {
            PrintAttributes.MediaSize.ISO_A0,
            PrintAttributes.MediaSize.ISO_A1,
            PrintAttributes.MediaSize.ISO_A2,
            PrintAttributes.MediaSize.ISO_A3,
            PrintAttributes.MediaSize.ISO_A4,
            PrintAttributes.MediaSize.ISO_A5,
            PrintAttributes.MediaSize.ISO_A6,
            PrintAttributes.MediaSize.ISO_A7,
            PrintAttributes.MediaSize.ISO_A8,
            PrintAttributes.MediaSize.ISO_A9,
            PrintAttributes.MediaSize.ISO_A10,
            PrintAttributes.MediaSize.ISO_B0,
            PrintAttributes.MediaSize.ISO_B1,
            PrintAttributes.MediaSize.ISO_B2,
            PrintAttributes.MediaSize.ISO_B3,
            PrintAttributes.MediaSize.ISO_B4,
            PrintAttributes.MediaSize.ISO_B5,
            PrintAttributes.MediaSize.ISO_B6,
            PrintAttributes.MediaSize.ISO_B7,
            PrintAttributes.MediaSize.ISO_B8,
            PrintAttributes.MediaSize.ISO_B9,
            PrintAttributes.MediaSize.ISO_B10,
            PrintAttributes.MediaSize.ISO_C0,
            PrintAttributes.MediaSize.ISO_C1,
            PrintAttributes.MediaSize.ISO_C2,
            PrintAttributes.MediaSize.ISO_C3,
            PrintAttributes.MediaSize.ISO_C4,
            PrintAttributes.MediaSize.ISO_C5,
            PrintAttributes.MediaSize.ISO_C6,
            PrintAttributes.MediaSize.ISO_C7,
            PrintAttributes.MediaSize.ISO_C8,
            PrintAttributes.MediaSize.ISO_C9,
            PrintAttributes.MediaSize.ISO_C10,
            PrintAttributes.MediaSize.NA_LETTER,
            PrintAttributes.MediaSize.NA_GOVT_LETTER,
            PrintAttributes.MediaSize.NA_LEGAL,
            PrintAttributes.MediaSize.NA_JUNIOR_LEGAL,
            PrintAttributes.MediaSize.NA_LEDGER,
            PrintAttributes.MediaSize.NA_TABLOID,
            PrintAttributes.MediaSize.NA_INDEX_3X5,
            PrintAttributes.MediaSize.NA_INDEX_4X6,
            PrintAttributes.MediaSize.NA_INDEX_5X8,
            PrintAttributes.MediaSize.NA_MONARCH,
            PrintAttributes.MediaSize.NA_QUARTO,
            PrintAttributes.MediaSize.NA_FOOLSCAP,
            PrintAttributes.MediaSize.ROC_8K,
            PrintAttributes.MediaSize.ROC_16K,
            PrintAttributes.MediaSize.PRC_1,
            PrintAttributes.MediaSize.PRC_2,
            PrintAttributes.MediaSize.PRC_3,
            PrintAttributes.MediaSize.PRC_4,
            PrintAttributes.MediaSize.PRC_5,
            PrintAttributes.MediaSize.PRC_6,
            PrintAttributes.MediaSize.PRC_7,
            PrintAttributes.MediaSize.PRC_8,
            PrintAttributes.MediaSize.PRC_9,
            PrintAttributes.MediaSize.PRC_10,
            PrintAttributes.MediaSize.PRC_16K,
            PrintAttributes.MediaSize.OM_PA_KAI,
            PrintAttributes.MediaSize.OM_DAI_PA_KAI,
            PrintAttributes.MediaSize.OM_JUURO_KU_KAI,
            PrintAttributes.MediaSize.JIS_B10,
            PrintAttributes.MediaSize.JIS_B9,
            PrintAttributes.MediaSize.JIS_B8,
            PrintAttributes.MediaSize.JIS_B7,
            PrintAttributes.MediaSize.JIS_B6,
            PrintAttributes.MediaSize.JIS_B5,
            PrintAttributes.MediaSize.JIS_B4,
            PrintAttributes.MediaSize.JIS_B3,
            PrintAttributes.MediaSize.JIS_B2,
            PrintAttributes.MediaSize.JIS_B1,
            PrintAttributes.MediaSize.JIS_B0,
            PrintAttributes.MediaSize.JIS_EXEC,
            PrintAttributes.MediaSize.JPN_CHOU4,
            PrintAttributes.MediaSize.JPN_CHOU3,
            PrintAttributes.MediaSize.JPN_CHOU2,
            PrintAttributes.MediaSize.JPN_HAGAKI,
            PrintAttributes.MediaSize.JPN_OUFUKU,
            PrintAttributes.MediaSize.JPN_KAHU,
            PrintAttributes.MediaSize.JPN_KAKU2,
            PrintAttributes.MediaSize.JPN_YOU4
    };

    /**
     * Events raised by preview and print. onPrintPreviewReady is posted to the main looper once
     * the page reports ready. onPrintPDFReady is raised only through print.
     */
    public interface Callback {
        void onPrintDownloadProgress(int fileIndex, int totalFiles, int downloadedBytes, int totalBytes);
        void onPrintDownloadError(Exception error);
        void onPrintPreviewReady(WebView webView);
        void onPrintPDFReady(File pdfFile);
        void onPrintError(Exception error);
    }

    /**
     * One sql_list entry. cache is filled on first use by objectsForQuery and reused for the
     * manager's lifetime, so every block and row sees the same rows even if the database changes
     * meanwhile.
     */
    protected static class Query {
        protected String id;
        protected String table;
        protected String sql;
        /**
         * When true and a temporary database exists, the rows are read from that copy instead of
         * the master database.
         */
        protected boolean copy = false;

        protected List<ContentValues> cache = null;

        public Query(String id, String table, String sql, boolean copy) {
            this.id = id;
            this.table = table;
            this.sql = sql;
            this.copy = copy;
        }
    }

    private final Context context;
    private final Syncone syncone;
    private final SynconeFileManager fileManager;
    /**
     * Used only to resolve variables in each query's SQL while the template loads.
     */
    private Operazionale.DataSource dataSource;

    /**
     * Null until initTemporaryDatabase runs; objectsForQuery falls back to the master database
     * while it is null.
     */
    private Syncone synconeTemporary = null;

    private JSONObject template = null;

    private TemplateFormat format = null;
    private String documentTitle = null;

    /**
     * The list keeps the order in which image fields were found, and preview downloads in that
     * order. The set holds the resolved local files so each file is queued only once, even when
     * many rows show the same image.
     */
    private List<SynconeCampo> requiredFiles = new ArrayList<>();
    private Set<File> requiredFilesSet = new HashSet<>();

    private Map<String, Query> queries = new HashMap<>();
    /**
     * Per table name, a map from field name to its so_fields row, filled lazily by infoCampo.
     */
    private Map<String, Map<String, ContentValues>> infoCampoBuffer = new HashMap<>();

    /**
     * Created by preview; sendToPrinter needs it, so preview must run first.
     */
    private WebView webView = null;

    /**
     * Holds the download callback strongly because the file manager receives it only through a
     * WeakReference; it is cleared once the page is loaded.
     */
    private SynconeFileManager.FileCallback fileManagerCallback = null;

    /**
     * Content length reported by the page's ready call; getPrintAttributes uses it to size
     * continuous forms and treats 0 as unknown.
     */
    private int printTotalLength = 0;

    /**
     * When set, preview prints these HTML fragments instead of compiling the template.
     */
    private List<String> multiHtml = null;

    /**
     * Protected so that callers go through createWithTemplate, which also loads the template.
     */
    protected PrintManager(Context context, Syncone syncone, SynconeFileManager fileManager, Operazionale.DataSource dataSource) {
        this.context = context;
        this.syncone = syncone;
        this.fileManager = fileManager;
        this.dataSource = dataSource;
    }

    public static PrintManager createWithTemplate(Context context, Syncone syncone, SynconeFileManager fileManager, JSONObject template, Operazionale.DataSource dataSource) throws Exception {
        PrintManager printMan = new PrintManager(context, syncone, fileManager, dataSource);
        printMan.loadPrintTemplate(template);
        return printMan;
    }

    /**
     * Throws if the template has no sql_list array. An entry is skipped when its id or tablename
     * is blank, or when its SQL is blank after variable replacement. A repeated id replaces the
     * earlier query.
     */
    private void loadPrintTemplate(JSONObject template) throws JSONException {
        this.template = template;

        this.format = new TemplateFormat(this.template, context);

        JSONArray sqlList = this.template.getJSONArray("sql_list");
        for (int s = 0; s < sqlList.length(); s++) {
            JSONObject sqlItem = sqlList.getJSONObject(s);
            String id = sqlItem.optString("id");
            String table = sqlItem.optString("tablename");
            if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(table)) {
                String sql = sqlItem.optString("stringasql");
                sql = Operazionale.stringByReplacingVariableDescription(context, sql, null, dataSource, null);
                if (StringUtils.isNotBlank(sql)) {
                    // copy may be a boolean or a number. For "copy": 1, optBoolean falls back to
                    // false, then optInt returns 1, so copy becomes true.
                    boolean copy = sqlItem.optBoolean("copy", false);
                    if (!copy) {
                        copy = sqlItem.optInt("copy", 0) != 0;
                    }
                    Query query = new Query(id, table, sql, copy);
                    queries.put(id, query);
                }
            }
        }
    }

    /**
     * Recreates a local database and fills it with the rows of every query marked copy. For each
     * distinct table it also builds a matching table and copies that table's so_tables and
     * so_fields rows. It must run before the first compile to have any effect, because
     * objectsForQuery caches whichever source it reads first.
     */
    public void initTemporaryDatabase() {
        Database database = new Database();
        database.name = "print-temporary";
        database.local = true;

        synconeTemporary = new Syncone(context, database);

        // Deletes any file left by an earlier run so that CREATE TABLE does not meet an existing
        // table.
        context.deleteDatabase(synconeTemporary.getDatabaseFileName());

        // Each database is closed at the end only if its openDatabase call here returned true.
        final boolean wasOpenedMaster = syncone.openDatabase();
        final boolean wasOpenedTemp = synconeTemporary.openDatabase();

        Set<String> tables = new HashSet<>();

        for (Query query : queries.values()) {

            if (!query.copy) {
                continue;
            }

            // Two copy queries on the same table create it once, and both result sets are written
            // into it.
            if (!tables.contains(query.table)) {
                // Builds the column list from the master table's info. For example, a column id
                // INTEGER with notnull 1 and pk 1 becomes "`id` INTEGER NOT NULL PRIMARY KEY ,".
                String create = "CREATE TABLE `" + query.table + "` ( ";
                for (ContentValues fieldInfo : syncone.tableInfo(query.table).values()) {
                    create += "\n";
                    create += "`" + fieldInfo.getAsString("name") + "` ";
                    create += fieldInfo.getAsString("type") + " ";
                    if (fieldInfo.containsKey("notnull")) {
                        create += (fieldInfo.getAsString("notnull").equals("1") ? "NOT NULL " : "NULL ");
                    }
                    if (fieldInfo.containsKey("dflt_value")) {
                        create += "DEFAULT " + fieldInfo.getAsString("dflt_value") + " ";
                    }
                    if (fieldInfo.containsKey("pk") && fieldInfo.getAsString("pk").equals("1")) {
                        create += "PRIMARY KEY ";
                    }
                    create += ",";
                }
                // Drops the trailing comma after the last column before closing the statement.
                create = create.substring(0, create.length() - 1);
                create += " )";

                synconeTemporary.getSQLiteDatabase().execSQL(create);

                // Copies the table's metadata rows so that later lookups against the temporary
                // database can find the table and its fields; the table name is matched with
                // SQLite LIKE.
                List<ContentValues> tableModel = syncone.modelForTable("so_tables", null, null, "tablename LIKE ?", new String[]{query.table});
                synconeTemporary.updateRecords("so_tables", tableModel);

                List<ContentValues> fieldsModel = syncone.modelForTable("so_fields", null, null, "tablename LIKE ?", new String[]{query.table});
                synconeTemporary.updateRecords("so_fields", fieldsModel);

                tables.add(query.table);
            }

            // Runs the query's SQL on the master database and writes its result rows into the
            // copied table.
            List<ContentValues> modelRecords = syncone.modelForQuery(query.sql);
            synconeTemporary.updateRecords(query.table, modelRecords);
        }

        if (wasOpenedMaster) {
            syncone.closeDatabase();
        }

        if (wasOpenedTemp) {
            synconeTemporary.closeDatabase();
        }
    }

    /**
     * Returns null until initTemporaryDatabase has run.
     */
    public Syncone getSynconeTemporary() {
        return synconeTemporary;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    /**
     * Falls back to the app name when no title is set or the title is blank.
     */
    public String getDocumentTitle() {
        return StringUtils.defaultIfBlank(this.documentTitle, context.getString(R.string.app_name));
    }

    /**
     * Collects every static final field of primitive or String type under its own name by
     * reflection; values that cannot be read are skipped. PAGE_FORMAT is the template's raw
     * "format" object. When that object is missing, put receives null and the key is left out.
     */
    private JSONObject getPrintManagerConfig() {
        JSONObject config = new JSONObject();
        for (Field field : PrintManager.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
                if (field.getType().isPrimitive() || field.getType().isAssignableFrom(String.class)) {
                    try {
                        Object value = field.get(null);
                        config.put(field.getName(), value);
                    } catch (Exception ignored) {}
                }
            }
        }
        try {
            config.put("PAGE_FORMAT", this.format.getJSON());
        } catch (JSONException ignored) {}
        return config;
    }

    /**
     * Fills the placeholders of the index.html asset. CONTENT is replaced last, so
     * placeholder-like text inside the report body is left as it is. The asset stream is closed
     * even if reading fails.
     */
    public String compilePageHTML(String html) throws JSONException, IOException {
        InputStream in = context.getAssets().open(ASSETS_PATH + "index.html");
        try {
            return IOUtils.toString(in, PRINT_CHARSET)
                    .replace("{{CHARSET}}", PRINT_CHARSET)
                    .replace("{{CONTENT-TYPE}}", PRINT_MIME_TYPE)
                    .replace("{{TITLE}}", getDocumentTitle())
                    .replace("{{CONFIG}}", getPrintManagerConfig().toString(4))
                    .replace("{{CONTENT}}", html);
        } finally {
            in.close();
        }
    }

    /**
     * Wraps fragment i in a div with id document_i, in list order; returns an empty string when no
     * list is set.
     */
    public String compileMultiHTML() {
        StringBuilder html = new StringBuilder();
        if (multiHtml != null) {
            for (int i = 0; i < multiHtml.size(); i++) {
                String h = multiHtml.get(i);
                html.append("<div id=\"document_").append(i).append("\">\n\n").append(h).append("\n\n</div>");
            }
        }
        return html.toString();
    }

    /**
     * Assembles the report in this order: report header, page header, the bare detail template,
     * the filled detail rows, page footer and report footer. Headers and footers are compiled as
     * row 0, so a field there without an IR index shows the first record. The databases are opened
     * for the whole compile and closed in the finally block only if this call opened them.
     */
    public String compileHTML() throws JSONException, IOException {

        final long start = System.currentTimeMillis();

        final boolean wasOpenedMaster = syncone.openDatabase();
        final boolean wasOpenedTemp = (synconeTemporary != null && synconeTemporary.openDatabase());

        try {
        JSONArray blocks = template.getJSONArray("blocks");

        // A missing block becomes "", for which transformHTMLBodyToDiv returns null and
        // compileHTML returns "", so that block adds nothing.
        String reportHeaderHTML = compileHTML(transformHTMLBodyToDiv(blocks.optString(0, ""), BLOCK_REPORT_HEADER_ID), 0);
        String reportFooterHTML = compileHTML(transformHTMLBodyToDiv(blocks.optString(4, ""), BLOCK_REPORT_FOOTER_ID), 0);
        String pageHeaderHTML = compileHTML(transformHTMLBodyToDiv(blocks.optString(1, ""), BLOCK_PAGE_HEADER_ID), 0);
        String pageFooterHTML = compileHTML(transformHTMLBodyToDiv(blocks.optString(3, ""), BLOCK_PAGE_FOOTER_ID), 0);
        String detailLineHTML;

        // The detail block is kept raw here because each row is rebuilt from it with its own div
        // id.
        String detailLine = blocks.optString(2);
        String detailLineRows = transformHTMLBodyToDiv(detailLine, BLOCK_DETAIL_LINE_ID);
        int rows = 0;
        if (StringUtils.isNotBlank(detailLineRows)) {
            // Only the first field anchor of the detail block sets the row count: its ID names the
            // query whose result size gives rows. If that anchor has no valid JSON or names an
            // unknown query, rows stays 0 and only the bare template is emitted.
            Matcher matcher = A_HREF_PATTERN.matcher(fixHrefQuotes(detailLineRows));
            if (matcher.find()) {
                JSONObject json = jsonInEscapedHTML(matcher.group(1));
                if (json != null) {
                    String id = json.optString(HREF_SQL_ID);
                    Query query = queries.get(id);
                    if (query != null) {
                        List<ContentValues> objects = objectsForQuery(query);
                        rows = objects.size();
                    }
                }
            }
        }

        // Template detail line with fields and images stripped out
        if (detailLineRows != null) {
            // The bare detail-line template stays in the output with the id detailLine. Its field
            // anchors are replaced by &nbsp; and its field images are removed. The filled rows
            // follow it with the ids detailLine_0, detailLine_1 and so on.
            String strippedLine = A_HREF_PATTERN.matcher(fixHrefQuotes(detailLineRows)).replaceAll("&nbsp;");
            detailLineHTML = IMG_FIELD_PATTERN.matcher(strippedLine).replaceAll("");
        } else {
            detailLineHTML = "<div id=\"" + BLOCK_DETAIL_LINE_ID + "\"></div>";
        }

        StringBuilder detailLineRowsHTML = new StringBuilder();
        // Row i is compiled from the original block with id detailLine_i. For example, 3 result
        // rows give detailLine_0, detailLine_1 and detailLine_2, and each unindexed field reads
        // record i. Blank rows are left out.
        for (int i = 0; i < rows; i++) {
            String row = compileHTML(transformHTMLBodyToDiv(detailLine, BLOCK_DETAIL_LINE_ID + "_" + i), i);
            if (StringUtils.isNotBlank(row)) {
                detailLineRowsHTML.append(row);
            }
        }

        String html = reportHeaderHTML + pageHeaderHTML + detailLineHTML + detailLineRowsHTML.toString() + pageFooterHTML + reportFooterHTML;

        final long finish = System.currentTimeMillis();
        // Logs the elapsed compile time in seconds.
        Timber.i("HTML compiled in %.2f seconds", (float)(finish - start) / 1000.0f);

        return html;
        } finally {
            if (wasOpenedMaster) {
                syncone.closeDatabase();
            }

            if (wasOpenedTemp && synconeTemporary != null) {
                synconeTemporary.closeDatabase();
            }
        }
    }

    /**
     * Null input, from a block without a body, yields an empty string. Field anchors are filled
     * first and then field images, both for the same row.
     */
    private String compileHTML(String html, int row) {
        if (html == null) {
            return "";
        }
        html = compileHTMLFields(html, row);
        html = compileHTMLImages(html, row);
        return html;
    }

    /**
     * Replaces each field anchor, link text included, with the formatted value. An anchor whose
     * href is not valid JSON is left untouched. An anchor with a blank NC, an unknown query, a
     * field missing from the user's so_fields or no value becomes a non-breaking space.
     */
    private String compileHTMLFields(String html, int row) {
        if (html == null) {
            return "";
        }
        // A_HREF_PATTERN only matches literal quotes, so &quot;-quoted hrefs must be normalised
        // first. Match offsets refer to this normalised string.
        html = fixHrefQuotes(html);
        Matcher matcher = A_HREF_PATTERN.matcher(html);
        List<MatchResult> results = new ArrayList<>();
        while (matcher.find()) {
            results.add(matcher.toMatchResult());
        }
        // Replace from the end so earlier match offsets stay valid
        Collections.reverse(results);
        for (MatchResult result : results) {
            JSONObject json = jsonInEscapedHTML(result.group(1));
            if (json != null) {

                boolean usaTestoHTML = false;

                String evidenza = "";

                // A name wrapped in angle brackets is never looked up in the database; <D> becomes
                // the current time formatted through valueDescriptionForTipoCampo with type 18,
                // and any other name becomes a placeholder span.
                String nomeCampo = json.optString(HREF_NOME_CAMPO);
                if (StringUtils.isNotBlank(nomeCampo)) {
                    if (StringUtils.startsWith(nomeCampo, "<") && StringUtils.endsWith(nomeCampo, ">")) {
                        if (nomeCampo.equals(HREF_NC_PRINT_DATE)) {
                            evidenza = SynconeCampoView.valueDescriptionForTipoCampo(context, 18, SynconeUtils.getTidNow(), null, null);
                        } else {
                            evidenza = "<span data-nc=\"" + StringEscapeUtils.escapeHtml4(nomeCampo) + "\"></span>";
                            usaTestoHTML = true;
                        }
                    } else {
                        // NT overrides the table whose field metadata is looked up; the query's
                        // own table is the default.
                        String id = json.optString(HREF_SQL_ID);
                        Query query = queries.get(id);
                        if (query != null) {
                            String tableName = json.optString(HREF_NOME_TABELLA);
                            if (StringUtils.isBlank(tableName)) {
                                tableName = query.table;
                            }

                            ContentValues infoCampo = infoCampo(nomeCampo, tableName);
                            // The field "ind" is accepted even without so_fields metadata, and it
                            // is then formatted without stored parameters or style.
                            if (infoCampo != null || nomeCampo.equals("ind")) {

                                Object obj = null;

                                // IR is 1-based and picks a fixed record for every row. For
                                // example, IR 2 always reads record index 1. A missing IR or IR 0
                                // gives -1, so the current row is used. An index past the end
                                // leaves the value null.
                                int selectedRowIndex = json.optInt(HREF_SQL_INDEX, 0) - 1;
                                List<ContentValues> objects = objectsForQuery(query);
                                if (selectedRowIndex >= 0) {
                                    if (selectedRowIndex < objects.size()) {
                                        obj = objects.get(selectedRowIndex).get(nomeCampo);
                                    }
                                } else {
                                    if (row < objects.size()) {
                                        obj = objects.get(row).get(nomeCampo);
                                    }
                                }

                                if (obj != null) {
                                    // TC sets the formatting type and defaults to 0 when absent.
                                    SynconeCampo campo = new SynconeCampo(nomeCampo, json.optInt(HREF_TIPO_CAMPO, 0), obj, null, null);
                                    // A numeric value with magnitude at most 0.000001 counts as
                                    // zero. It is blanked only when QV is true. The blank then
                                    // becomes &nbsp; below.
                                    if (SynconeCampo.isNumber(campo.getTipoCampo()) && !(Math.abs(SynconeCampo.objToDouble(campo.getObj())) > 0.000001) && json.optBoolean(HREF_HIDE_ZERO)) {
                                        evidenza = "";
                                    } else {

                                        // Parameters in the anchor's MS take precedence over the
                                        // so_fields param column; the stored ones apply only when
                                        // MS is blank.
                                        String jsonParametri = json.optString(HREF_PARAMETRI_CAMPO, "");
                                        String infoParametri = infoCampo != null ? infoCampo.getAsString("param") : "";

                                        campo.setJsonParametri(StringUtils.defaultIfBlank(jsonParametri, infoParametri));
                                        campo.setJsonStile(infoCampo != null ? infoCampo.getAsString("style") : "");

                                        // For currency values whose effective parameters lack CU2,
                                        // CU2 is taken from the stored field parameters. A missing
                                        // or unparsable stored value is ignored.
                                        if (campo.getTipoCampo() == SynconeCampo.TIPO_VALUTA && StringUtils.isBlank(campo.getJsonParametriOrEmpty().optString("CU2"))) {
                                            try {
                                                JSONObject tmp = new JSONObject(infoParametri);
                                                campo.getJsonParametriOrEmpty().put("CU2", tmp.optString("CU2"));
                                            } catch (Exception ignored) {}
                                        }

                                        evidenza = SynconeCampoView.valueDescriptionForTipoCampo(context, campo.getTipoCampo(), campo.getObj(), campo.getJsonParametri(), campo.getJsonStile());
                                    }
                                } else {
                                    evidenza = "";
                                }

                            } else {
                                evidenza = "";
                            }
                        } else {
                            evidenza = "";
                        }
                    }
                } else {
                    evidenza = "";
                }

                // An empty value becomes a non-breaking space and is marked as HTML so it is not
                // escaped into &amp;nbsp;.
                if (StringUtils.isEmpty(evidenza)) {
                    evidenza = "&nbsp;";
                    usaTestoHTML = true;
                }

                // Formatted values are escaped as text, and their newlines become <br/> so that
                // multi-line values keep their breaks.
                if (!usaTestoHTML) {
                    evidenza = StringEscapeUtils.escapeHtml4(evidenza).replace("\n", "<br/>");
                }

                // The offsets refer to the normalised string, and replacing from the last match
                // backwards keeps them valid.
                html = html.substring(0, result.start()) + evidenza + html.substring(result.end());
            }
        }
        return html;
    }

    private String compileHTMLImages(String html, int row) {
        if (html == null) {
            return "";
        }

        Matcher matcher = IMG_FIELD_PATTERN.matcher(html);
        List<MatchResult> results = new ArrayList<>();
        while (matcher.find()) {
            results.add(matcher.toMatchResult());
        }
        Collections.reverse(results);

        for (MatchResult result : results) {
            JSONObject json = jsonInEscapedHTML(result.group(2));
            if (json != null) {
                String classe;
                String sorgente;
                String nomeCampo = json.optString(HREF_NOME_CAMPO);
                if (StringUtils.isNotBlank(nomeCampo)) {
                    String id = json.optString(HREF_SQL_ID);
                    Query query = queries.get(id);
                    if (query != null) {

                        String tableName = json.optString(HREF_NOME_TABELLA);

                        // Looks the field up in NT's table, or the query's table when NT is blank,
                        // and then retries with the query's table.
                        ContentValues infoCampo = infoCampo(nomeCampo, StringUtils.defaultIfBlank(tableName, query.table));
                        if (infoCampo == null) {
                            infoCampo = infoCampo(nomeCampo, query.table);
                        }
                        if (infoCampo == null) {
                            String configSystem = context.getResources().getString(R.string.config_system);
                            if (StringUtils.equalsAny(nomeCampo, "signature", "firma") && StringUtils.equalsAny(tableName, "invoice", "fattura") && configSystem.equals("reportone")) {
                                infoCampo = infoCampo(nomeCampo, query.table);
                            }
                        }

                        if (infoCampo != null) {

                            // Only fields stored as image or signature types yield a file; any
                            // other field type gets the empty class.
                            Integer tipoCampo = infoCampo.getAsInteger("fieldtype");
                            if (tipoCampo != null && (tipoCampo == SynconeCampo.TIPO_IMMAGINE || tipoCampo == SynconeCampo.TIPO_FIRMA)) {

                                Object obj = null;

                                int selectedRowIndex = json.optInt(HREF_SQL_INDEX, 0) - 1;
                                String gguid = null;
                                List<ContentValues> objects = objectsForQuery(query);
                                if (selectedRowIndex >= 0) {
                                    if (selectedRowIndex < objects.size()) {
                                        ContentValues record = objects.get(selectedRowIndex);
                                        // The record's gguid is passed with the value so the file
                                        // manager can work out the file that belongs to this
                                        // record.
                                        gguid = record.getAsString("gguid");
                                        obj = record.get(nomeCampo);
                                    }
                                } else {
                                    if (row < objects.size()) {
                                        ContentValues record = objects.get(row);
                                        gguid = record.getAsString("gguid");
                                        obj = record.get(nomeCampo);
                                    }
                                }

                                if (obj != null) {
                                    SynconeCampo campo = new SynconeCampo(infoCampo, obj, null, gguid);
                                    if (!campo.isEmpty()) {
                                        File myFile = fileManager.getFileForCampo(campo);
                                        if (myFile != null) {
                                            classe = "image-fit";
                                            sorgente = "file://" + myFile.getAbsolutePath();
                                            if (!requiredFilesSet.contains(myFile)) {
                                                requiredFiles.add(campo);
                                                requiredFilesSet.add(myFile);
                                            }
                                        } else {
                                            classe = "image-empty";
                                            sorgente = "";
                                        }
                                    } else {
                                        classe = "image-empty";
                                        sorgente = "";
                                    }
                                } else {
                                    classe = "image-empty";
                                    sorgente = "";
                                }

                            } else {
                                classe = "image-empty";
                                sorgente = "";
                            }
                        } else {
                            classe = "image-empty";
                            sorgente = "";
                        }

                    } else {
                        classe = "image-empty";
                        sorgente = "";
                    }
                } else {
                    classe = "image-empty";
                    sorgente = "";
                }

                // The source path is HTML-escaped because it is written inside a double-quoted
                // attribute.
                html = html.substring(0, result.start(1)) + "class=\"" + classe + "\" " + "src=\"" + StringEscapeUtils.escapeHtml4(sorgente) + "\"" + html.substring(result.end(1));
            }
        }

        return html;
    }

    /**
     * This turns href=&quot;...&quot;> into href="...">. It only applies when a > follows the
     * closing quote.
     */
    public static String fixHrefQuotes(String string) {
        // The lazy group ends only at a &quot; followed by optional spaces and >, so the &quot;
        // entities inside an escaped JSON href stay in the captured value.
        final String patternBody = "\\bhref[ ]*?=[ ]*?&quot;(.*?)&quot;[ ]*?>";
        Pattern p = Pattern.compile(patternBody, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return p.matcher(string).replaceAll("href=\"$1\">");
    }

    /**
     * Keeps the text between "<body" and "</body>", prefixed with "<div" and the given id, so the
     * body tag's attributes move onto the div. For example, <body style="x">A</body> with id d
     * becomes <div id="d" style="x">A</div>. Returns null when either tag is missing, and omits
     * the id when divId is empty.
     */
    public static String transformHTMLBodyToDiv(String html, String divId) {
        // Strip percentage line-height rules
        //noinspection MalformedRegex
        String fixedHtml = Pattern.compile("line-height:.+0%;", Pattern.CASE_INSENSITIVE).matcher(html).replaceAll("");

        String bodyStart = "<body";
        String bodyEnd = "</body>";

        int startIndex = StringUtils.indexOfIgnoreCase(fixedHtml, bodyStart);
        int endIndex = StringUtils.indexOfIgnoreCase(fixedHtml, bodyEnd);

        if (startIndex >= 0 && endIndex >= 0) {
            String startDiv = StringUtils.isEmpty(divId) ? "<div" : "<div id=\"" + divId + "\"";
            String body = startDiv + fixedHtml.substring(startIndex + bodyStart.length(), endIndex) + "</div>";
            return body;
        }

        return null;
    }

    /**
     * Unescapes HTML entities, so &quot;ID&quot; becomes "ID", and then parses the result; text
     * that is not a JSON object yields null.
     */
    public static JSONObject jsonInEscapedHTML(String text) {
        String unescaped = StringEscapeUtils.unescapeHtml4(text);
        JSONObject json;
        try {
            json = new JSONObject(unescaped);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    /**
     * Returns the new WebView at once; its content arrives later. Compiling fills requiredFiles,
     * so compilation must come before the download check. Compile failures go to onPrintError, and
     * the WebView is returned with nothing loaded.
     */
    public WebView preview(final Callback callback) {

        this.webView = new WebView(context);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        this.webView.getSettings().setDefaultTextEncodingName(PRINT_CHARSET);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Text is shown at 90% zoom, and the minimum font size is lowered to 2 so that small
        // template fonts are not enlarged.
        this.webView.getSettings().setTextZoom(90);
        this.webView.getSettings().setMinimumFontSize(2);

        this.webView.addJavascriptInterface(new Object() {
            @SuppressWarnings("UnusedDeclaration")
            @JavascriptInterface
            public void ready(final int totalLength) {
                // The page calls ready on a WebView thread, so the result is posted to the main
                // looper before it is stored and reported.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @SuppressWarnings("SynchronizeOnNonFinalField")
                    @Override
                    public void run() {
                        synchronized (PrintManager.this) {
                            Timber.i("WebView content is ready! Total length: " + totalLength);
                            printTotalLength = totalLength;
                            callback.onPrintPreviewReady(webView);
                        }
                    }
                });
            }
        }, JS_INTERFACE_NAME);

        try {
            // Fragments set through setMultiHtml take the place of the compiled template.
            final String html = compilePageHTML(multiHtml != null ? compileMultiHTML() : compileHTML());

            if (requiredFiles.size() > 0) {
                Timber.i("%d files required, downloading if not in cache...", requiredFiles.size());

                // Counts finished files. With 3 files, the first completion sets it to 1 and
                // requests file 2; the third sets it to 3, which equals the list size, so the page
                // loads.
                final MutableInt fileIndex = new MutableInt(0);

                this.fileManagerCallback = new SynconeFileManager.FileCallback() {
                    @Override
                    public void onFileManagerFile(File file) {
                        fileIndex.increment();

                        Timber.v("File #%d is ready", fileIndex.intValue());

                        if (fileIndex.intValue() < requiredFiles.size()) {

                            // The downloads run one after another; each completion starts the next
                            // one.
                            fileManager.getFileForCampo(context, requiredFiles.get(fileIndex.intValue()), new WeakReference<>(fileManagerCallback));

                        } else {

                            Timber.v("All files ready, loading HTML in WebView...");

                            webView.loadDataWithBaseURL(ASSETS_URL, html, PRINT_MIME_TYPE, PRINT_CHARSET, null);

                            fileManagerCallback = null;
                        }
                    }

                    @Override
                    public void onFileManagerDownloadProgress(int bytesCopied, int bytesTotal) {
                        callback.onPrintDownloadProgress(fileIndex.intValue(), requiredFiles.size(), bytesCopied, bytesTotal);
                    }

                    // A null error counts as a completed file. A real error is reported, the
                    // remaining files are skipped and the page is loaded anyway.
                    @Override
                    public void onFileManagerError(Exception error) {
                        if (error != null) {

                            callback.onPrintDownloadError(error);

                            Timber.w("An error occurred in downloading required file: %s", error.toString());
                            Timber.v("Skipping next downloads, loading HTML in WebView...");

                            webView.loadDataWithBaseURL(ASSETS_URL, html, PRINT_MIME_TYPE, PRINT_CHARSET, null);

                            fileManagerCallback = null;

                        } else {

                            onFileManagerFile(null);

                        }
                    }
                };

                // Starts the chain with the first queued file.
                fileManager.getFileForCampo(context, requiredFiles.get(fileIndex.intValue()), new WeakReference<>(fileManagerCallback));

            } else {

                webView.loadDataWithBaseURL(ASSETS_URL, html, PRINT_MIME_TYPE, PRINT_CHARSET, null);

                fileManagerCallback = null;
            }

        } catch (Exception error) {

            callback.onPrintError(error);

        }

        return this.webView;
    }

    /**
     * Runs preview and, once the page is ready, writes the WebView to printPdfFile. The print
     * attributes are read at that point, so a continuous form can use the length the page has just
     * reported. The inner onPrintPDFReady is never reached, because preview does not raise it.
     */
    public void print(final Callback callback, final File printPdfFile) {

        preview(new Callback() {
            @Override
            public void onPrintDownloadProgress(int fileIndex, int totalFiles, int downloadedBytes, int totalBytes) {
                callback.onPrintDownloadProgress(fileIndex, totalFiles, downloadedBytes, totalBytes);
            }

            @Override
            public void onPrintDownloadError(Exception error) {
                callback.onPrintDownloadError(error);
            }

            @Override
            public void onPrintPreviewReady(WebView webView) {
                callback.onPrintPreviewReady(webView);

                PDFUtils.printWebView(webView, getPrintAttributes(), printPdfFile, new PDFUtils.Callback() {
                    @Override
                    public void onPrintFinished(File pdfFile) {
                        callback.onPrintPDFReady(pdfFile);
                    }

                    @Override
                    public void onPrintFailed(String reason) {
                        callback.onPrintError(new Exception(reason));
                    }
                });
            }

            @Override
            public void onPrintPDFReady(File pdfFile) {
                // Unused
            }

            @Override
            public void onPrintError(Exception error) {
                callback.onPrintError(error);
            }
        });
    }

    /**
     * Uses the WebView created by preview and hands the document to the system print service with
     * the same title and page attributes. It throws when the service is unavailable.
     */
    @SuppressWarnings("ConstantConditions")
    public void sendToPrinter() throws Exception {

        PrintDocumentAdapter printDocAdapter;
        // From Lollipop on, the adapter receives the document title; earlier versions use the
        // untitled variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printDocAdapter = webView.createPrintDocumentAdapter(getDocumentTitle());
        } else {
            printDocAdapter = webView.createPrintDocumentAdapter();
        }

        android.print.PrintManager printMgr = (android.print.PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printMgr == null) {
            throw new Exception("Printer unavailable");
        }

        printMgr.print(getDocumentTitle(), printDocAdapter, getPrintAttributes());
    }

    public TemplateFormat getTemplateFormat() {
        return format;
    }

    /**
     * Sizes the page from the template format. For a continuous form whose length is known, the
     * height becomes that length plus the bottom margin plus 20; for example, 800 with box_bottom
     * 10 gives 830. Continuous forms are never turned to landscape. An invalid format falls back
     * to A4 at 600 dpi with no margins.
     */
    public PrintAttributes getPrintAttributes() {
        PrintAttributes printAttr;
        if (format.isValid()) {
            int box_h = format.boxH;
            if (format.continua && printTotalLength > 0) {
                box_h = printTotalLength + format.boxBottom + 20;
            }
            printAttr = getPrintAttributes(format.boxName, format.boxW, box_h, !format.continua && format.landscape);
        } else {
            Timber.w("Cannot get print attributes, invalid format in template JSON, defaulting to A4");
            printAttr = new android.print.PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("info.done.reportone", "info.done.reportone", 600, 600))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
        }
        return printAttr;
    }

    /**
     * Converts w and h from millimetres to mils and reuses the first standard size within 50 mils
     * on both sides. For example, 210 by 297 gives 8267 by 11692, which matches ISO_A4 (8270 by
     * 11690). Otherwise it builds a custom size named boxName. A width or height of 0 or less
     * gives A4. Margins are always zero and resolution is always 600 dpi.
     */
    public static PrintAttributes getPrintAttributes(String boxName, int w, int h, boolean landscape) {

        PrintAttributes.Builder builder = new android.print.PrintAttributes.Builder();
        builder.setResolution(new PrintAttributes.Resolution("info.done.reportone", "600 dpi", 600, 600));
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        // Create size
        PrintAttributes.MediaSize mediaSize = null;

        if (w > 0 && h > 0) {

            int w_millimills = (int)((double)w / 25.4 * 1000);
            int h_millimills = (int)((double)h / 25.4 * 1000);

            thesizesearch:
            for (PrintAttributes.MediaSize checkSize : STANDARD_MEDIA_SIZES) {
                if (Math.abs(w_millimills - checkSize.getWidthMils()) <= 50 && Math.abs(h_millimills - checkSize.getHeightMils()) <= 50) {
                    mediaSize = checkSize;
                    break thesizesearch;
                }
            }

            if (mediaSize == null) {
                mediaSize = new PrintAttributes.MediaSize(boxName, boxName, w_millimills, h_millimills);
            }
        } else {
            mediaSize = PrintAttributes.MediaSize.ISO_A4;
        }

        // landscape swaps the found orientation: a portrait size becomes landscape and a landscape
        // size becomes portrait.
        if (landscape) {
            if (mediaSize.isPortrait()) {
                mediaSize = mediaSize.asLandscape();
            } else {
                mediaSize = mediaSize.asPortrait();
            }
        }

        builder.setMediaSize(mediaSize);

        return builder.build();
    }

    /**
     * Stores a copy, so later changes to the caller's list do not affect the print; null switches
     * back to the template.
     */
    public void setMultiHtml(List<String> multiHtml) {
        this.multiHtml = multiHtml != null ? new ArrayList<>(multiHtml) : null;
    }

    /**
     * Queues the image files that another manager collected while compiling, so this manager's
     * preview downloads them too. Each file is queued once, based on its resolved File.
     */
    public void addRequireFilesFromPrintManager(PrintManager printMan) {
        for (SynconeCampo campo : printMan.requiredFiles) {
            File myFile = fileManager.getFileForCampo(campo);
            if (myFile != null && !requiredFilesSet.contains(myFile)) {
                requiredFiles.add(campo);
                requiredFilesSet.add(myFile);
            }
        }
    }

    /**
     * A null query gives a new empty list. The first call chooses the source, the temporary copy
     * only when it exists and the query is marked copy, and caches the rows.
     */
    private List<ContentValues> objectsForQuery(Query query) {

        if (query == null) {
            return new ArrayList<>();
        }

        if (query.cache == null) {
            if (synconeTemporary == null || !query.copy) {
                query.cache = syncone.modelForQuery(query.sql);
            } else {
                query.cache = synconeTemporary.modelForQuery(query.sql);
            }
        }

        return query.cache;
    }

    /**
     * Loads once per table name all so_fields rows with eli 0 whose displayable bits share at
     * least one bit with the user's permission. For example, permission 4 and displayable 6 give 6
     * & 4 = 4, so the field is included. An empty result is cached too, so a missing field does
     * not query again. If two rows share a fieldname, the later one is kept.
     */
    private ContentValues infoCampo(String nomeCampo, String tabella) {
        if (!infoCampoBuffer.containsKey(tabella)) {
            long permission = syncone.getUserPermission();
            List<ContentValues> models = syncone.modelForTable("so_fields", null, null, "eli == 0 AND (displayable & " + permission + " != 0) AND tablename LIKE ?", new String[]{tabella});
            Map<String, ContentValues> tableInfo = new HashMap<>();
            for (ContentValues model : models) {
                tableInfo.put(model.getAsString("fieldname"), model);
            }
            infoCampoBuffer.put(tabella, tableInfo);
        }
        Map<String, ContentValues> tableInfo = infoCampoBuffer.get(tabella);
        return tableInfo != null ? tableInfo.get(nomeCampo) : null;
    }

    /**
     * Page geometry read from the template's "format" object. If that object is missing, valid
     * stays false and the fields keep their Java defaults. Every key inside it is optional.
     */
    public static class TemplateFormat {
        public String boxName;
        public int boxW;
        public int boxH;
        public int boxTop;
        public int boxBottom;
        public int boxLeft;
        public int boxRight;
        public boolean landscape;
        public boolean continua;

        private boolean valid = false;

        private JSONObject format = null;

        public TemplateFormat(JSONObject jsonTemplate, Context context) {
            boolean isValid = false;
            try {
                this.format = jsonTemplate.getJSONObject("format");
                this.boxName = this.format.optString("box_name", context.getString(R.string.app_name));
                this.boxW = this.format.optInt("box_w", 0);
                this.boxH = this.format.optInt("box_h", 0);
                this.boxTop = this.format.optInt("box_top", 0);
                this.boxBottom = this.format.optInt("box_bottom", 0);
                this.boxLeft = this.format.optInt("box_left", 0);
                this.boxRight = this.format.optInt("box_right", 0);
                // landscape and cform each accept a boolean or a nonzero number, so both true and
                // 1 turn the option on.
                this.landscape = this.format.optBoolean("landscape", false) || this.format.optInt("landscape", 0) != 0;
                this.continua = this.format.optBoolean("cform", false) || this.format.optInt("cform", 0) != 0;
                isValid = true;
            } catch (JSONException ignored) {}
            this.valid = isValid;
        }

        /**
         * Returns null when the template has no format object.
         */
        public JSONObject getJSON() {
            return format;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
