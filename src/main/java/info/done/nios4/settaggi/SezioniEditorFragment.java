/*
 * Edits the so_forms rows in a grid that shows only the label and group columns plus a synthetic
 * enable checkbox column. The checkbox tells whether the current user's permission bits overlap a
 * row's displayable mask. Saving sets or clears those bits in displayable before the grid manager
 * writes the rows. GridManager holds the data and GridViewManager draws it in gridContainer; both
 * are built in onActivityCreated, and their state crosses recreation through Icepick fields.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.editing.grid.GridManager;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import timber.log.Timber;

public class SezioniEditorFragment extends FragmentSaveableWithChanges {
	/**
	 * Name of the synthetic enable column built by creaCampoAbilitazione and read back in
	 * saveChanges.
	 */
	private static final String FIELD_ABILITA = "_enable";

	@BindView(R.id.grid_container)
	ViewGroup gridContainer;

	private Unbinder unbinder;
	/**
	 * Created in onActivityCreated; save, hasChanges and onSaveInstanceState use it, so they rely
	 * on that method having run.
	 */
	private GridManager manager;
	private GridViewManager viewManager;

	/**
	 * Filled from the managers in onSaveInstanceState just before Icepick stores it, and restored
	 * in onCreate; a non-null value makes onActivityCreated skip the database load.
	 */
	@State
	Bundle managerInstanceState = null;
	@State
	Bundle viewManagerInstanceState = null;

	public static SezioniEditorFragment newInstance() {
		return new SezioniEditorFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring here makes the @State bundles ready before onActivityCreated reads them.
		Icepick.restoreInstanceState(this, savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sezioni_editor, container, false);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Checked first because the activity is later cast to GridFragment.Owner to get the editor
		// for GridViewManager.
		if(!(getActivity() instanceof GridFragment.Owner)) {
			throw new RuntimeException("Il fragment della griglia è stato creato da una activity che non implementa l'interfaccia richiesta!");
		}

		Syncone sync = DatabaseManager.getCurrentSynconeNN(getContext());
		SynconeFileManager fileManager = DatabaseManager.getCurrentFileManagerNN(getContext());

		// The flag records whether this call opened the database, so the end of the method closes
		// it only in that case.
		boolean dbOpened = sync.openDatabase();

		manager = new GridManager(getActivity(), sync, fileManager, null, "so_forms");
		// Relabels formlabel and formgroup and makes them visible and editable with every bit of
		// Integer.MAX_VALUE set. Every other field gets viewcolumn 0. Only formlabel is made
		// obligatory.
		for(ContentValues field: manager.getFields()) {
			switch(field.getAsString("fieldname")) {
				case "formlabel":
					field.put("fieldlabel", getString(R.string.SEZIONI_ETICHETTA));
					field.put("fieldlabel2", getString(R.string.SEZIONI_ETICHETTA));
					field.put("viewcolumn", 1);
					field.put("displayable", (long) Integer.MAX_VALUE);
					field.put("editable", (long) Integer.MAX_VALUE);
					field.put("columnindex", 1);
					field.put("columnwidth", 250);
					field.put("obligatory", 1);
					break;
				case "formgroup":
					field.put("fieldlabel", getString(R.string.SEZIONI_GRUPPO));
					field.put("fieldlabel2", getString(R.string.SEZIONI_GRUPPO));
					field.put("viewcolumn", 1);
					field.put("displayable", (long) Integer.MAX_VALUE);
					field.put("editable", (long) Integer.MAX_VALUE);
					field.put("columnindex", 3);
					field.put("columnwidth", 250);
					break;
				default:
					field.put("viewcolumn", 0);
					break;
			}
		}

		// The synthetic field goes into both the list and the name map, so it can be reached by
		// position and by name.
		ContentValues fieldAbilita = creaCampoAbilitazione();
		manager.getFields().add(fieldAbilita);
		manager.getFieldsByName().put(FIELD_ABILITA, fieldAbilita);

		// Ordering by columnindex puts formlabel (1), the enable column (2) and formgroup (3) in
		// that sequence among the shown columns.
		Collections.sort(manager.getFields(), new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues o1, ContentValues o2) {
				int ord1 = o1.getAsInteger("columnindex");
				int ord2 = o2.getAsInteger("columnindex");

				return ord1 < ord2 ? -1 : ord1 == ord2 ? 0 : 1;
			}
		});

		if(managerInstanceState != null) {
			manager.restoreInstanceState(managerInstanceState);
		} else {
			// On a fresh load, rows are filtered by the client-type predicate, then each row's
			// enable value is seeded from its displayable mask.
			manager.loadRowsFromDB(HomeUtils.getModuloClientTypePredicate(requireContext()), null, null);

			long userPermissions = sync.getUserPermission();

			for(Map<String, SynconeCampo> row: manager.getRows()) {
				// For example displayable 6 (binary 110) with permissions 2 (010) gives 6 & 2 = 2,
				// so the box is checked; permissions 1 would give 0, leaving it unchecked.
				boolean showable = (SynconeCampo.objToLong(row.get("displayable").getObj()) & userPermissions) != 0;

				row.get(FIELD_ABILITA).setObj(showable ? 1 : 0);
				// Setting the original to the same value leaves the row matching its original
				// right after seeding.
				row.get(FIELD_ABILITA).setOriginalObj(showable ? 1 : 0);
			}
		}

		viewManager = new GridViewManager(getActivity(), sync, gridContainer, manager, ((GridFragment.Owner) getActivity()).getEditor());
		viewManager.setToolbarAddVisibility(false);
		viewManager.setToolbarSelectAllVisibility(false);
		// Receives null on a first creation.
		viewManager.restoreInstanceState(viewManagerInstanceState);

		// Closed only if opened above, so a database that was already open stays open.
		if(dbOpened) {
			sync.closeDatabase();
		}
	}

	/**
	 * Builds the field description for the enable column: fieldtype 4, not eliminable, columnindex
	 * 2, with DEFAULT_MAX_BITMASK in both editable and displayable.
	 */
	private ContentValues creaCampoAbilitazione() {
		ContentValues fieldAbilita = new ContentValues();

		fieldAbilita.put("fieldname", FIELD_ABILITA);
		fieldAbilita.put("fieldtype", 4);
		fieldAbilita.put("tablename", "so_forms");
		fieldAbilita.put("fieldlabel", getString(R.string.SEZIONE_ABILITA));
		fieldAbilita.put("fieldlabel2", getString(R.string.SEZIONE_ABILITA));
		fieldAbilita.put("panel", "");
		fieldAbilita.put("columnindex", 2);
		fieldAbilita.put("panelindex", 0);
		fieldAbilita.put("obligatory", 0);
		fieldAbilita.put("ind", 2);
		fieldAbilita.put("editable", Syncone.DEFAULT_MAX_BITMASK);
		fieldAbilita.put("displayable", Syncone.DEFAULT_MAX_BITMASK);
		fieldAbilita.put("eliminable", 0);
		fieldAbilita.put("viewcolumn", 1);
		fieldAbilita.put("columnwidth", 100);
		fieldAbilita.put("style", "");
		fieldAbilita.put("param", "");

		return fieldAbilita;
	}

	/**
	 * Saves only when manager.checkObbligatori() passes; otherwise nothing is shown here and cb is
	 * not called. On success a toast is queued and cb runs if present; on failure an error dialog
	 * is shown and cb is not called.
	 */
	@Override
	public void save(SaveCallback cb) {
		if(manager.checkObbligatori()) {
			boolean success = saveChanges();

			if(success) {
				ToastQueue.enqueue(getContext(), R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);

				if(cb != null) {
					cb.onSaved();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

				builder.setTitle(R.string.GENERIC_ERROR);
				builder.setMessage(R.string.GENERIC_ERROR_MSG);
				builder.setPositiveButton(R.string.OK, null);
				builder.show();
			}
		}
	}

	@Override
	public boolean hasChanges() {
		return manager.hasChanges();
	}

	/**
	 * Folds the enable column back into displayable for every row, then lets the manager persist.
	 * With no changes it skips the database and reports success.
	 */
	private boolean saveChanges() {
		if(manager.hasChanges()) {
			Timber.v("Saving changes in tabella: " + manager.getTable().getNomeTabella());

			// Permissions are read again from the current Syncone rather than reusing the value
			// from seeding.
			long userPermissions = DatabaseManager.getCurrentSynconeNN(requireContext()).getUserPermission();

			for(Map<String, SynconeCampo> row: manager.getRows()) {
				boolean showable = SynconeCampo.objToLong(row.get(FIELD_ABILITA).getObj()) != 0;

				long displayable = SynconeCampo.objToLong(row.get("displayable").getObj());

				// Checking sets all the user's bits and unchecking clears them, leaving other bits
				// alone: displayable 4 with permissions 2 becomes 6 when checked, and 6 becomes 4
				// when unchecked.
				if(showable) {
					displayable |= userPermissions;
				} else {
					displayable &= ~userPermissions;
				}

				row.get("displayable").setObj(displayable);
			}

			return manager.saveChanges();
		} else {
			Timber.v("No changes in tabella: " + manager.getTable().getNomeTabella());

			return true;
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fields must be filled before Icepick.saveInstanceState writes them to outState.
		managerInstanceState = manager.saveInstanceState();
		// viewManager is null once onDestroyView has run, in which case its last saved bundle is
		// kept.
		if (viewManager != null)
			viewManagerInstanceState = viewManager.saveInstanceState();
		Icepick.saveInstanceState(this, outState);
	}

	@Override
	public void onDestroyView() {
		unbinder.unbind();
		super.onDestroyView();

		// Unloading the view manager and dropping it marks the view as gone for
		// onSaveInstanceState.
		if(viewManager != null) {
			viewManager.unload();
			viewManager = null;
		}
	}
}
