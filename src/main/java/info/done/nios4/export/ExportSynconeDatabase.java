/*
 * Exports a Syncone database in the background as one zip archive. The zip holds a JSON dump as
 * the entry "estrazione.txt" and the attached files and welcome files as the other entries. The
 * JSON dump has a settings header, the so_tables rows, the so_fields rows, one insert entry per
 * record of each listed table, and a list of attached files. doInBackground first counts rows so
 * progress can be spread over four weighted steps. It then streams the JSON to a cache file while
 * adding file entries to the zip, and copies the finished JSON into the zip last. The writer
 * helpers advance the shared progress fields, which onProgressUpdate reads on the UI thread.
 * onPostExecute either shows an error or, once storage write permission is granted through Dexter,
 * moves the zip into the public Downloads folder and offers to share it.
 */
package info.done.nios4.export;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.JsonWriter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.utils.io.FileCacheUtils;
import info.done.nios4.utils.io.FilenameUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The result is the zip File on success, the caught Exception on failure, or null when the
 * activity is already gone.
 */
public class ExportSynconeDatabase extends AsyncTask<Void, Void, Object> {
    
    /**
     * Each phase maps to a fixed slice of the progress bar in getProgressBar.
     */
    public enum ProgressStep {
        EXPORTING_TABLES,
        EXPORTING_FIELDS,
        EXPORTING_RECORDS,
        EXPORTING_FILES
    }

    /**
     * A subfolder of the cache directory that holds the temporary JSON and the zip; it is passed
     * to clearCacheFolder before each export.
     */
    private final static String EXPORT_CACHE_FOLDER = "export/";
    /**
     * publishProgress runs only when the row counter is a multiple of this value, so the UI thread
     * gets one update per 50 rows.
     */
    private final static long PROGRESS_EVERY = 50L;

    /**
     * Weak references keep the task from holding the activity and overlay alive; every use checks
     * get() for null.
     */
    private final WeakReference<Activity> activity;
    private final WeakReference<ProgressOverlayUtil> progressOverlay;
    private final Database database;
    /**
     * The background helpers write this progress state and onProgressUpdate reads it;
     * setProgressStep resets it at each phase.
     */
    private ProgressStep progressStep;
    private long progressCurrent = 0, progressTotal = 0;

    public ExportSynconeDatabase(Activity a, ProgressOverlayUtil o, Database data) {
        super();
        activity = new WeakReference<>(a);
        progressOverlay = new WeakReference<>(o);
        database = data;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressOverlay.get() != null) progressOverlay.get().show();
    }

    @Override
    protected Object doInBackground(Void... voids) {

        Activity a = activity.get();
        // With no activity there is no context to open the database, so null is returned and
        // onPostExecute only hides the overlay.
        if (a == null) return null;
        Syncone dbone = database.syncone(a);
        final SynconeFileManager fileManager = database.fileManager(a);

        // openDatabase reports whether this call opened it; the finally block closes it only in
        // that case, so a database opened elsewhere stays open.
        boolean closeOnFinish = dbone.openDatabase();

        // conto le tabelle e i record
        List<ContentValues> syncboxes = dbone.modelForTable("so_tables", new String[]{"tablename"}, null, null, null, new String[]{"tablename"});
        long totalTables = syncboxes.size();
        long totalFields = countRecords(dbone, "so_fields");
        long totalRecords = 0L;
        // totalRecords also serves as the total for the files step, because that step advances
        // once per record of every table too.
        for (final ContentValues cv : syncboxes) totalRecords += countRecords(dbone, cv.getAsString("tablename"));

        JsonWriter w = null;
        FileOutputStream fout = null;
        BufferedOutputStream bout = null;
        FileInputStream fi = null;
        Exception exception = null;
        ZipOutputStream zup = null;

        try {

            // One base name serves both the JSON and the zip; a blank label falls back to the
            // database name.
            String stitle = FilenameUtils.sanitizeFilename(StringUtils.defaultIfBlank(database.label, database.name));
            // The external cache is used when present, otherwise the internal cache.
            File cacheDir = new File(a.getExternalCacheDir() != null ? a.getExternalCacheDir() : a.getCacheDir(), EXPORT_CACHE_FOLDER);
            File jsonFile = new File(cacheDir, stitle + ".json");
            FileCacheUtils.clearCacheFolder(cacheDir, 24);
            fout = FileUtils.openOutputStream(jsonFile);
            // UTF-8 is set explicitly so the dump does not depend on the platform default charset.
            w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(fout, "UTF-8")));
            w.setIndent("  ");
            w.beginObject();
            JSONObject settings = dbone.getSynconeSettings();
            w.name("data").beginObject();
            w.name("TEMPLATE").value(1L);
            w.name("SSEED").value(settings.optString("SSEED", ""));
            w.name("SEED").value(database.local ? settings.optString("SEED", "") : database.cloudSeed); /*sync seed taken from settings, or cloud seed if not local*/
            w.name("ETI").value(database.label);
            w.name("LIM").value(settings.optString("LIM", ""));
            // The timestamp pattern is fixed as day/month/year with 24-hour time, whatever the
            // device locale.
            w.name("DATE").value(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN).format(new Date()));
            w.endObject();

            /*so_tables*/
            setProgressStep(ProgressStep.EXPORTING_TABLES, totalTables);
            // The syncno column is left out of each exported so_tables row.
            writeJsonArrayFromCursor(w.name("tables"), dbone.getSQLiteDatabase().rawQuery("SELECT * FROM so_tables", null), new String[]{"syncno"});

            /*so_fields*/
            setProgressStep(ProgressStep.EXPORTING_FIELDS, totalFields);
            writeJsonArrayFromCursor(w.name("fields"), dbone.getSQLiteDatabase().rawQuery("SELECT * FROM so_fields", null), null);

            /*sync_box*/
            setProgressStep(ProgressStep.EXPORTING_RECORDS, totalRecords);
            // A table that fails is logged and skipped, so the export goes on with the next table.
            w.name("sync_box").beginArray();
            for (final ContentValues obj : syncboxes) {
                String tablename = obj.getAsString("tablename");
                try {
                    writeSyncBoxFromCursor(w, dbone.getSQLiteDatabase().query(tablename, null, null, null, null, null, null), tablename);
                } catch (Exception ee) {
                    Timber.e(ee);
                }
            }
            w.endArray();

            /*files*/
            File zipFile = new File(cacheDir, stitle + "." + a.getString(R.string.config_file_extension));
            bout = new BufferedOutputStream(new FileOutputStream(zipFile));
            zup = new ZipOutputStream(bout);
            // Reset to zero; the counter then rises once per record again, or by a whole table's
            // count for tables that have no file fields.
            setProgressStep(ProgressStep.EXPORTING_FILES, totalRecords);
            w.name("file").beginArray();
            for (final ContentValues obj : syncboxes) {
                String tablename = obj.getAsString("tablename");
                // Only file and image fields of this table are kept, since only those can
                // reference attachments.
                List<ContentValues> fields = dbone.modelForTable("so_fields", new String[]{"fieldname", "fieldtype"}, null, "tablename LIKE ?", new String[]{tablename});
                List<ContentValues> filesAndImages = new ArrayList<>();
                for (ContentValues f : fields) if (SynconeCampo.isFileOrImage(f.getAsInteger("fieldtype"))) filesAndImages.add(f);
                // A table without file or image fields is not read at all; its row count is added
                // to progress so the bar still reaches the end of the step.
                if (filesAndImages.isEmpty()) {
                    // aumento la progress bar senza fare niente
                    progressCurrent += countRecords(dbone, obj.getAsString("tablename"));
                    publishProgress();
                } else {
                    // ci sono dei file in questa tabella
                    try {
                        writeFilesFromCursor(w, dbone.getSQLiteDatabase().query(tablename, null, null, null, null, null, null), tablename, filesAndImages, zup, fileManager);
                    } catch (Exception ee) {
                        Timber.e(ee);
                    }
                }
            }

            /*welcome files*/
            try {
                // Welcome files go into the same "file" array after the table attachments; a
                // failure here is logged and the export still completes.
                writeWelcomeFiles(w, zup, fileManager);
            } catch (Exception ee) {
                Timber.e(ee);
            }
            
            // chiudo il writer
            w.endArray();
            w.endObject();
            w.close();
            fout.close();

            // spedisco il file json
            zup.putNextEntry(new ZipEntry("estrazione.txt"));
            fi = new FileInputStream(jsonFile);
            IOUtils.copy(fi, zup);
            fi.close();
            zup.close();

            // Only the temporary JSON is removed; the zip stays in the cache until onPostExecute
            // moves it.
            FileUtils.deleteQuietly(jsonFile);

            return zipFile;

        } catch (Exception ee1) {
            exception = ee1;
            Timber.e(ee1);
            Crashlytics.logException(ee1);
        } finally {
            // Each close has its own try so one failing close cannot skip the others or the
            // database close.
            try { if (w != null) w.close(); } catch (IOException ignored) { }
            try { if (fout != null) fout.close(); } catch (IOException ignored) { }
            try { if (fi != null) fi.close(); } catch (IOException ignored) { }
            try { if (zup != null) zup.close(); } catch (IOException ignored) { }
            if (closeOnFinish) dbone.closeDatabase();
        }

        // Reached only when the try block threw, so the exception becomes the task result.
        return exception;

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (progressOverlay.get() != null) {
            progressOverlay.get().setProgressPercent(getProgressBar() * 100.0f);
            // The numeric "current / total" message appears only during the records step, and only
            // when there are more than 500 rows.
            if (progressStep == ProgressStep.EXPORTING_RECORDS && progressTotal > 500) {
                progressOverlay.get().setMessage(String.format(Locale.getDefault(), "%d / %d", progressCurrent, progressTotal));
            }
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (progressOverlay.get() != null) progressOverlay.get().hide();
        final Activity a = activity.get();
        if (a == null) return;
        if (o instanceof Exception) {
            // The exception message is appended to the error text.
            showError(a, a.getString(R.string.GENERIC_ERROR), a.getString(R.string.EXPORT_CANNOT_SAVE) + "\n\n" + ((Exception) o).getMessage());
        } else if (o instanceof File && ((File) o).exists()) {
            // ask for write permissions to the external storage
            final Object result = o;
            // Write permission is requested first, because the zip is moved into the public
            // Downloads folder.
            Dexter.withActivity(a).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new BaseMultiplePermissionsListener() {
                        @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (!report.areAllPermissionsGranted()) {
                                showError(a, null, a.getString(R.string.EXPORT_CANNOT_SAVE_BECAUSE_PERMISSIONS));
                            } else {
                                try {
                                    File dirDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    File fileDownload = new File(dirDownload, ((File)result).getName());
                                    // The parent folder is created and any same-named file
                                    // deleted, because commons-io moveFile refuses an existing
                                    // destination.
                                    FileUtils.forceMkdirParent(fileDownload);
                                    FileUtils.deleteQuietly(fileDownload);
                                    FileUtils.moveFile((File)result, fileDownload);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(a);
                                    // The saved location is shown as folder name plus file name,
                                    // not as a full path.
                                    builder.setMessage(a.getString(R.string.EXPORT_SAVED_IN, dirDownload.getName() + "/" + fileDownload.getName()));
                                    builder.setPositiveButton(R.string.OK, null);
                                    builder.setNeutralButton(R.string.SHARE_WITH, new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            // The moved file in Downloads is shared, not the cache
                                            // copy.
                                            share(a, fileDownload);
                                        }
                                    });
                                    builder.show();
                                } catch (IOException ee1) {
                                    Timber.e(ee1);
                                    Crashlytics.logException(ee1);
                                    showError(a, null, a.getString(R.string.EXPORT_CANNOT_SAVE) + "\n\n" + ee1.getMessage());
                                }
                            }
                        }
                    }).check();
        }
    }

    /**
     * This must run before each phase's writers advance progressCurrent. onProgressUpdate also
     * relies on progressStep being set, since getProgressBar switches on it.
     */
    public void setProgressStep(ProgressStep progressStep, long progressTotal) {
        this.progressStep = progressStep;
        this.progressCurrent = 0;
        this.progressTotal = progressTotal;
    }

    /**
     * Steps cover tables 0 to 0.1, fields 0.1 to 0.3, records 0.3 to 0.8 and files 0.8 to 1.0, and
     * a zero total counts as a finished step. Example: 250 of 1000 records gives 0.3 + 0.5 × 0.25
     * = 0.425, shown as 42.5%.
     */
    public float getProgressBar() {
        float progress = 0.0f;
        switch (progressStep) {
            case EXPORTING_TABLES:  progress = 0.0f  + 0.1f * clampZeroOne(progressTotal == 0 ? 1.0f : (float)(((double)progressCurrent)/((double)progressTotal))); break;
            case EXPORTING_FIELDS:  progress = 0.1f  + 0.2f * clampZeroOne(progressTotal == 0 ? 1.0f : (float)(((double)progressCurrent)/((double)progressTotal))); break;
            case EXPORTING_RECORDS: progress = 0.3f  + 0.5f * clampZeroOne(progressTotal == 0 ? 1.0f : (float)(((double)progressCurrent)/((double)progressTotal))); break;
            case EXPORTING_FILES:   progress = 0.8f  + 0.2f * clampZeroOne(progressTotal == 0 ? 1.0f : (float)(((double)progressCurrent)/((double)progressTotal))); break;
        }
        return clampZeroOne(progress);
    }

    /**
     * Each row becomes one JSON object whose keys are column names and whose values follow the
     * SQLite storage type: integers as long, floats as double, other types read as strings. The
     * counter rises once per row.
     */
    private void writeJsonArrayFromCursor(JsonWriter w, Cursor cursor, String[] exclude) throws IOException {
        // A null exclude list means every column is written.
        if (exclude == null) exclude = new String[]{};
        Set<String> ex = new HashSet<>(Arrays.asList(exclude));
        String[] columnNames = Syncone.getColumnsNames(cursor);
        int columnCount = cursor.getColumnCount();
        w.beginArray();
        while (cursor.moveToNext()) {
            w.beginObject();
            for (int i = 0; i < columnCount; i++) {
                if (ex.contains(columnNames[i])) continue;
                w.name(columnNames[i]);
                try {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            w.value(cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            w.value(cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            w.value(cursor.getDouble(i));
                            break;
                        default:
                            w.value(cursor.getString(i));
                    }
                } catch (Exception ex1) {
                    // Keeps the key paired with a value when the read fails.
                    w.value(""); // serve per evitare che la colonna salti
                }
            }
            w.endObject();
            progressCurrent++;
            if (progressCurrent % PROGRESS_EVERY == 0) publishProgress();
        }
        cursor.close();
        w.endArray();
    }
    
    /**
     * Each row becomes an insert command with its gguid, tid, eli, arc, ut and uta values copied
     * out; the finally block closes the cursor whether or not writing fails.
     */
    private void writeSyncBoxFromCursor(JsonWriter w, Cursor cursor, String tablename) throws IOException {
        try {
        String[] columnNames = Syncone.getColumnsNames(cursor);
        int columnCount = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            // ottengo tutti i valori
            ContentValues cv = Syncone.toCV(cursor, columnCount, columnNames);
            w.beginObject();
            w.name("gguid").value(cv.getAsString("gguid"));
            w.name("tid").value(cv.getAsLong("tid"));
            w.name("eli").value(cv.getAsLong("eli"));
            w.name("arc").value(cv.getAsLong("arc"));
            w.name("ut").value(cv.getAsString("ut"));
            w.name("uta").value(cv.getAsString("uta"));
            w.name("tablename").value(tablename);
            w.name("command").value("insert");
            // cvalues holds the whole row as a JSON string, not as a nested object.
            w.name("cvalues").value(SynconeJSONUtils.toJSONObject(cv).toString());
            w.endObject();
            progressCurrent++;
            if (progressCurrent % PROGRESS_EVERY == 0) publishProgress();
        }
        } finally {
            cursor.close();
        }
    }
    
    /**
     * For each row and each file or image field, the field value is parsed as JSON. A non-blank
     * gguidfile yields one metadata object, and the stored file, when it exists, is copied into
     * the zip.
     */
    private void writeFilesFromCursor(JsonWriter w, Cursor cursor, String tablename, List<ContentValues> fields, ZipOutputStream zup, SynconeFileManager fileManager) throws IOException {
        try {
        String[] columnNames = Syncone.getColumnsNames(cursor);
        int columnCount = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            // ottengo tutti i valori
            ContentValues cv = Syncone.toCV(cursor, columnCount, columnNames);
            for (ContentValues f : fields) {
                try {
                    // se il campo è "file" o "img" provo a prendere il json
                    String fieldname = f.getAsString("fieldname");
                    // A field missing from this row is skipped.
                    if (!cv.containsKey(fieldname)) continue;
                    // A value that does not parse as a JSON object throws JSONException, which is
                    // caught below, so only that field is skipped.
                    JSONObject json = new JSONObject(cv.getAsString(fieldname));
                    String gguid = json.optString("gguidfile", "").trim(); // GET GGUID
                    String filename = json.optString("nomefile", "");
                    // A blank gguid means this field has no attachment.
                    if (!StringUtils.isNotBlank(gguid)) continue; // se non c'è un file allegato con questo campo vado avanti
                    // registro il filename nel file json
                    w.beginObject();
                    w.name("gguidrif").value(gguid);
                    w.name("filename").value(filename);
                    w.name("tablename").value(tablename);
                    w.name("fieldname").value(fieldname);
                    w.name("gguidrec").value(cv.getAsString("gguid"));
                    // Type 1 marks an image field and 2 any other file field.
                    w.name("type").value(SynconeCampo.isImage(f.getAsInteger("fieldtype")) ? 1 : 2);
                    w.endObject();
                    // copio il file zippato
                    String extension = org.apache.commons.io.FilenameUtils.getExtension(filename).trim();
                    // The entry name is the gguid plus the original extension; for example "abc"
                    // with "photo.JPG" gives "abc.JPG", and a name with no extension gives just
                    // "abc".
                    String zipName = gguid + (StringUtils.isBlank(extension) ? "" : "." + extension);
                    File fileFound = fileManager.getFileForGGUID(gguid);
                    // The metadata object is already written, so an attachment missing locally
                    // stays listed but gets no zip entry.
                    if (fileFound == null || !fileFound.exists()) continue;
                    try {
                        // A ZipException, such as a duplicate entry name when two fields share a
                        // gguid, is ignored so the remaining files are still added.
                        zup.putNextEntry(new ZipEntry(zipName));
                        FileInputStream fi = new FileInputStream(fileFound);
                        try { IOUtils.copy(fi, zup); } finally { fi.close(); }
                    } catch (ZipException ignored) {
                    }
                } catch (JSONException ignored) {
                }
            }
            // Progress advances once per row, however many attachments the row had.
            progressCurrent++;
            if (progressCurrent % PROGRESS_EVERY == 0) publishProgress();
        }
        } finally {
            cursor.close();
        }
    }

    /**
     * Welcome files are read from the database folder; nothing is written when the folder is
     * missing or cannot be listed.
     */
    private void writeWelcomeFiles(JsonWriter w, ZipOutputStream zup, SynconeFileManager fileManager) throws IOException {
        File[] welcomeFiles = fileManager.getDatabaseFolder().exists() && fileManager.getDatabaseFolder().isDirectory() ? fileManager.getDatabaseFolder().listFiles() : null;
        if (welcomeFiles == null) return;
        for (File f : welcomeFiles) {
            // Names such as "welcome" or "welcome2" match, but "welcome.png" does not because
            // nothing may follow the digits.
            if (!f.getName().matches("^welcome[0-9]*$")) continue; // only welcome files
            if (!f.exists() || !f.isFile()) continue;
            // The extension comes from the guessed MIME type: PNG, JPEG and GIF get png, jpg and
            // gif, and anything else gets none.
            String mimeType = SynconeFileManager.guessFileMimeType(f, null);
            String extension = "";
            if (mimeType != null) switch (mimeType) {
                case "image/png": extension = "png"; break;
                case "image/jpg":
                case "image/jpeg":extension = "jpg"; break;
                case "image/gif":extension = "gif"; break;
            }
            String zipName = f.getName() + (StringUtils.isNotBlank(extension) ? "." + extension : "");
            // registro il filename nel file json
            w.beginObject();
            w.name("gguidrif").value(f.getName());
            w.name("filename").value(zipName);
            w.name("tablename").value("*welcome*");
            w.name("fieldname").value("");
            w.name("gguidrec").value("");
            // Welcome entries are always marked as images.
            w.name("type").value(1);
            w.endObject();
            // copio il file zippato
            try {
                zup.putNextEntry(new ZipEntry(zipName));
                FileInputStream fi = new FileInputStream(f);
                try { IOUtils.copy(fi, zup); } finally { fi.close(); }
            } catch (ZipException ignored) { }
        }
    }

    /**
     * Keeps a value within 0 to 1, so an overshoot of progressCurrent past progressTotal still
     * shows at most 100%.
     */
    private static float clampZeroOne(float value) { return Math.min(Math.max(value, 0.0f), 1.0f); }

    private static long countRecords(Syncone dbone, String tableName) {
        // The table name is concatenated into the SQL; a missing result row counts as zero.
        ContentValues cv = Syncone.getFirst(dbone.modelForQuery("SELECT COUNT(*) AS c FROM " + tableName));
        return cv != null ? cv.getAsLong("c") : 0L;
    }

    private static void share(Context a, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The authority string must match a FileProvider declared for the app, otherwise
        // getUriForFile fails.
        final Uri uri = FileProvider.getUriForFile(a, "info.done.reportone.provider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // A generic binary type is used so any app that takes files can receive the archive.
        intent.setType("application/octet-stream");
        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(Intent.createChooser(intent, a.getString(R.string.SHARE_WITH)));
    }

    private static void showError(Context a, String title, String message) {
        AlertDialog.Builder ab = new AlertDialog.Builder(a);
        // The title may be null, which leaves the dialog without a title.
        ab.setTitle(title);
        ab.setMessage(message);
        ab.setPositiveButton(R.string.OK, null);
        ab.show();
    }

}
