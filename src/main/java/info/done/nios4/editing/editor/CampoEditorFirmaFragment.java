/*
 * Edits a signature field. An existing signature is fetched asynchronously through the database's
 * file manager and drawn into a FirmaView, with download progress shown on a bar and errors shown
 * in a message line. Drawing is allowed only when the field had no original value, and on save a
 * new drawing is written as a PNG under a fresh GGUID. The field value uses the same JSON shape as
 * the file editor, naming the GGUID and the file name.
 */
package info.done.nios4.editing.editor;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sellavo.utils.BitmapLoader;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.editing.FirmaView;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.SynconeFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CampoEditorFirmaFragment extends CampoEditorFragment implements SynconeFileManager.FileCallback {

    /*
     * Internals
     */
    @State String valueGGUID = null;
    @State String valueNome = null;
    /**
     * True only when the field had no stored value; it decides both whether the view accepts
     * drawing and whether clearing is offered.
     */
    @State boolean editable = false;

    private Database database;
    private SynconeFileManager fileManager;
    private FirmaView firma;
    private TextView message;
    private MaterialProgressBar progressBar;

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_campo_editor_firma, container, false);
        Icepick.restoreInstanceState(this, savedInstanceState);

        //Find views
        progressBar = (MaterialProgressBar) v.findViewById(R.id.progress_bar);
        progressBar.setProgress(0);
        firma = (FirmaView) v.findViewById(R.id.firma);
        message = (TextView) v.findViewById(R.id.message);

        //Cache
        database = DatabaseManager.getCurrentDatabaseNN(getContext());
        fileManager = database.fileManager(getContext());

        //Value
        if (savedInstanceState == null){
            valueGGUID = fileManager.getFileGGUIDForCampo(campo);
            if (valueGGUID != null)
                valueNome = FilenameUtils.getName(fileManager.getFileNameForCampo(campo));
        }

        //Status
        editable = campo.isEmpty() || campo.getOriginalObj() == null || StringUtils.isBlank(campo.getOriginalObj().toString());
        firma.setEditable(editable);

        //Show/hide initial views
        message.setVisibility(View.GONE);

        //Load values
        if (StringUtils.isNotBlank(valueGGUID)){
            // The stored signature is loaded in the background and drawn when onFileManagerFile
            // fires.
            progressBar.setProgress(0);
            fileManager.getFileForCampo(getContext(), campo, valueGGUID, new WeakReference<>((SynconeFileManager.FileCallback)this));
        }

        return v;
    }

    @Override
    public void onFileManagerFile(File file) {
        if (!isAdded() || getActivity() == null) return;
        progressBar.setProgress(0);
        // The image is decoded at the view's current width and height to fit it.
        firma.loadBitmap(BitmapLoader.load(file.getAbsolutePath(), firma.getWidth(), firma.getHeight()));
    }

    @Override
    public void onFileManagerDownloadProgress(int current, int max) {
        if (!isAdded() || getActivity() == null) return;

        // The bar takes the raw counts as its max and progress; on API 24 and up the change is
        // animated.
        progressBar.setMax(max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(current, true);
        }else{
            progressBar.setProgress(current);
        }
    }

    @Override
    public void onFileManagerError(Exception rootError) {
        if (!isAdded() || getActivity() == null) return;
        if (rootError != null){
            Timber.w(rootError);
            message.setText(getString(database.local
                    ? R.string.ERR_FILE_NOT_EXIST
                    : R.string.EDITOR_FILE_DOWNLOAD_ERROR
            ));

            message.setVisibility(View.VISIBLE);
        }else{
            message.setVisibility(View.GONE);
        }
    }

    @Override
    protected Object getCampoEditorValue() {
        //Compute value
        if (firma.isEditable() && firma.hasDrawnSomething()){
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect.
                firma.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                // Each call writes a new file and replaces valueGGUID; on IOException a toast is
                // shown and the previous GGUID, if any, is used.
                valueGGUID = fileManager.writeFileForCampo(campo, new ByteArrayInputStream(baos.toByteArray()));
                baos.close();
            } catch (IOException e) {
                Timber.w(e);
                if (getContext() != null) {
                    Toast.makeText(getContext(), String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }

        if (StringUtils.isBlank(valueGGUID)) return null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("gguidfile", valueGGUID);
            // Example value: {"gguidfile":"<gguid>","nomefile":"sig.png"} when no name is set,
            // since a new drawing leaves valueNome unchanged.
            jo.put("nomefile", StringUtils.defaultIfBlank(valueNome, "sig.png"));
            return jo.toString();
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    protected boolean canClear() {
        return editable;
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
}
