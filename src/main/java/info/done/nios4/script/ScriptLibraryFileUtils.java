/*
 * Lets a script save a text file to the public documents folder, or the downloads folder below API
 * level 19, and then offers to share or open it. writeFileToDocumentsFolder posts the work to the
 * UI thread, asks for the write-storage permission through Dexter, and yields the script thread.
 * The UI-thread code resumes the script with no value on success, or with a message string that
 * the caller raises as a LuaError. The private helper writes the file and shows the follow-up
 * dialog.
 */
package info.done.nios4.script;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;

import info.done.nios4.R;
import info.done.nios4.utils.io.FilenameUtils;
import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;

import timber.log.Timber;

public final class ScriptLibraryFileUtils {
	// trying to save file
	public static void writeFileToDocumentsFolder(final WeakReference<FragmentActivity> activityRef, final Script script, final String givenFilename, final String data) {

		// The permission request and the dialog run on the UI thread, while the script thread
		// waits in yield() below until resume() is called.
		script.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				final Activity activity = activityRef.get();
				// A collected activity resumes the script with no error value, so the call returns
				// normally and no file is written.
				if(activity == null) {
					script.resume();
				} else {

					Dexter.withActivity(activity)
					.withPermissions(
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.withListener(new BaseMultiplePermissionsListener() {
						@Override
						public void onPermissionsChecked(MultiplePermissionsReport report) {
							if(report.areAllPermissionsGranted()) {
								try {
									writeFileToDocumentsFolderWithoutCheckingPermissions(activity, givenFilename, data);
									script.resume();
								} catch (IOException e) {
									Timber.e(e);
									Crashlytics.logException(e);
									// Resuming with a string makes yield() return a non-nil value,
									// which becomes a LuaError carrying this localized message.
									script.resume(LuaValue.valueOf(activity.getString(R.string.SCRIPT_FILE_CANNOT_SAVE)));
								}
							} else {
								script.resume(LuaValue.valueOf(activity.getString(R.string.SCRIPT_FILE_CANNOT_SAVE_BECAUSE_PERMISSIONS)));
							}
						}
					}).check();
				}
			}
		});
		// arg1() is nil when resume() had no arguments, that is, after a successful write or when
		// the activity was gone.
		LuaValue err = script.yield().arg1();
		if(!err.isnil()) {
			throw new LuaError(err.tojstring());
		}
	}

	private static void writeFileToDocumentsFolderWithoutCheckingPermissions(final Context baseContext, final String givenFilename, final String data) throws IOException {

		final String filename = FilenameUtils.sanitizeFilename(givenFilename);

		final File dirToSave;
		if (Build.VERSION.SDK_INT >= 19) {
			dirToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		} else {
			dirToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}

		final File file = new File(dirToSave, filename);
		// Creates the target folder if it is missing, and throws IOException if it cannot, which
		// the caller reports as a failed save.
		FileUtils.forceMkdirParent(file);

		// save file
		final FileOutputStream model_writer = new FileOutputStream(file);
		try {
			// Written as UTF-8, and FileOutputStream opens without append, so an existing file
			// with the same name is overwritten.
			IOUtils.write(data, model_writer, Charset.forName("UTF-8"));
		} finally {
			// Closing in finally releases the stream even when the write throws, and the exception
			// still propagates to the caller.
			model_writer.close();
		}

		// show dialog asking the user what to do with the saved file
		final AlertDialog.Builder builder = new AlertDialog.Builder(baseContext);

		// Example: a file named report.txt in the documents folder gives "Documents/report.txt"
		// for the message.
		final String saveFolderName = dirToSave.getName() + "/" + file.getName();

		builder.setMessage(baseContext.getString(R.string.SCRIPT_FILE_SAVED_IN, saveFolderName));
		builder.setNeutralButton(R.string.DISMISS, null);
		builder.setNegativeButton(R.string.SCRIPT_FILE_SAVED_SHARE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// share
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// A FileProvider content URI lets the receiving app read the file through the
				// granted permission; getUriForFile throws if this authority is not configured for
				// a provider.
				final Uri contentUri = FileProvider.getUriForFile(baseContext, "info.done.reportone.provider", file);

				sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				sendIntent.setType(SynconeFileManager.guessFileMimeType(file, null));
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				baseContext.startActivity(Intent.createChooser(sendIntent, baseContext.getString(R.string.SHARE_WITH)));
			}
		});
		builder.setPositiveButton(R.string.SCRIPT_FILE_SAVED_OPEN, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// open
				final Intent intd = new Intent(Intent.ACTION_VIEW);
				final Uri contentUri = FileProvider.getUriForFile(baseContext, "info.done.reportone.provider", file);
				intd.setDataAndType(contentUri, SynconeFileManager.guessFileMimeType(file, null));
				// Both read and write grants are given, so the app that opens the file may also
				// edit it.
				intd.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				baseContext.startActivity(Intent.createChooser(intd, baseContext.getString(R.string.OPEN_WITH)));
			}
		});

		// Called only from the permission callback, which already runs on the UI thread, so the
		// dialog can be shown directly.
		builder.show();
	}

}
