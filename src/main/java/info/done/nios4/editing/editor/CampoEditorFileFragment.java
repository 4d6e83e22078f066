/*
 * Edits a record field whose value is an attached file. The user picks a file through the system
 * browser, its stream is written into the database's file store under a new GGUID, and the field
 * value becomes a small JSON string naming that GGUID and the file name. The save and share
 * buttons fetch the stored file asynchronously through the file manager, which reports back
 * through the three FileCallback methods; these drive a progress overlay and then the action
 * chosen beforehand in fileReadyAction. Every GGUID written during the session is tracked, so
 * confirming deletes the unused ones and clearing deletes them all.
 */
package info.done.nios4.editing.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioFragment;
import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.FileBrowseUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CampoEditorFileFragment extends CampoEditorFragment implements SynconeFileManager.FileCallback {

    /*
     * Internals
     */
    private static final int REQUEST_FILE = 7200;

    @State
    String valueGGUID = null;
    @State
    String valueNome = null;

    /**
     * Kept in saved state so the cleanup in confirm and clear still sees files imported before the
     * fragment was recreated.
     */
    @State
    HashSet<String> temporaryFilesGGUIDs = new HashSet<>();//Keeps record of all the files the user tried to upload in the current editing session

    private Database database;
    private SynconeFileManager fileManager;
    private View buttonSave;
    private View buttonShare;
    private TextView fileTitle;
    private TextView fileMessage;

    /**
     * Set by the save and share buttons just before each fetch, and read in onFileManagerFile to
     * decide what to do with the file that arrives.
     */
    @State
    FileReadyAction fileReadyAction = FileReadyAction.SHARE;
    enum FileReadyAction {
        SAVE_TO_DEVICE,
        SHARE,
    }

    /*
     * Creation
     */
    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_campo_editor_file, container, false);
        // State is restored before the views are wired, so refreshViews below shows the restored
        // GGUID and name.
        Icepick.restoreInstanceState(this, savedInstanceState);

        //Find views
        buttonSave = v.findViewById(R.id.save);
        buttonShare = v.findViewById(R.id.share);
        fileTitle = (TextView)v.findViewById(R.id.file_title);
        fileMessage = (TextView)v.findViewById(R.id.file_message);

        //Listeners
        v.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampoEditorFileFragment.this.valueEdit();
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

        //Cache
        database = DatabaseManager.getCurrentDatabaseNN(getContext());
        fileManager = database.fileManager(getContext());

        // Only a fresh start reads the stored value from the field; after recreation the restored
        // values win, so an unconfirmed pick survives.
        if (savedInstanceState == null){
            valueGGUID = fileManager.getFileGGUIDForCampo(campo);
            if (valueGGUID != null)
                valueNome = FilenameUtils.getName(fileManager.getFileNameForCampo(campo));
        }

        //Update views
        refreshViews();

        return v;
    }

    /*
     * Actions
     */
    private void valueEdit(){
        if (!isAdded() || getActivity() == null) return;

        FileBrowseUtils.browseRequest(getActivity(), getString(R.string.CHOOSE_FILE), "*/*", new FileBrowseUtils.BrowseCallback() {
            @Override
            public void onIntentCreated(Intent i) {
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(i, REQUEST_FILE);
            }
        });
    }
    private void valueSaveToDevice(){
        if (!isAdded() || getContext() == null) return;

        fileReadyAction = FileReadyAction.SAVE_TO_DEVICE;
        // The manager receives only a weak reference to this fragment as its callback, so the
        // pending fetch does not keep the fragment reachable.
        fileManager.getFileForCampo(getContext(), campo, valueGGUID, new WeakReference<>((SynconeFileManager.FileCallback) this));
    }
    private void valueShare(){
        if (!isAdded() || getContext() == null) return;

        fileReadyAction = FileReadyAction.SHARE;
        fileManager.getFileForCampo(getContext(), campo, valueGGUID, new WeakReference<>((SynconeFileManager.FileCallback) this));
    }
    /**
     * Clears only the selection; an imported file stays in temporaryFilesGGUIDs and is still
     * deleted on confirm or clear.
     */
    private void valueDelete(){
        valueGGUID = null;
        valueNome = null;

        refreshViews();
    }

    /*
     * Internals
     */
    private void refreshViews(){
        //File name
        fileMessage.setVisibility(View.GONE);
        // The message is reset to hidden on each pass and shown again below only when no GGUID is
        // set.
        fileTitle.setText(valueNome);
        fileTitle.setVisibility(StringUtils.isBlank(valueNome) ? View.GONE : View.VISIBLE);

        //Message if empty
        if (StringUtils.isBlank(valueGGUID)){
            fileMessage.setText(R.string.EDITOR_FILE_EMPTY);
            fileMessage.setVisibility(View.VISIBLE);
        }

        //Buttons lit
        boolean hasFile = StringUtils.isNotBlank(valueGGUID);
        // With no GGUID, save and share are dimmed to 20% opacity and disabled, so their handlers
        // are not reached without a file.
        buttonSave.setAlpha(hasFile ? 1 : 0.2f);
        buttonSave.setEnabled(hasFile);
        buttonShare.setAlpha(hasFile ? 1 : 0.2f);
        buttonShare.setEnabled(hasFile);
    }
    /**
     * Returns the overlay of whichever host owner type applies, or null when the fragment is
     * detached or hosted elsewhere; callers check for null at each use.
     */
    private ProgressOverlayUtil getProgressOverlay(){
        if (getActivity() == null) return null;

        if (getActivity() instanceof GridFragment.Owner) {
            return ((GridFragment.Owner) getActivity()).getProgressOverlay();
        } else if (getActivity() instanceof DettaglioFragment.Owner) {
            return ((DettaglioFragment.Owner) getActivity()).getProgressOverlay();
        }else{
            return null;
        }
    }

    @Override
    public void onFileManagerFile(File file) {
        if (!isAdded() || getActivity() == null) return;

        if (getProgressOverlay() != null){
            getProgressOverlay().hide();
        }

        // Name for the outgoing file: the display name, or the GGUID when the name is blank, then
        // sanitized by the file manager.
        String paperName = StringUtils.defaultIfBlank(valueNome, valueGGUID);
        paperName = SynconeFileManager.sanitizeFileName(paperName);

        String mimeType = SynconeFileManager.guessFileMimeType(file, paperName);
        // A blank guessed MIME type falls back to the wildcard type in both branches.
        switch (fileReadyAction){
            case SAVE_TO_DEVICE:
                CampoEditorUtilsFile.valueSaveToDevice(this, file, paperName, StringUtils.defaultIfBlank(mimeType, "*/*"));
                break;
            case SHARE:
                CampoEditorUtilsFile.valueShare(this, file, paperName, StringUtils.defaultIfBlank(mimeType, "*/*"));
                break;
        }
    }

    @Override
    public void onFileManagerDownloadProgress(int max, int current) {
        if (!isAdded() || getActivity() == null) return;

        if (getProgressOverlay() != null){
            if (!getProgressOverlay().isVisible()) {
                // The overlay is shown on the first progress report and hidden again when the file
                // arrives or an error comes in.
                getProgressOverlay().show(getString(R.string.EDITOR_FILE_DOWNLOADING));
            }
            // Percent is computed from the raw counts, e.g. current 50 of max 200 gives 25.
            getProgressOverlay().setProgressPercent(((float)current / (float)max) * 100f);
        }
    }

    @Override
    public void onFileManagerError(Exception rootError) {
        if (!isAdded() || getActivity() == null) return;
        if (getProgressOverlay() != null){
            getProgressOverlay().hide();
        }
        // A null error only hides the overlay and shows no dialog.
        if (rootError != null){
            Timber.w(rootError);

            // The message text is picked by database.local: the missing-file text for local
            // databases, the download-error text otherwise.
            CampoEditorUtilsFile.showErrorDialog(
                    this,
                    null,
                    getString(database.local
                            ? R.string.ERR_FILE_NOT_EXIST
                            : R.string.EDITOR_FILE_DOWNLOAD_ERROR
                    ));
        }
    }

    @Override
    protected Object getCampoEditorValue() {
        //Compute value
        if (StringUtils.isBlank(valueGGUID)) return null;
        // With a GGUID set, the value is e.g. {"gguidfile":"<gguid>","nomefile":"report.pdf"},
        // with "na" as the name when it is blank; a missing GGUID or a JSON failure yields null.
        try {
            JSONObject jo = new JSONObject();
            jo.put("gguidfile", valueGGUID);
            jo.put("nomefile", StringUtils.defaultIfBlank(valueNome, "na"));
            return jo.toString();
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Icepick writes the @State fields after the parent has saved its own state.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected boolean requiresKeyboardOnStart() {
        return false;
    }

    @Override
    protected void confirmCampoEditorValue(){
        //Remove selected file from useless ones
        temporaryFilesGGUIDs.remove(valueGGUID);

        //Delete all useless files
        for (String gguid : temporaryFilesGGUIDs) {
            // The kept GGUID was removed from the set just above, so only abandoned imports are
            // deleted here; deleteQuietly ignores failures.
            FileUtils.deleteQuietly(fileManager.getFileForCampo(campo, gguid));
        }

        //Finish confirm
        super.confirmCampoEditorValue();
    }
    @Override
    protected void clearCampoEditorValue(){
        //Delete all useless files
        for (String gguid : temporaryFilesGGUIDs) {
            // Discarding the edit removes every file imported in this session, including the one
            // currently selected, since none of them was saved to the field.
            FileUtils.deleteQuietly(fileManager.getFileForCampo(campo, gguid));
        }

        //Finish clear
        super.clearCampoEditorValue();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE) {
            // A cancelled pick or a missing intent leaves the current value unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                FileBrowseUtils.browseResult(getContext(), data.getData(), new FileBrowseUtils.ResultCallback() {
                    @Override
                    public void onFileInput(FileInputStream fis) {
                        try {
                            //Import file
                            valueGGUID = fileManager.writeFileForCampo(campo, fis);

                            //Save gguid so that it will be discarded if the user does not save
                            temporaryFilesGGUIDs.add(valueGGUID);

                            //Guess the file name from the URI, with a timestamp as fallback
                            String fileUri = data.getData() != null ? data.getData().toString() : null;
                            // The timestamp is formatted with Locale.US so its digits stay ASCII
                            // under any device locale; it serves as the name fallback when the URI
                            // yields none.
                            String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());

                            File fileForManager = fileManager.getFileForCampo(campo, valueGGUID);
                            valueNome = SynconeFileManager.guessFileName(fileForManager, fileUri, timestamp);

                            //Reload views
                            refreshViews();
                        } catch (Exception e) {
                            // A failure in the write or in the naming is logged and reported as a
                            // generic error only while the fragment is still attached; if it came
                            // after the write, valueGGUID and the temporary set already hold the
                            // new GGUID.
                            Timber.e(e);

                            if (CampoEditorFileFragment.this.isAdded() && CampoEditorFileFragment.this.getActivity() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(CampoEditorFileFragment.this.getActivity());
                                builder.setTitle(R.string.GENERIC_ERROR);
                                builder.setMessage(R.string.GENERIC_ERROR_MSG);
                                builder.setPositiveButton(R.string.OK, null);
                                builder.show();
                            }
                        }
                    }
                });

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
