/*
 * Shows and edits the rows of one table. GridManager holds the row data, checks and saving, while
 * GridViewManager builds the grid inside this fragment's FrameLayout and uses the host's editor.
 * Both are created in onActivityCreated, which requires the host to implement Owner, and their
 * state survives recreation through two Icepick-managed bundles. In selection-only mode, picking a
 * row posts a sticky GridSelectionOnlyEvent and goes back instead of editing. save runs four
 * checks, then the cloud counters, then the write, and calls back only on success.
 */
package info.done.nios4.editing.grid;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class GridFragment extends FragmentSaveableWithChanges
{
	protected GridManager manager;
	/**
	 * Null after onDestroyView, which is why the later uses of it check for null.
	 */
	protected GridViewManager viewManager;
	protected boolean selectionOnly = false;
	protected String tableName;

	/**
	 * Filled in onSaveInstanceState and read in onActivityCreated, so the manager can rebuild its
	 * rows without reloading from the database.
	 */
	@State
	Bundle managerInstanceState = null;

	@State
	Bundle viewManagerInstanceState = null;

	public static GridFragment newInstance(final String tableName) {
		GridFragment fragment = new GridFragment();

		Bundle args = new Bundle();
		args.putString("tablename", tableName);
		fragment.setArguments(args);

		return fragment;
	}

	public static GridFragment newInstanceForSelectionOnly(final String tableName) {
		GridFragment fragment = newInstance(tableName);

		// Adds the flag to the same arguments bundle that newInstance already filled.
		fragment.getArguments().putBoolean("selectionOnly", true);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tableName = getArguments().getString("tablename");
		selectionOnly = getArguments().getBoolean("selectionOnly", false);

		// Icepick fills the two state bundles, which stay null on first creation.
		Icepick.restoreInstanceState(this, savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The bare FrameLayout becomes getView(), and GridViewManager builds the grid inside it.
		FrameLayout v = new FrameLayout(inflater.getContext());

		//Sets the background of the grid container
		v.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.dettaglio_bg));

		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fails fast with a RuntimeException if the host cannot supply an editor and a progress
		// overlay.
		if(!(getActivity() instanceof Owner)) {
			throw new RuntimeException("Il fragment della griglia è stato creato da una activity che non implementa l'interfaccia richiesta!");
		}

		Syncone db = DatabaseManager.getCurrentSynconeNN(getContext());
		SynconeFileManager files = DatabaseManager.getCurrentFileManagerNN(getContext());

		//Open the database; remember whether it has to be closed afterwards
		boolean closeDBWhenPossible = db.openDatabase();

		manager = new GridManager(getActivity(), db, files, null, tableName);
		// With saved state, rows come from the bundle rather than the database.
		if(managerInstanceState != null) {
			manager.restoreInstanceState(managerInstanceState);
		} else {
			manager.loadRowsFromDB();
		}

		viewManager = new GridViewManager(getActivity(), db, (ViewGroup) getView(), manager, ((Owner)getActivity()).getEditor(), selectionOnly);
		// On first creation the bundle passed here is null.
		viewManager.restoreInstanceState(viewManagerInstanceState);

		if(selectionOnly) {
			viewManager.setToolbarVisibility(false);
			viewManager.setSelectionOnlyListener(new GridViewManager.SelectionOnlyListener() {
				@Override
				public void onSelect(Map<String, SynconeCampo> rowValues) {
					// Each row must contain a "gguid" field. A sticky post lets a subscriber that
					// registers later still receive the selection.
					SynconeCampo campo = rowValues.get("gguid");
					EventBus.getDefault().postSticky(new GridSelectionOnlyEvent(tableName, campo.getObj().toString(), SynconeUtils.recordToContentValues(rowValues.values())));
					// Leaving right after posting returns control to the screen that opened the
					// grid.
					requireActivity().onBackPressed();
				}
			});
		}

		// The database is closed only when openDatabase's result asks for it, after all initial
		// reads are done.
		if(closeDBWhenPossible) {
			db.closeDatabase();
		}
	}

	@Override
	public void save(final SaveCallback callback) {
		// The checks short-circuit in order: required fields, database limits, non-duplicable
		// fields, then counters. The first failure stops the save and the callback is never
		// called.
		if(manager.checkObbligatori()
				&& manager.checkLimitiDatabase(null)
				&& manager.checkCampiNonDuplicabili()
				&& manager.checkContatori())
		{
			//Contatori cloud
			manager.incrementaContatoriCloud(new GridManager.ContatoriCloudCallback() {
                @Override
                public void done() {
                    // The write runs only after the cloud counters report done.
                    if (saveChanges()) {
                        ToastQueue.enqueue(getContext(), R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
                        if(callback != null) {
                            callback.onSaved();
                        }
                    } else {
                        // When the write fails, only an error dialog is shown, and the callback is
                        // skipped so the host stays open.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.GENERIC_ERROR);
                        builder.setMessage(R.string.GENERIC_ERROR_MSG);
                        builder.setPositiveButton(R.string.OK, null);

                        builder.show();
                    }
                }
            });
		}
	}

	@Override
	public boolean hasChanges() {
		return manager.hasChanges();
	}

	/**
	 * Having no changes counts as success, so the callback still fires.
	 */
	private boolean saveChanges() {
		if(manager.hasChanges()) {
			Timber.v("Saving changes in tabella: " + manager.getTable().getNomeTabella());
			return manager.saveChanges();
		} else {
			Timber.v("No changes in tabella: " + manager.getTable().getNomeTabella());
			return true;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		managerInstanceState = manager.saveInstanceState();
		// When the view is already destroyed, the previously saved view bundle is kept as it is.
		if(viewManager != null) {
			viewManagerInstanceState = viewManager.saveInstanceState();
		}

		// This must run after both fields are updated, or Icepick would store stale bundles.
		Icepick.saveInstanceState(this, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(viewManager != null) {
			// Nulling viewManager stops onSaveInstanceState from querying a view that no longer
			// exists.
			viewManager.unload();
			viewManager = null;
		}
	}

	/**
	 * GridSelectionActivity returns null from both methods, and the editor value is passed
	 * straight into GridViewManager.
	 */
	public interface Owner {
		CampoEditorManager getEditor();
		ProgressOverlayUtil getProgressOverlay();
	}

	/**
	 * Carries the picked row: the table name, the row's gguid as a string, and every field
	 * converted to ContentValues.
	 */
	public static class GridSelectionOnlyEvent {

		private final String tableName;
		private final String gguid;
		private final ContentValues record;

		public GridSelectionOnlyEvent(String tableName, String gguid, ContentValues record) {
			this.tableName = tableName;
			this.gguid = gguid;
			this.record = record;
		}

		public String getTableName() {
			return tableName;
		}

		public String getGGUID() {
			return gguid;
		}

		public ContentValues getRecord() {
			return record;
		}
	}
}
