/*
 * Edits an image field whose value is a file GGUID plus a display name. On first creation both
 * come from the file manager; after recreation Icepick restores them. refreshViews asks the file
 * manager for the file without waiting, and the FileCallback methods then draw the image, update
 * download progress or show an error. Each of those paths sets the save and share buttons by
 * whether the file exists locally. Each picked image is written through the file manager and
 * recorded as temporary. Confirm deletes every temporary file except the chosen one, and clear
 * deletes them all. The field's value is sent out as a JSON string.
 */
package info.done.nios4.editing.editor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.PermissionChecker;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.sellavo.utils.ToastQueue;
import com.mvc.imagepicker.ImagePicker;
import com.squareup.picasso.Picasso;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CampoEditorImmagineFragment extends CampoEditorFragment implements SynconeFileManager.FileCallback {

	// Request codes
	private static final int REQUEST_IMAGE = 7100;

	// State
	@State String valueGGUID = null;
	@State String valueNome = null;
	/**
	 * Holds the GGUIDs of the files written by picks during this editing session, so they can be
	 * deleted later.
	 */
	@State HashSet<String> temporaryFilesGGUIDs = new HashSet<>();

	// Views
	private View buttonSave;
	private View buttonShare;
	private ImageView image;
	private TextView imageTitle;
	private TextView imageMessage;
	private MaterialProgressBar progressBar;

	private Database database;
	private SynconeFileManager fileManager;

	@Override
	protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campo_editor_immagine, container, false);

		// Restoring first lets the savedInstanceState check below keep the restored values instead
		// of reloading them from the campo.
		Icepick.restoreInstanceState(this, savedInstanceState);

		// Views
		progressBar = v.findViewById(R.id.progress_bar);
		progressBar.setProgress(0);
		buttonSave = v.findViewById(R.id.save);
		buttonShare = v.findViewById(R.id.share);
		image = v.findViewById(R.id.image);
		imageTitle = v.findViewById(R.id.image_title);
		imageMessage = v.findViewById(R.id.image_message);
		v.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valueEdit();
			}
		});
		v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valueDelete();
			}
		});
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valueSaveToDevice();
			}
		});
		buttonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valueShare();
			}
		});

		// Init state
		database = DatabaseManager.getCurrentDatabaseNN(getContext());
		fileManager = database.fileManager(getContext());
		// Reload only on first creation, because after a pick or a delete the restored values can
		// differ from what the campo stores.
		if (savedInstanceState == null) {
			valueGGUID = fileManager.getFileGGUIDForCampo(campo);
			if (valueGGUID != null) {
				String fileNameOnServer = fileManager.getFileNameForCampo(campo);
				// Keeps only the last path segment, e.g. "dir/photo.jpg" becomes "photo.jpg".
				valueNome = FilenameUtils.getName(fileNameOnServer);
			}
		}
		refreshViews();

		return v;
	}

	@SuppressWarnings("all")
	private void valueEdit() {
		// Asks for storage and camera permissions. The picker opens only when storage is granted;
		// a missing camera permission does not stop it but is passed as the picker's last flag.
		Dexter.withActivity(getActivity())
			.withPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA
			).withListener(new BaseMultiplePermissionsListener() {
				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					// The fragment may already be detached when the permission result arrives.
					if (getContext() == null) {
						return;
					}

					// Reads the actual grant state from the system rather than from the report.
					boolean haveStorage = PermissionChecker.checkSelfPermission(
							getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
							== PermissionChecker.PERMISSION_GRANTED;

					boolean haveCamera = PermissionChecker.checkSelfPermission(
							getContext(), Manifest.permission.CAMERA)
							== PermissionChecker.PERMISSION_GRANTED;

					if (!haveStorage) {
						ToastQueue.enqueue(getContext(), R.string.UNABLE_TO_COMPLETE_OPERATION, Toast.LENGTH_SHORT);
					} else {
						ImagePicker.pickImage(
								CampoEditorImmagineFragment.this,
								getString(R.string.CHOOSE_IMAGE),
								REQUEST_IMAGE,
								!haveCamera
						);
					}
				}
			})
			.check();
	}

	private void valueSaveToDevice() {
		// Uses the GGUID when the name is blank, then sanitizes the result for use as a file name.
		String saveAsName = SynconeFileManager.sanitizeFileName(StringUtils.defaultIfBlank(valueNome, valueGGUID));
		CampoEditorUtilsFile.valueSaveToDevice(this, getLocalFileOrNull(), saveAsName, "image/*");
	}

	private void valueShare() {
		String saveAsName = SynconeFileManager.sanitizeFileName(StringUtils.defaultIfBlank(valueNome, valueGGUID));
		CampoEditorUtilsFile.valueShare(this, getLocalFileOrNull(), saveAsName, "image/*");
	}

	/**
	 * Clears only the in-memory value and removes no file; getCampoEditorValue then reports null.
	 */
	private void valueDelete() {
		valueGGUID = null;
		valueNome = null;
		refreshViews();
	}

	private void refreshViews() {
		refreshLocalFileButtons();
		// A null load makes Picasso clear the view and start no request, so an old image is not
		// left showing while the new one loads.
		Picasso.with(getActivity()).load((File) null).into(image);
		imageMessage.setVisibility(View.GONE);
		imageTitle.setText(valueNome);
		imageTitle.setVisibility(!StringUtils.isBlank(valueNome) ? View.VISIBLE : View.GONE);
		if (StringUtils.isNotBlank(valueGGUID)) {
			progressBar.setProgress(0);
			// The result arrives later through the FileCallback methods. The fragment is passed as
			// a weak reference, so the pending request does not by itself keep the fragment
			// reachable.
			fileManager.getFileForCampo(getContext(), campo, valueGGUID, new WeakReference<SynconeFileManager.FileCallback>(this));
		} else {
			imageMessage.setText(R.string.EDITOR_FILE_EMPTY);
			imageMessage.setVisibility(View.VISIBLE);
		}
	}

	private void refreshLocalFileButtons() {
		// Save and share stay dimmed at alpha 0.2 and disabled until the file exists on the
		// device, for example while it is still downloading.
		boolean haveLocalFile = getLocalFileOrNull() != null;
		buttonSave.setAlpha(haveLocalFile ? 1 : 0.2f);
		buttonSave.setEnabled(haveLocalFile);
		buttonShare.setAlpha(haveLocalFile ? 1 : 0.2f);
		buttonShare.setEnabled(haveLocalFile);
	}

	@Nullable
	private File getLocalFileOrNull() {
		// The file manager is asked even when the GGUID is blank; the check below throws that
		// result away.
		File f = fileManager.getFileForCampo(campo, valueGGUID);
		if (StringUtils.isNotBlank(valueGGUID) && f != null && f.exists()) {
			return f;
		} else {
			return null;
		}
	}

	@Override
	public void onFileManagerFile(File file) {
		// Callbacks can arrive after the fragment is detached, and they are ignored then.
		if (!isAdded() || getActivity() == null) return;
		// A target height of 0 keeps the aspect ratio. Before layout the width is 0, so the popup
		// width dimension is used instead.
		int size = image.getWidth();
		if (size <= 0) size = getResources().getDimensionPixelSize(R.dimen.editor_popup_width);
		Picasso.with(getActivity()).load(file).resize(size, 0).into(image);
		refreshLocalFileButtons();
	}

	@Override
	public void onFileManagerDownloadProgress(int progress, int total) {
		if (!isAdded() || getActivity() == null) return;
		progressBar.setMax(total);
		// The animated setProgress overload exists only from API 24.
		if (Build.VERSION.SDK_INT >= 24)
			progressBar.setProgress(progress, true);
		else
			progressBar.setProgress(progress);
	}

	@Override
	public void onFileManagerError(@Nullable Exception e) {
		if (!isAdded() || getActivity() == null) return;
		if (e != null) {
			Timber.w(e);
			// For a local database the message says the file does not exist; otherwise it reports
			// a download error. A null exception means there is no file and shows the empty
			// message.
			imageMessage.setText(getString(database.local ? R.string.ERR_FILE_NOT_EXIST : R.string.EDITOR_FILE_DOWNLOAD_ERROR));
			imageMessage.setVisibility(View.VISIBLE);
		} else {
			imageMessage.setText(R.string.EDITOR_FILE_EMPTY);
			imageMessage.setVisibility(View.VISIBLE);
		}
		refreshLocalFileButtons();
	}

	@Nullable
	@Override
	protected Object getCampoEditorValue() {
		if (StringUtils.isBlank(valueGGUID)) {
			return null;
		}
		try {
			// JSON value holding the file GGUID and its name
			JSONObject obj = new JSONObject();
			obj.put("gguidfile", valueGGUID);
			// The name defaults to "na", e.g. {"gguidfile":"<gguid>","nomefile":"na"}.
			obj.put("nomefile", StringUtils.defaultIfBlank(valueNome, "na"));
			return obj.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Icepick.saveInstanceState(this, outState);
	}

	@Override
	protected boolean requiresKeyboardOnStart() {
		return false;
	}

	@Override
	protected void confirmCampoEditorValue() {
		// Clean up unnecessary temporary files.
		temporaryFilesGGUIDs.remove(valueGGUID);
		for (String gguid : temporaryFilesGGUIDs) {
			File file = fileManager.getFileForCampo(campo, gguid);
			FileUtils.deleteQuietly(file);
		}
		super.confirmCampoEditorValue();
	}

	@Override
	protected void clearCampoEditorValue() {
		// Clean up unnecessary temporary files.
		for (String gguid : temporaryFilesGGUIDs) {
			File file = fileManager.getFileForCampo(campo, gguid);
			FileUtils.deleteQuietly(file);
		}
		super.clearCampoEditorValue();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_IMAGE:
				if (resultCode == Activity.RESULT_OK) {
					try {
						// The picked image is copied into the file manager at once. Its new GGUID
						// becomes the value and stays temporary until confirm or clear.
						InputStream inputStream = ImagePicker.getInputStreamFromResult(getContext(), requestCode, resultCode, data);
						valueGGUID = fileManager.writeFileForCampo(campo, inputStream);
						temporaryFilesGGUIDs.add(valueGGUID);
						// The name is guessed from the stored file, the source URI if there is
						// one, and a yyyy-MM-dd-HH-mm-ss timestamp formatted in the US locale.
						String uri = (data != null && data.getData() != null) ? data.getData().toString() : null;
						String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
						valueNome = SynconeFileManager.guessFileName(
								fileManager.getFileForCampo(campo, valueGGUID),
								uri,
								timestamp
						);
						refreshViews();
					} catch (Exception e) {
						// Any failure while reading, writing or naming is logged, and a generic
						// error dialog is shown if the fragment is still attached.
						Timber.e(e);
						if (!isAdded() || getActivity() == null) return;
						AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
						b.setTitle(R.string.GENERIC_ERROR);
						b.setMessage(R.string.GENERIC_ERROR_MSG);
						b.setPositiveButton(R.string.OK, null);
						b.show();
					}
				}
				break;
			default:
				// Other request codes are passed on to the superclass.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

}
