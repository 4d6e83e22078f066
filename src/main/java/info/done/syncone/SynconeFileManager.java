/*
 * Keeps the files attached to database fields in one flat folder per database, finding each file
 * by the gguid stored in the field's JSON value. The constructor creates that folder and moves in
 * files from an older cache location and from any subfolders. getFileForCampo maps a gguid to a
 * path through getFileForGGUID and then answers the callback at once or starts a DownloadTask.
 * enqueueUploadForGGUID records files in the so_fm_queue table, and uploadQueue starts an
 * UploadQueueTask that posts each queued file and then deletes its row or raises its retry count.
 * The two static task fields are shared by all instances, so starting a download or an upload
 * cancels the one already running.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;

import info.done.nios4.master.Database;
import info.done.nios4.utils.network.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class SynconeFileManager
{
	/**
	 * Holds the most recently started download for every instance; download() cancels it before
	 * replacing it, and downloadCancel() clears it.
	 */
	private static DownloadTask downloadTask = null; // only one download at a time!
	/**
	 * Holds the most recently started queue upload for every instance; uploadQueue() cancels it
	 * before starting another.
	 */
	private static UploadQueueTask uploadQueueTask = null; // only one upload at a time!

	/**
	 * One row per file, because gguidfile is the primary key. The forward reference to
	 * TABLE_QUEUE_NAME compiles because that constant is inlined at compile time.
	 */
	private static final String TABLE_QUEUE_CREATE = "CREATE TABLE IF NOT EXISTS "+SynconeFileManager.TABLE_QUEUE_NAME+"(gguidfile TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', tid INTEGER NOT NULL DEFAULT 0, retries INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (gguidfile))";
	public static final String TABLE_QUEUE_NAME = "so_fm_queue";
	/**
	 * Key read from a field's JSON value; it is spelled the same as the queue table's gguidfile
	 * column.
	 */
	public static final String KEY_GGUIDFILE = "gguidfile";
	public static final String KEY_NOMEFILE = "nomefile";
	public static final String TABLE_QUEUE_KEY_GGUIDFILE = "gguidfile";
	public static final String TABLE_QUEUE_KEY_RETRIES = "retries";
	public static final String TABLE_QUEUE_KEY_TID = "tid";
	public static final String TABLE_QUEUE_KEY_TYPE = "type";

	// the folder in which the files are stored
	private File databaseFolder;
	/**
	 * Supplies the database name used in the folder path, the local flag that disables server
	 * access, and the Syncone used for URLs and the queue table.
	 */
	private final Database database;

	/**
	 * Migration runs on every construction, and get() builds a new instance each time, so the
	 * old-folder checks repeat on each call.
	 */
	public SynconeFileManager(Context parentContext, Database database)
	{
		this.database = database;

		// user-visible files
		databaseFolder = FileUtils.getFile(ObjectUtils.firstNonNull(parentContext.getExternalFilesDir(null), parentContext.getFilesDir()), "files", database.name);
		// The folder is created before migration so that files can be renamed into it.
		databaseFolder.mkdirs();
		try {
			// migrate files from older directory
			File oldDir = FileUtils.getFile(ObjectUtils.firstNonNull(parentContext.getExternalCacheDir(), parentContext.getCacheDir()), "files", database.name);
			// Files from the older cache location are moved one at a time, and the old folder is
			// deleted only after all of them have moved.
			if (oldDir.exists())
			{
				for (File f : oldDir.listFiles()) {
					// renameTo only works within one filesystem. A failure throws, the catch below
					// logs it, and any files not yet moved stay where they were.
					if (!f.renameTo(new File(databaseFolder, f.getName()))) {
						throw new IOException("Cannot move old cache file into FM directory");
					}
				}
				FileUtils.deleteDirectory(oldDir);
			}

			// migrate files from older naming scheme
			File[] files = databaseFolder.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());
			// Flattens each subfolder into the root folder, because getFileForGGUID looks only at
			// databaseFolder/gguid.
			for (File dir : files) {
				// Passing null extensions with recursion enabled lists every file at any depth
				// below dir.
				for (File f : FileUtils.listFiles(dir, null, true)) {
					if (!f.renameTo(new File(databaseFolder, f.getName()))) {
						throw new IOException("Cannot move old file into root FM directory");
					}
				}
				FileUtils.deleteDirectory(dir);
			}
		} catch (Exception e) {
			// Migration errors are logged and reported but never stop construction, so the manager
			// stays usable with whatever files were moved.
			Timber.e(e);
			Crashlytics.logException(e);
		}
	}

	/**
	 * Returns a new instance each time rather than a cached one.
	 */
	public static SynconeFileManager get(Context parentContext, Database database)
	{
		return new SynconeFileManager(parentContext, database);
	}

	public File getDatabaseFolder() {
		return databaseFolder;
	}

	// delivers the file of this campo to the callback, downloading it first if needed
	public void getFileForCampo(Context parentContext, SynconeCampo campoFile, WeakReference<FileCallback> cb)
	{
		getFileForCampo(parentContext, campoFile, null, cb);
	}

	/**
	 * Checks run in this order: no gguid gives an error with null; an existing file is delivered
	 * at once; a local database gives FileNotFoundException; a missing URL gives an error with
	 * null; anything else starts a download into the expected path. Each branch rereads the weak
	 * reference, so a callback that has been collected is skipped quietly.
	 */
	public void getFileForCampo(Context parentContext, SynconeCampo campoFile, String gguidOverride, WeakReference<FileCallback> cb)
	{
		File finalFile = getFileForCampo(campoFile, gguidOverride);
		if (finalFile == null) {
			Timber.w("File not found in campo %s.%s", campoFile.getNomeTabella(), campoFile.getNomeCampo());
			if (cb.get() != null) {
				cb.get().onFileManagerError(null);
			}
		} else if (finalFile.exists()) {
			Timber.w("File already downloaded for campo %s.%s: %s", campoFile.getNomeTabella(), campoFile.getNomeCampo(), finalFile.getAbsolutePath());
			if (cb.get() != null) {
				cb.get().onFileManagerFile(finalFile);
			}
		} else if (database.local) {
			Timber.w("File missing for campo %s.%s", campoFile.getNomeTabella(), campoFile.getNomeCampo());
			if (cb.get() != null) {
				cb.get().onFileManagerError(new FileNotFoundException());
			}
		} else {
			String url = getServerURLForCampo(parentContext, campoFile, gguidOverride, false);
			if (url == null) {
				Timber.w("Cannot get file URL for campo %s.%s", campoFile.getNomeTabella(), campoFile.getNomeCampo());
				if (cb.get() != null) {
					cb.get().onFileManagerError(null);
				}
			} else {
				// Any download already running, for any field, is cancelled here.
				download(url, finalFile, cb);
			}
		}
	}

	public File getFileForCampo(SynconeCampo campoFile)
	{
		return getFileForCampo(campoFile, null);
	}

	/**
	 * A non-null override wins over the gguid stored in the field.
	 */
	public File getFileForCampo(SynconeCampo campoFile, String gguidOverride)
	{
		String gguid = gguidOverride != null ? gguidOverride : getFileGGUIDForCampo(campoFile);
		if (gguid == null) {
			return null;
		}

		return getFileForGGUID(gguid);
	}

	/**
	 * Rejects gguids that resolve outside the folder. For example, "../x" canonicalises to a
	 * sibling of databaseFolder, and null is returned.
	 */
	public File getFileForGGUID(String gguid) {
		File file = FileUtils.getFile(databaseFolder, gguid);
		try {
			// The appended separator keeps a sibling folder that shares the prefix, such as
			// ".../db2" next to ".../db", from passing the check.
			String basePath = databaseFolder.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				Timber.w("File GGUID outside of FM directory: %s", gguid);
				return null;
			}
		} catch (IOException e) {
			Timber.e(e);
			return null;
		}
		return file;
	}

	/**
	 * Builds the file_download URL with the gguid and thumb=1 or thumb=0. It returns null for
	 * local databases or when no gguid can be found.
	 */
	public String getServerURLForCampo(Context parentContext, SynconeCampo campoFile, String gguidOverride, boolean thumb)
	{
		if (database.local) {
			return null;
		}

		String gguid = gguidOverride != null ? gguidOverride : getFileGGUIDForCampo(campoFile);
		if (gguid == null) {
			return null;
		}

		Uri.Builder builder = database.syncone(parentContext).prepareURL("file_download");
		builder.appendQueryParameter("gguid", gguid);
		builder.appendQueryParameter("thumb", thumb ? "1" : "0");
		return builder.build().toString();
	}

	// get the GGUID from a filemanager field
	public String getFileGGUIDForCampo(SynconeCampo campoFile)
	{
		return getFileGGUIDFromCampoValue(campoFile.getUnpackedJsonField());
	}

	/**
	 * Accepts a JSONObject or any value whose toString parses as JSON. Unparseable input, or a
	 * missing or blank gguid (optString gives "" when the key is absent), returns null.
	 */
	public String getFileGGUIDFromCampoValue(Object value)
	{
		if (value == null) {
			return null;
		}

		// get the gguid from the json info
		JSONObject valueObject;
		if (value instanceof JSONObject) {
			valueObject = (JSONObject) value;
		} else try {
			valueObject = new JSONObject(value.toString());
		} catch (JSONException e) {
			return null;
		}
		String gguid = valueObject.optString(KEY_GGUIDFILE);
		if (StringUtils.isBlank(gguid)) {
			return null;
		}

		return gguid;
	}

	/**
	 * Reads the display name from the field JSON, returning null when the value or the name is
	 * absent or blank.
	 */
	public String getFileNameForCampo(SynconeCampo campoFile)
	{
		JSONObject valueObject = campoFile.getUnpackedJsonField();
		if (valueObject == null) {
			return null;
		}

		String value = valueObject.optString(KEY_NOMEFILE);
		if (StringUtils.isBlank(value)) {
			return null;
		}

		return value;
	}

	/**
	 * Static, so there is one download at a time across all managers, and the previous task is
	 * cancelled before the new one starts.
	 */
	private static void download(String uri, File dest, WeakReference<FileCallback> listener)
	{
		downloadCancel();

		downloadTask = new DownloadTask(uri, dest, listener);
		downloadTask.execute();
	}

	/**
	 * cancel(true) may interrupt the worker; the read loop also checks isCancelled and deletes the
	 * partial file.
	 */
	public static void downloadCancel()
	{
		if (downloadTask != null && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
		}

		downloadTask = null;
	}

	public void enqueueUploadForCampo(Context parentContext, SynconeCampo campoFile) {
		enqueueUploadForGGUID(parentContext, getFileGGUIDForCampo(campoFile), SynconeCampo.isImage(campoFile.getTipoCampo()));
	}

	/**
	 * Returns quietly when the gguid is blank, resolves outside the folder, or names a missing
	 * file, so only files that exist are queued.
	 */
	public void enqueueUploadForGGUID(Context parentContext, String gguid, boolean isImage)
	{
		if (StringUtils.isBlank(gguid)) {
			return;
		}

		File finalFile = getFileForGGUID(gguid);

		if (finalFile == null || !finalFile.exists()) {
			return;
		}

		Timber.i("Upload queue push: %s", finalFile.getAbsolutePath());

		Syncone syncone = database.syncone(parentContext);

		// openDatabase reports whether this call opened the database, so it is closed afterwards
		// only in that case, and a connection the caller already holds stays open.
		boolean databaseNeedsClosing = syncone.openDatabase();
		// The queue table is created lazily here, on the first enqueue.
		syncone.getSQLiteDatabase().execSQL(TABLE_QUEUE_CREATE);

		// delete any other instances of the queue for the same file if present
		syncone.getSQLiteDatabase().delete(
				TABLE_QUEUE_NAME,
				TABLE_QUEUE_KEY_GGUIDFILE+" = ?",
				new String[] { gguid });

		// queue for upload
		ContentValues val = new ContentValues();
		val.put(TABLE_QUEUE_KEY_GGUIDFILE, gguid);
		val.put(TABLE_QUEUE_KEY_TYPE, isImage ? "image" : "file");
		val.put(TABLE_QUEUE_KEY_TID, SynconeUtils.getTidNow());
		val.put(TABLE_QUEUE_KEY_RETRIES, 0);
		// The delete above keeps this insert from clashing with the primary key. It also resets
		// retries to 0 and the tid to now for a file that is queued again.
		syncone.getSQLiteDatabase().insert(TABLE_QUEUE_NAME, null, val);
		if (databaseNeedsClosing) syncone.closeDatabase();
	}

	/**
	 * A running upload is always cancelled. A new one starts only for a non-local database with a
	 * network, so in every other case nothing is left uploading.
	 */
	public void uploadQueue(Context parentContext)
	{
		if (uploadQueueTask != null && !uploadQueueTask.isCancelled()) {
			uploadQueueTask.cancel(true);
		}

		if (!database.local) {
			if (NetworkUtils.isConnected(parentContext)) {
				uploadQueueTask = new UploadQueueTask(parentContext, database);
				uploadQueueTask.execute();
			} else {
				Timber.w("Skipping uploading queued files because network unavailable...");
			}
		}
	}

	/**
	 * Writes the stream under a fresh random gguid rather than the field's current one and returns
	 * that gguid for the caller to store. Only the output stream is closed here; the input stream
	 * is not.
	 */
	public String writeFileForCampo(SynconeCampo campoFile, InputStream data) throws IOException
	{
		String tempName = SynconeUtils.randomGguid();
		File finalFile = getFileForCampo(campoFile, tempName);
		if (finalFile == null) {
			throw new FileNotFoundException();
		}

		FileUtils.forceMkdirParent(finalFile);

		OutputStream output = new FileOutputStream(finalFile);
		try {
			IOUtils.copy(data, output);
		} finally {
			output.close();
		}

		return tempName;
	}

	/**
	 * Guesses the filename from the given parameters. It uses the following data sources (in descending priority order):
	 * <ol><li>MIME type detected from binary data</li>
	 * <li>extension of the file name</li>
	 * <li>file name</li>
	 * <li>alternative file name</li></ol>
	 *
	 * @param blob binary data
	 * @param fileName target filename
	 * @param alternativeFileName filename to be used if no other filename can be detected
	 * @return detected/guessed filename or null
	 */
	public static String guessFileName(File blob, String fileName, String alternativeFileName)
	{
		// decode filenames just in case...
		if (fileName != null) try {
			// A name that fails to decode keeps its raw form, because the exception is ignored.
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} catch (Exception e) {}

		String fileExt = null;
		// Content sniffing only; null is passed as the name so that the extension cannot override
		// the data.
		String mimeType = guessFileMimeType(blob, null);
		if (mimeType != null) {
			fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		}
		if (StringUtils.isBlank(fileExt)) {
			// fallback #1: get extension from file name
			fileExt = sanitizeFileName(FilenameUtils.getExtension(fileName));
		}

		// getName drops any directory part, and sanitizing replaces reserved characters with '-'.
		String baseName = sanitizeFileName(FilenameUtils.getName(fileName));
		if (StringUtils.isNotBlank(fileExt))
		{
			// Swaps the extension. For example, "report.txt" whose data sniffs as PDF gives base
			// "report" and result "report.pdf".
			String baseName2 = FilenameUtils.getBaseName(baseName);
			if (StringUtils.isBlank(baseName2)) {
				baseName2 = baseName; // FilenameUtils haven't stripped anything: file starts with '.' or there's no file base name
			}
			// Falls back to the alternative name when no base is left. For example, a null
			// fileName with extension "png" and alternative "img" gives "img.png".
			baseName = StringUtils.defaultIfBlank(baseName2, sanitizeFileName(alternativeFileName)) +"."+ fileExt;
		} else {
			baseName = StringUtils.defaultIfBlank(baseName, sanitizeFileName(alternativeFileName));
		}
		return baseName;
	}

	/**
	 * Guesses the MIME type from the given parameters. It uses the following data sources (in descending priority order):
	 * <ol><li>MIME type detected from binary data</li>
	 * <li>MIME type detected from file name</li></ol>
	 *
	 * @param blob binary data
	 * @param fileName target filename
	 * @return detected/guessed MIME type or null
	 */
	public static String guessFileMimeType(File blob, String fileName)
	{
		// decode filenames just in case...
		if (fileName != null) try {
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} catch (Exception e) {}

		String mimeType = null;
		// guessContentTypeFromStream needs a stream that supports mark and reset, which
		// BufferedInputStream provides; read errors leave mimeType null.
		if (blob != null) try {
			BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(blob));

			mimeType = URLConnection.guessContentTypeFromStream(bufferedInputStream);
			bufferedInputStream.close();
		} catch (IOException e) {}
		// The name-based lookup is used only when sniffing found nothing.
		if (StringUtils.isBlank(mimeType)) {
			// fallback #1: get MIME type from file extension
			String fileExt = FilenameUtils.getExtension(fileName);
			if (StringUtils.isNotBlank(fileExt)) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
			}
		}
		return mimeType;
	}

	public static String sanitizeFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Replaces : \ / * " ? | < > and ' with '-', so "a/b:c?.txt" becomes "a-b-c-.txt".
		return fileName.replaceAll("[:\\\\/*\"?|<>\']", "-");
	}

	/**
	 * DownloadTask delivers these callbacks through AsyncTask's progress and completion hooks.
	 */
	public interface FileCallback {
		void onFileManagerFile(File file);
		void onFileManagerDownloadProgress(int downloaded, int total);
		void onFileManagerError(Exception e);
	}

	/**
	 * The result is a File on success or an Exception on failure, and null when a download is
	 * cancelled mid-stream. Cancelled tasks skip onPostExecute in AsyncTask, so the listener then
	 * hears nothing.
	 */
	private static class DownloadTask extends AsyncTask<Void, Integer, Object> {
		private final String url;
		private final File destination;
		private final WeakReference<FileCallback> listener;

		public DownloadTask(String url, File dest, WeakReference<FileCallback> listener) {
			this.url = url;
			this.destination = dest;
			this.listener = listener;
		}

		@Override
		protected Object doInBackground(Void... params) {
			Timber.i("Download started: %s", url);
			Timber.i("Downloading into: %s", destination.getAbsolutePath());

			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;

			try {
				URL downloadUrl = new URL(url);
				connection = (HttpURLConnection) downloadUrl.openConnection();

				// (!) no timeout

				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// The error is returned rather than thrown so that onPostExecute passes it on.
					// Nothing has been written yet, so there is nothing to delete.
					return new IOException("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				}

				// this will be useful to display download percentage
				int lengthOfFile = connection.getContentLength();
				// getContentLength returns -1 when the length is unknown, and progress is then
				// never published.
				if (lengthOfFile > 0) {
					publishProgress(0, lengthOfFile);
				}

				// download the file
				input = connection.getInputStream();
				FileUtils.forceMkdirParent(destination);
				output = new FileOutputStream(destination);

				// Bytes are copied in 16 KB chunks, and cancellation is checked after each read.
				byte data[] = new byte[16 * 1024]; // 16KB buffer
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1)
				{
					// allow canceling download
					if (isCancelled()) {
						Timber.w("Download canceled: %s", url);
						input.close();
						// The partial file is removed so that a later getFileForCampo cannot
						// mistake it for a finished download.
						FileUtils.deleteQuietly(destination);
						return null;
					}

					total += count;
					if (lengthOfFile > 0) {
						// Progress is reported as (bytes so far, total), with the running long
						// total narrowed to int.
						publishProgress((int) total, lengthOfFile);
					}
					output.write(data, 0, count);
				}

				Timber.v("Download completed: %s", url);
				// Returning the destination lets onPostExecute tell success apart from the
				// Exception results.
				return destination;
			} catch (Exception e) {
				Timber.e(e);
				// The destination is deleted only if writing had begun, so a failure before the
				// file was opened touches nothing on disk.
				if (output != null) {
					FileUtils.deleteQuietly(destination);
				}
				return e;
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null)  {
						input.close();
					}
				} catch (IOException ignored) {}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			if (listener.get() != null) {
				listener.get().onFileManagerDownloadProgress(values[0], values[1]);
			} else {
				Timber.w("Listener weak reference is NULL, not calling");
			}
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);

			if (listener.get() != null) {
				if (o instanceof File) {
					listener.get().onFileManagerFile((File) o);
				} else if (o instanceof Exception){
					listener.get().onFileManagerError((Exception) o);
				} else {
					listener.get().onFileManagerError(null);
				}
			}
		}
	}

	/**
	 * The queue is read once, in the constructor on the calling thread, so rows added later wait
	 * for the next uploadQueue call.
	 */
	private static class UploadQueueTask extends AsyncTask<Void, Void, Void>
	{
		private final List<ContentValues> files;
		private SynconeFileManager fileManager;
		private Syncone syncone;

		public UploadQueueTask(Context parentContext, Database database)
		{
			syncone = database.syncone(parentContext);
			// Used to resolve each queued gguid to its file, applying the same containment check
			// as everywhere else.
			fileManager = database.fileManager(parentContext);

			// open database
			boolean databaseNeedsClosing = syncone.openDatabase();

			// read the model
			ListOrderedMap<String, Boolean> fieldsSelect = new ListOrderedMap<>();
			fieldsSelect.put(SynconeFileManager.TABLE_QUEUE_KEY_RETRIES, true);
			fieldsSelect.put(SynconeFileManager.TABLE_QUEUE_KEY_TID, true);
			files = syncone.modelForTable(SynconeFileManager.TABLE_QUEUE_NAME, null, fieldsSelect, null, null);
			if (databaseNeedsClosing) syncone.closeDatabase();
		}

		protected Void doInBackground(Void... none)
		{
			Timber.i("Upload started: %d file read from queue", files.size());

			// Rows are processed one by one, and a failure on one row does not stop the rows after
			// it.
			for (ContentValues file : files)
			{
				// cancel from outside
				if (isCancelled()) {
					Timber.w("Uploading task canceled");
					return null;
				}

				// read GGUID
				String currentGGUID = file.getAsString(SynconeFileManager.TABLE_QUEUE_KEY_GGUIDFILE);

				// file already gone?
				File currentFile = fileManager.getFileForGGUID(currentGGUID);
				// A null means the gguid resolves outside the folder; that row is skipped but
				// stays in the queue.
				if (currentFile == null) {
					continue;
				} else if (!currentFile.exists()) {
					// clean files without attached data in database
					boolean databaseNeedsClosing = syncone.openDatabase();
					// A queued file that no longer exists is dropped from the queue instead of
					// being retried.
					syncone.getSQLiteDatabase().delete(
							SynconeFileManager.TABLE_QUEUE_NAME,
							SynconeFileManager.TABLE_QUEUE_KEY_GGUIDFILE+" = ?",
							new String[] { currentGGUID });
					if (databaseNeedsClosing) syncone.closeDatabase();
					continue;
				}

				Timber.v("Uploading file to server: %s", currentGGUID);

				// upload to server
				Uri.Builder builder = syncone.prepareURL("file_upload");
				builder.appendQueryParameter("gguid", currentGGUID);
				builder.appendQueryParameter("type", file.getAsString(SynconeFileManager.TABLE_QUEUE_KEY_TYPE));

				HttpURLConnection connection = null;
				try {
					URL url = new URL(builder.build().toString());
					connection = (HttpURLConnection) url.openConnection();

					// (!) no timeout

					connection.setDoOutput(true);
					connection.setRequestMethod("POST");

					// The raw file bytes form the POST body.
					FileUtils.copyFile(currentFile, connection.getOutputStream());

					// server response
					JSONObject result = new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
					// getString throws when "result" is missing, so both a missing result and a
					// non-OK result reach the retry branch.
					if (!result.getString("result").equals("OK")) {
						throw new Exception("Upload failed with WS error: " + result.optInt("error", 500));
					}

					// upload completed successfully! remove from queue
					boolean databaseNeedsClosing = syncone.openDatabase();
					syncone.getSQLiteDatabase().delete(
							SynconeFileManager.TABLE_QUEUE_NAME,
							SynconeFileManager.TABLE_QUEUE_KEY_GGUIDFILE+" = ?",
							new String[] { currentGGUID });
					if (databaseNeedsClosing) syncone.closeDatabase();
				} catch (Exception e) {
					Timber.e(e);
					Timber.e("File upload failed: " + currentGGUID);

					// upload failed, try next time... increase retry counter
					ContentValues data = new ContentValues();
					// The new count is taken from the snapshot value plus one. For example, a row
					// read with retries 2 is stored as 3.
					data.put(SynconeFileManager.TABLE_QUEUE_KEY_RETRIES, file.getAsInteger(SynconeFileManager.TABLE_QUEUE_KEY_RETRIES) + 1);

					boolean databaseNeedsClosing = syncone.openDatabase();
					syncone.getSQLiteDatabase().update(SynconeFileManager.TABLE_QUEUE_NAME, data,
							SynconeFileManager.TABLE_QUEUE_KEY_GGUIDFILE+" = ?",
							new String[] { currentGGUID });
					if (databaseNeedsClosing) syncone.closeDatabase();
				} finally {
					// The connection is closed whether the upload succeeded or failed.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			return null;
		}
	}
}
