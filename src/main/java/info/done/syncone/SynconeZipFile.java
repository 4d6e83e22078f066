/*
 * Opens a sync archive from a stream or a downloaded URL and reads its JSON data entry and
 * attached files. Either input is first saved to a randomly named file in the app's private files
 * directory, and that file is then opened as a zip. open() keeps the entry named DATA_FILENAME
 * apart from the others and fails if it is missing. Callers then use parseData and extractFile,
 * and must call dispose to close the zip and delete the temporary file.
 */
package info.done.syncone;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SynconeZipFile {

    public static final String DATA_FILENAME = "estrazione.txt";
    public static final int DOWNLOAD_TIMEOUT_MS = 120000;

    private File file;

    /**
     * An InputStream is copied to disk. Any other object is treated as a URL string and
     * downloaded.
     */
    public static SynconeZipFile load(Context context, Object input) throws Exception {
        if (input instanceof InputStream) {
            return new SynconeZipFile(context, (InputStream) input);
        } else {
            return new SynconeZipFile(context, input.toString());
        }
    }

    private ZipFile zip;
    /**
     * Non-directory entries other than the data file, indexed by their full path inside the
     * archive.
     */
    private Map<String, ZipEntry> zipEntries = new HashMap<>();
    private ZipEntry zipDataEntry = null;

    private SynconeZipFile(Context context, InputStream inputStream) throws Exception {
        try {
            file = context.getFileStreamPath(UUID.randomUUID().toString());
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                IOUtils.copy(inputStream, outputStream);
                // The explicit closes let a failed flush on close surface as an IOException. The
                // finally block covers the paths where they were not reached.
                inputStream.close();
                outputStream.close();
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
        } catch (IOException e) {
            if (file != null) file.delete();
            throw new Exception(e);
        }

        open();
    }

    private SynconeZipFile(Context context, String url) throws Exception {
        file = downloadFileFromURL(context, url);
        open();
    }

    private void open() throws Exception {
        try {
            zip = new ZipFile(file, ZipFile.OPEN_READ);

            // This local shadows the field, which is why the map is reached through
            // this.zipEntries.
            Enumeration<?> zipEntries = zip.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipEntries.nextElement();

                if (entry.isDirectory()) continue;

                if (entry.getName().equals(DATA_FILENAME)) {
                    zipDataEntry = entry;
                } else {
                    this.zipEntries.put(entry.getName(), entry);
                }
            }
        } catch (IOException e) {
            dispose();
            throw new Exception(e);
        }

        // An archive without the data entry is disposed, so the temporary file does not remain on
        // disk.
        if (zipDataEntry == null) {
            dispose();
            throw new Exception("JSON data file not found in archive");
        }
    }

    public JSONObject parseData() throws Exception {
        JSONObject data;
        try {
            // The whole entry is read into memory as one UTF-8 string. A large archive can
            // therefore run out of memory, which is logged to Crashlytics and rethrown as an
            // Exception.
            data = new JSONObject(IOUtils.toString(zip.getInputStream(zipDataEntry), "UTF-8"));
        } catch (OutOfMemoryError oome) {
            Exception e = new Exception("Out of memory while reading sync data: " + StringUtils.defaultIfBlank(file.getName(), "\u2422"), oome);
            Crashlytics.logException(e);
            throw e;
        }
        return data;
    }

    /**
     * Returns false for a name not in the archive or on any I/O error, and true once the entry has
     * been copied fully.
     */
    public boolean extractFile(String zipName, File destination) {
        ZipEntry entry = zipEntries.get(zipName);
        if (entry == null) return false;

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = zip.getInputStream(entry);
            out = new FileOutputStream(destination);
            IOUtils.copy(in, out);
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    public void dispose() {
        if (zip != null) try {
            zip.close();
        } catch (IOException ignored) {
        }
        if (file != null && file.exists()) file.delete();
    }

    /**
     * Both the connect and the read timeout are two minutes.
     */
    private File downloadFileFromURL(final Context context, String sUrl) throws IOException {
        File file = null;
        URL url = new URL(sUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
        c.setReadTimeout(DOWNLOAD_TIMEOUT_MS);

        FileOutputStream fos = null;
        InputStream is = null;
        try {
            file = context.getFileStreamPath(UUID.randomUUID().toString());
            fos = new FileOutputStream(file);
            is = c.getInputStream();

            byte[] buffer = new byte[8192];
            int len, completed;
            // HttpURLConnection returns -1 when the server sends no length, and that value is
            // passed to progress events unchanged.
            int contentLength = c.getContentLength();

            // REQUEST_SENT is posted once, when the first chunk arrives. After every chunk, a
            // REQUEST_RECEIVING event carries the running byte count, for example 8192 then 16384.
            for (completed = 0; (len = is.read(buffer)) > 0; ) {
                if (completed == 0) EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_SENT));
                fos.write(buffer, 0, len);
                completed += len;
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_RECEIVING, completed, contentLength));
            }

            is.close();
            fos.close();
        } catch (Exception e) {
            IOUtils.closeQuietly(is);
            if (fos != null) fos.close();
            // On any failure the partial file is deleted and the exception is rethrown, so no file
            // is returned.
            if (file != null) file.delete();
            throw e;
        }

        return file;
    }

}
