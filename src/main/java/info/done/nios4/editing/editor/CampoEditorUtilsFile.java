/*
 * Static helpers that share a field's file with other apps or copy it into the public Downloads
 * folder, reporting failures in a dialog with only an OK button. Each helper returns early if the
 * fragment is no longer added or lacks a context or activity. The permission callbacks check
 * isAdded again because they arrive after the user answers.
 */
package info.done.nios4.editing.editor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import info.done.nios4.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public final class CampoEditorUtilsFile {

	public static void valueShare(CampoEditorFragment fragment, File file, String filename, String fileType) {
		// The copy sits next to the source under the display filename, so the receiving app sees
		// that name; copyFile overwrites any file already there.
		if (file == null || !fragment.isAdded() || fragment.getContext() == null) return;
		try {
			final File dstFile = new File(file.getParent(), filename);
			FileUtils.copyFile(file, dstFile);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// FileProvider turns the file into a content URI for the given authority;
			// FLAG_GRANT_READ_URI_PERMISSION lets the chosen app open it.
			Uri fileUri = FileProvider.getUriForFile(
					fragment.getContext(),
					"info.done.reportone.provider",
					dstFile);
			sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.setType(fileType);
			fragment.startActivity(Intent.createChooser(sendIntent, fragment.getString(R.string.SHARE_WITH)));
		} catch (IOException e) {
			Timber.e(e);
			CampoEditorUtilsFile.showErrorDialog(fragment, fragment.getString(R.string.GENERIC_ERROR), fragment.getString(R.string.GENERIC_ERROR_MSG));
		}
	}

	public static void valueSaveToDevice(final CampoEditorFragment fragment, final File file, final String filename, final String fileType) {
		if (file == null || !fragment.isAdded() || fragment.getActivity() == null) return;

		// Asks for WRITE_EXTERNAL_STORAGE at runtime; only a grant leads to the copy, and a denial
		// shows an explanatory dialog.
		Dexter.withActivity(fragment.getActivity())
				.withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.withListener(new BasePermissionListener() {
					@Override
					public void onPermissionDenied(PermissionDeniedResponse response) {
						if (!fragment.isAdded()) return;
						showErrorDialog(fragment, null, fragment.getString(R.string.EDITOR_FILE_CANNOT_SAVE_BECAUSE_PERMISSIONS));
					}

					@Override
					public void onPermissionGranted(PermissionGrantedResponse response) {
						if (!fragment.isAdded()) return;
						try {
							// The destination is Downloads/filename; forceMkdirParent creates the
							// folder if it is missing, and copyFile overwrites a file of the same
							// name.
							final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
							final File dst = new File(dir, filename);
							FileUtils.forceMkdirParent(dst);
							FileUtils.copyFile(file, dst);
							final AlertDialog.Builder b = new AlertDialog.Builder(fragment.getActivity());
							// Shows a short path such as "Download/report.pdf" instead of the full
							// external path.
							b.setMessage(fragment.getString(R.string.EDITOR_FILE_SAVED_IN, dir.getName() + "/" + dst.getName()));
							b.setPositiveButton(R.string.OK, null);
							// The neutral button opens the saved copy through a chooser, granting
							// read and write access to its content URI.
							b.setNeutralButton(R.string.EDITOR_FILE_SAVED_VIEW, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW);
									Uri fileUri = FileProvider.getUriForFile(
											fragment.getActivity(),
											"info.done.reportone.provider",
											dst);
									browserIntent.setDataAndType(fileUri, fileType);
									browserIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
									fragment.startActivity(Intent.createChooser(browserIntent, fragment.getString(R.string.OPEN_WITH)));
								}
							});
							b.show();
						} catch (IOException e) {
							Timber.e(e);
							CampoEditorUtilsFile.showErrorDialog(fragment, fragment.getString(R.string.GENERIC_ERROR), fragment.getString(R.string.GENERIC_ERROR_MSG));
						}
					}
				}).check();
	}

	/**
	 * The title may be null, as the permission-denied case passes, and then no title is shown.
	 */
	public static void showErrorDialog(CampoEditorFragment fragment, String title, String text) {
		if (!fragment.isAdded() || fragment.getContext() == null) return;
		AlertDialog.Builder b = new AlertDialog.Builder(fragment.getContext());
		b.setTitle(title);
		b.setMessage(text);
		b.setPositiveButton(R.string.OK, null);
		b.show();
	}
}
