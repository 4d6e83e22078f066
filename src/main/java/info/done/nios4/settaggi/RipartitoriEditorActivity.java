/*
 * Edits one row of the so_allocators table: its name, plus a list of rows that each hold a days
 * integer G, a percentage P and an end-of-month flag F, kept as a JSON array in allocatorvalue.
 * onCreate loads the record, or builds a new one, and parses the JSON into rowsOriginal. It then
 * builds editable SynconeCampo maps in rows, taken either from those originals or from
 * rowsInstanceState after a restart, and shares rows with a GridAdapter. A set of selected row
 * indexes drives the add, remove and move toolbar buttons, and a CampoEditorManager edits single
 * cells. Before leaving, hasChanges compares rows and the title against the originals, and
 * saveChanges writes allocatorvalue back with updateRecords.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.Ads;
import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.editing.grid.GridAdapter;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RipartitoriEditorActivity extends PushNotificationReceiverActivity implements SynconeCampo.Owner, GridAdapter.Owner, CompatHorizontalScrollView.CompatOnScrollChangeListener, CampoEditorManager.Owner {
	@BindView(R.id.title)                        TextView titleView;
	@BindView(R.id.rows_header_and_toolbar)      ViewGroup rowsHeaderAndToolbar;
	@BindView(R.id.rows)                         RecyclerView rowsList;
	@BindView(R.id.rows_content)                 ViewGroup rowsContent;
	@BindView(R.id.rows_horizontal_scroll)       CompatHorizontalScrollView rowsHorizontalScroll;
	@BindView(R.id.rows_header)                  LinearLayout rowsHeader;
	@BindView(R.id.toolbar)                      View toolbar;
	@BindView(R.id.toolbar_bottom)               View toolbarBottom;
	@BindView(R.id.rows_move_up)                 View toolbarRowsMoveUp;
	@BindView(R.id.rows_move_down)               View toolbarRowsMoveDown;
	@BindView(R.id.rows_remove)                  View toolbarRowsRemove;

	/** The grid's columns in order: days, percentage, end of month. */
	private static final List<String> CAMPO_NAMES = Arrays.asList("G", "P", "F");
	private Syncone syncone;
	private CampoEditorManager editor;
	private boolean isEditable = false;
	private GridAdapter rowsAdapter;
	private String titleOriginal = null;
	private ContentValues ripartitore;
	private List<ContentValues> rowsOriginal = new ArrayList<ContentValues>();
	private List<Map<String, SynconeCampo>> rows = new ArrayList<Map<String, SynconeCampo>>();
	//
	@State ArrayList<ContentValues> rowsInstanceState = null;
	/**
	 * Holds positions in rows, not row objects, so every reorder or removal must update or clear
	 * it.
	 */
	@State HashSet<Integer> selectedRowsIndexes = new HashSet<Integer>();
	@State Integer editorOpenedRowIndex = null;
	@State String editorOpenedFieldName = null;

	/**
	 * With a gguid extra, onCreate loads that existing record; without one, it builds a new
	 * record.
	 */
	public static void startActivity(Context context, String gguid) {
		Intent intent = new Intent(context, RipartitoriEditorActivity.class);
		{
			intent.putExtra("gguid", gguid);
		}
		context.startActivity(intent);
	}

	public static void startActivityForNew(Context context) {
		context.startActivity(new Intent(context, RipartitoriEditorActivity.class));
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ripartitori_editor);
		ButterKnife.bind(this);
		// Restores the @State fields before they are read further down in onCreate.
		Icepick.restoreInstanceState(this, savedInstanceState);

		syncone = DatabaseManager.getCurrentSynconeNN(this);
		editor = new CampoEditorManager(this, savedInstanceState);
		// Opened here only for loading; it is closed after the try/catch, on both the success path
		// and the error path.
		boolean dbHasBeenOpened = syncone.openDatabase();
		try {
			// Users who are not admins get the error dialog, so past this check isEditable is
			// always true.
			if (syncone.isUserAdmin() == false) {
				throw new Exception("Allocators are not displayable: no permission");
			}
			isEditable = syncone.isUserAdmin();

			if (getIntent().hasExtra("gguid")) {
				ripartitore = syncone.modelForTable("so_allocators", getIntent().getStringExtra("gguid"));
				if (ripartitore == null) {
					throw new Exception("Allocator not found: " + getIntent().getStringExtra("gguid"));
				}
			}
			else {
				if (isEditable == false) {
					throw new Exception("Allocators are not editable: no permission");
				}

				// A new record gets a random gguid, the next ind value, an empty name and an empty
				// JSON array, so it opens with zero rows.
				ripartitore = SynconeUtils.recordToContentValues(SynconeUtils.buildRecord(SynconeUtils.randomGguid(), new ArrayList<>(), new ContentValues(), null).values());
				ripartitore.put("ind", SynconeUtils.getNextInd(syncone, "so_allocators"));
				ripartitore.put("allocatorname", "");
				ripartitore.put("allocatorvalue", "[]");
			}

			ViewUtils.setVisibility(toolbar, isEditable);
			ViewUtils.setVisibility(toolbarBottom, isEditable);
			titleOriginal = ripartitore.getAsString("allocatorname");
			titleView.setText(ripartitore.getAsString("allocatorname"));
			// Keys missing from an element fall back to 0, 0 and false; for example
			// {"G":30,"P":50} becomes G=30, P=50.0, F=false. Malformed JSON throws and falls into
			// the error dialog.
			JSONArray arr = new JSONArray(ripartitore.getAsString("allocatorvalue"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				ContentValues contentValues = new ContentValues();
				{
					contentValues.put("G", obj.optInt("G", 0));
					contentValues.put("P", obj.optDouble("P", 0));
					contentValues.put("F", SynconeJSONUtils.optTruthy(obj, "F", false));
				}
				// rowsOriginal always mirrors the stored JSON, so hasChanges still compares
				// against the stored data after a restart.
				rowsOriginal.add(contentValues);
			}

			// After a restart the saved snapshot wins, so unsaved edits survive without changing
			// the baseline used for change detection.
			for (ContentValues cv : rowsInstanceState != null ? rowsInstanceState : rowsOriginal) {
				rows.add(buildRow(cv.getAsInteger("G"), cv.getAsDouble("P"), cv.getAsBoolean("F")));
			}

			SynconeCampo[] campos;
			List<String> campoNames;
			{
				// These fresh default cells serve only as templates that give the header its
				// column types and labels.
				campos = new SynconeCampo[]{
					buildRow().get("G"),
					buildRow().get("P"),
					buildRow().get("F"),
				};
				campoNames = CAMPO_NAMES;
			}
			GridViewManager.HeaderCellsInfo headerCellsInfo = GridViewManager.createHeaderCells(this, getLayoutInflater(), rowsHeader, campos, campoNames);
			{	// Measure header and toolbar to offset the list below them
				// An UNSPECIFIED measure gives the natural height of the header plus toolbar,
				// which becomes the list's top margin so the first row is not hidden beneath them.
				rowsHeaderAndToolbar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				((ViewGroup.MarginLayoutParams)rowsList.getLayoutParams()).setMargins(0, rowsHeaderAndToolbar.getMeasuredHeight(), 0, 0);
			}
			rowsAdapter = new GridAdapter(this, headerCellsInfo.colsWidthFactor, this, rows, campoNames);
			rowsList.setAdapter(rowsAdapter);
			rowsList.setLayoutManager(new LinearLayoutManager(this));
			rowsList.setItemAnimator(null);
			rowsHorizontalScroll.setCompatOnScrollChangeListener(this);

			updateToolbarButtonsEnabling();

			// Restore campo opened from editorOpenedRowIndex and editorOpenedFieldName
			if (editorOpenedRowIndex != null && editorOpenedFieldName != null && editorOpenedRowIndex >= 0 && editorOpenedRowIndex < rows.size()) {
				editorOpen(rows.get(editorOpenedRowIndex).get(editorOpenedFieldName));
			}
			// Reset horizontal scroll to the start and align the toolbar to it
			rowsHorizontalScroll.post(new Runnable() {
				@Override public void run() {
					if (rowsHorizontalScroll != null) {
						rowsHorizontalScroll.scrollTo(0, 0);
						onScrollChange(rowsHorizontalScroll, rowsHorizontalScroll.getScrollX(), rowsHorizontalScroll.getScrollY(), 0, 0);
					}
				}
			});
		}
		catch (final Exception e) {
			// Any failure above, such as no permission, a record not found or bad JSON, lands here
			// and shows a dialog whose OK button finishes the activity.
			Timber.e(e);
			AlertDialog.Builder builder = new AlertDialog.Builder(RipartitoriEditorActivity.this);
			builder.setTitle(R.string.GENERIC_ERROR);
			builder.setMessage(R.string.GENERIC_ERROR_MSG);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
				RipartitoriEditorActivity.this.finish();
			}});
			builder.show();
		}
		// Closes only when openDatabase returned true.
		if (dbHasBeenOpened) {
			syncone.closeDatabase();
		}
		Ads.setupBanner(this);
	}

	@Override protected void onStart() {
		super.onStart();
		((App)getApplication()).analyticsSendScreen("Settaggi - Ripartitori");
	}

	/**
	 * Example: with 3 rows and selection {2}, remove and move-up are enabled but move-down is
	 * disabled, because row 2 is the last row.
	 */
	public void updateToolbarButtonsEnabling() {
		boolean areSelectedRows = selectedRowsIndexes.isEmpty() == false;
		GridViewManager.toolbarButtonSetEnabled(toolbarRowsRemove, areSelectedRows);
		GridViewManager.toolbarButtonSetEnabled(toolbarRowsMoveUp, areSelectedRows && selectedRowsIndexes.contains(0) == false);
		GridViewManager.toolbarButtonSetEnabled(toolbarRowsMoveDown, areSelectedRows && selectedRowsIndexes.contains(rows.size() - 1) == false);
	}

	public void clearSelectionAndRefreshList() {
		selectedRowsIndexes.clear();
		rowsAdapter.notifyDataSetChanged();
		updateToolbarButtonsEnabling();
	}

	private Map<String, SynconeCampo> buildRow() {
		return buildRow(0, 0, false);
	}

	/**
	 * Each row maps the names G, P and F to their cells, with this activity as the owner; the
	 * labels come from string resources.
	 */
	private Map<String, SynconeCampo> buildRow(int g, double p, boolean f) {
		Map<String, SynconeCampo> row = new HashMap<String, SynconeCampo>();
		SynconeCampo g_ = new SynconeCampo("G", SynconeCampo.TIPO_INTEGER, g, this, null);
		SynconeCampo p_ = new SynconeCampo("P", SynconeCampo.TIPO_PERCENTUALE, p, this, null);
		SynconeCampo f_ = new SynconeCampo("F", SynconeCampo.TIPO_CHECK, f, this, null);
		g_.setEtichetta(getString(R.string.SETTING_RIPARTITORI_COLONNA_GIORNI));
		p_.setEtichetta(getString(R.string.SETTING_RIPARTITORI_COLONNA_PERCENTUALE));
		f_.setEtichetta(getString(R.string.SETTING_RIPARTITORI_COLONNA_FINEMESE));
		row.put(g_.getNomeCampo(), g_);
		row.put(p_.getNomeCampo(), p_);
		row.put(f_.getNomeCampo(), f_);
		return row;
	}

	/**
	 * Matches by identity (==) against the cell stored under the same name in each row. It returns
	 * null for a null campo or for a cell that is in no row.
	 */
	@Nullable public Map<String, SynconeCampo> rowForCampo(@Nullable SynconeCampo campo) {
		if (campo != null) {
			String nomeCampo = campo.getNomeCampo();
			for (Map<String, SynconeCampo> item : rows) {
				if (item.get(nomeCampo) == campo) {
					return item;
				}
			}
		}
		return null;
	}

	@Nullable public Integer rowIndexForCampo(@Nullable SynconeCampo campo) {
		// Rows never contain null, so a null from rowForCampo gives -1, which becomes null.
		int index = rows.indexOf(rowForCampo(campo));
		return index >= 0 ? index : null;
	}

	@Nullable @Override public Operazionale.DataSource editorGetDataSource() {
		return null;
	}

	/**
	 * The new row is 0 / 0 / false at the end; the buttons are refreshed because a selected row
	 * that used to be last can now move down.
	 */
	@OnClick(R.id.rows_add) void rowAdd() {
		rows.add(buildRow());
		rowsAdapter.notifyItemInserted(rows.size() - 1);
		updateToolbarButtonsEnabling();
	}

	@OnClick(R.id.rows_remove) void rowsRemove() {
		// Use a copy of selectedRowIndexes, as it will get cleared
		List<Integer> indexes = new ArrayList<Integer>(selectedRowsIndexes);
		Collections.sort(indexes); // Needed so that removal in reverse order works right
		// Note: remove in reverse order, so that remaining indexes stay valid
		for (int i = indexes.size() - 1; i >= 0; i--) {
			// The int cast selects List.remove(int index) rather than remove(Object). Example:
			// selection {1,3} removes index 3 first, then index 1.
			rows.remove((int)indexes.get(i));
		}
		clearSelectionAndRefreshList();
	}

	@OnClick(R.id.rows_move_up) void rowsMoveUp() {
		if (selectedRowsIndexes.contains(0) == false) { // Exit if first item is selected
			for (int i : getSortedSelectedRowsIndexes(false)) { // ascending, needed to make loop work in simplest way
				int pi = i - 1;
				Collections.swap(rows, i, pi);
				// Ascending order keeps the set consistent. With {1,2}, moving 1 gives {0,2} and
				// then moving 2 gives {0,1}; in descending order, 2 would become 1 (already
				// present) and then 1 would become 0, leaving only {0}.
				selectedRowsIndexes.remove(i);
				selectedRowsIndexes.add(pi);
			}
			rowsAdapter.notifyDataSetChanged();
			updateToolbarButtonsEnabling();
		}
	}

	@OnClick(R.id.rows_move_down) void rowsMoveDown() {
		if (selectedRowsIndexes.contains(rows.size() - 1) == false) { // Exit if last item is selected
			for (int i : getSortedSelectedRowsIndexes(true)) { // descending, needed to make loop work in simplest way
				int pi = i + 1;
				Collections.swap(rows, i, pi);
				// Descending for the same reason as moving up: with {0,1}, moving 1 first gives
				// {0,2} and then moving 0 gives {1,2}.
				selectedRowsIndexes.remove(i);
				selectedRowsIndexes.add(pi);
			}
			rowsAdapter.notifyDataSetChanged();
			updateToolbarButtonsEnabling();
		}
	}

	private void save(boolean andClose) {
		if (saveChanges()) {
			ToastQueue.enqueue(this, R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
			if (andClose) {
				// saveChanges has already refreshed the originals, so this back press finds no
				// changes and closes without prompting.
				onBackPressed();
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(RipartitoriEditorActivity.this);
			builder.setTitle(R.string.GENERIC_ERROR);
			builder.setMessage(R.string.GENERIC_ERROR_MSG);
			builder.setPositiveButton(R.string.OK, null);
			builder.show();
		}
	}

	private boolean hasChanges() {
		if (ripartitore == null) { // Nothing was loaded, so there is nothing to save
			return false;
		}
		// A rename through renamePrompt changes allocatorname but not titleOriginal until a
		// successful save.
		if (StringUtils.equals(titleOriginal, ripartitore.getAsString("allocatorname")) == false) { // ...then we definitely have changes
			return true;
		}
		if (rows.size() != rowsOriginal.size()) {
			return true;
		}
		for (int i = 0; i < rows.size(); i++) {
			Map<String, SynconeCampo> row = rows.get(i);
			// Inside this loop, ripartitore refers to the original row at the same index, not to
			// the record field.
			ContentValues ripartitore = rowsOriginal.get(i);
			// G is compared as a long against the unboxed Integer; P is compared with exact double
			// equality, so 50 and 50.0 count as equal.
			if (SynconeCampo.objToLong(row.get("G").getObj()) != ripartitore.getAsInteger("G")) {
				return true;
			}
			if (SynconeCampo.objToDouble(row.get("P").getObj()) != ripartitore.getAsDouble("P")) {
				return true;
			}
			// The original F is a Boolean, so it is mapped to 1 or 0 before being compared with
			// the cell's value converted to a long.
			if (SynconeCampo.objToLong(row.get("F").getObj()) != (ripartitore.getAsBoolean("F") ? 1 : 0)) {
				return true;
			}
		}
		return false;
	}

	/** @return true on success, false otherwise */
	private boolean saveChanges() {
		try {
			// Generate allocatorvalue
			{
				JSONArray arr = new JSONArray();
				for (Map<String, SynconeCampo> row : rows) {
					JSONObject obj = new JSONObject();
					// Each cell is written under its own name with its raw value, giving objects
					// like {"G":30,"P":50.0,"F":...}.
					for (SynconeCampo campo : row.values()) {
						obj.put(campo.getNomeCampo(), campo.getObj());
					}
					arr.put(obj);
				}
				// The JSON is built before the database is opened, so a JSONException returns
				// false with nothing to close.
				ripartitore.put("allocatorvalue", arr.toString());
			}
			// Save
			boolean dbHasBeenOpened = syncone.openDatabase();
			boolean success = syncone.updateRecords("so_allocators", Collections.singletonList(ripartitore));
			// The originals move forward only on success, so a failed save still counts as pending
			// changes on the next back press.
			if (success) {
				// - flag for auto sync
				syncone.flagAutoSync();
				// - update originals
				titleOriginal = ripartitore.getAsString("allocatorname");
				rowsOriginal.clear();
				for (Map<String, SynconeCampo> item : rows) {
					rowsOriginal.add(SynconeUtils.recordToContentValues(item.values()));
				}
			}
			if (dbHasBeenOpened) {
				syncone.closeDatabase();
			}
			return success;
		}
		catch (JSONException e) {
			Timber.e(e);
			return false;
		}
	}

	@Override public void didChangeObject(SynconeCampo campo, Object newObj) {
	}

	/**
	 * Notifies the adapter and refreshes the toolbar only when the selection state actually
	 * changes for that index.
	 */
	private void rowSetSelection(int index, boolean isSelected) {
		if (selectedRowsIndexes.contains(index)) {
			if (isSelected == false) {
				selectedRowsIndexes.remove(index);
				rowsAdapter.notifyItemChanged(index);
				updateToolbarButtonsEnabling();
			}
		}
		else {
			if (isSelected && index < rows.size()) {	// Index may be out of range
				selectedRowsIndexes.add(index);
				rowsAdapter.notifyItemChanged(index);
				updateToolbarButtonsEnabling();
			}
		}
	}

	@Override public boolean rowIsSelected(int index) {
		return selectedRowsIndexes.contains(index);
	}

	@Override public void rowToggleSelection(int index) {
		rowSetSelection(index, rowIsSelected(index) == false);
	}

	/**
	 * Each rowSetSelection call already notifies its own item; the full refresh afterwards redraws
	 * the whole list.
	 */
	private void rowSelectAll() {
		for (int i = 0, n = rows.size(); i < n; i++) {
			rowSetSelection(i, true);
		}
		rowsAdapter.notifyDataSetChanged();
		updateToolbarButtonsEnabling();
	}

	private void rowDeselectAll() {
		for (int i = 0, n = rows.size(); i < n; i++) {
			rowSetSelection(i, false);
		}
		rowsAdapter.notifyDataSetChanged();
		updateToolbarButtonsEnabling();
	}

	/**
	 * Shifts the toolbar by the horizontal scroll so it stays in view; for example, scrollX 120
	 * gives translationX 120.
	 */
	@Override public void onScrollChange(CompatHorizontalScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		toolbar.setTranslationX(scrollX);
	}

	/**
	 * Deselects only when every row is selected, and otherwise selects all. With zero rows, the
	 * loop never clears the flag, so rowDeselectAll runs and only refreshes.
	 */
	@OnClick(R.id.rows_select_all) void rowToggleSelection() {
		boolean deselectAll = true;
		for (int i = 0, n = rows.size(); i < n; i++) {
			if (rowIsSelected(i) == false) {
				deselectAll = false;
				break;
			}
		}
		if (deselectAll) {
			rowDeselectAll();
		}
		else {
			rowSelectAll();
		}
	}

	/**
	 * Returns a sorted copy, so callers can change selectedRowsIndexes while looping over it.
	 */
	private List<Integer> getSortedSelectedRowsIndexes(boolean isReverse) {
		List<Integer> indexes = new ArrayList<Integer>(selectedRowsIndexes);
		Collections.sort(indexes);
		if (isReverse) {
			Collections.reverse(indexes);
		}
		return indexes;
	}

	// ---------- ---------- ---------- ---------- Editor ---------- ---------- ---------- ----------

	@Override public void rowCampoHasBeenSelected(SynconeCampo campo) {
		editorOpen(campo);
	}

	/**
	 * A null cell or a read-only screen closes the editor instead of opening it.
	 */
	@Override public void editorOpen(SynconeCampo campo) {
		if (campo != null && isEditable) {
			editor.open(campo, this);
		}
		else {
			editor.close();
		}
	}

	@Override public void shouldOpenAsDocument(SynconeCampo campo) {
	}

	@Nullable @Override public Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campo) {
		return rowForCampo(campo);
	}

	@Nullable @Override public SynconeCampo editorGetPreviousCampo(SynconeCampo campo) {
		return editorFindPreviousOrNext(campo, false);
	}

	@Nullable @Override public SynconeCampo editorGetNextCampo(SynconeCampo campo) {
		return editorFindPreviousOrNext(campo, true);
	}

	/**
	 * Steps along CAMPO_NAMES within the same row only. From P, next gives F and previous gives G;
	 * from F, next gives null because index 3 is out of range, so it never moves to another row.
	 */
	@Nullable private SynconeCampo editorFindPreviousOrNext(SynconeCampo campo, boolean isNext) {
		if (isEditable) {
			Map<String, SynconeCampo> row = rowForCampo(campo);
			if (row != null) {
				int idx = CAMPO_NAMES.indexOf(campo.getNomeCampo());
				int target = isNext ? idx + 1 : idx - 1;
				if (idx >= 0 && target >= 0 && target < CAMPO_NAMES.size()) {
					return row.get(CAMPO_NAMES.get(target));
				}
			}
		}
		return null;
	}

	// ---------- ---------- ---------- ---------- Actions ---------- ---------- ---------- ----------

	@OnClick(R.id.actions) void actions(View anchorView) {
		// The menu is shown only when editing is allowed; its single entry opens the rename
		// prompt.
		if (isEditable) {
			NiosMenu menu = NiosMenu.create();
			{
				menu.addItem(new NiosMenuItem()
					.label(getString(R.string.RENAME))
					.icon(R.drawable.edit)
					.click(new NiosMenuItem.OnClickListener() {
						@Override public void onClick(int id, Object userInfo) {
							renamePrompt();
						}
					})
				);
			}
			menu.showAsPopup(this, anchorView, 220, true);
		}
	}

	private void renamePrompt() {
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename_prompt, null);
		((TextView)dialogView.findViewById(R.id.message)).setText(String.format("%s:", getString(R.string.RENAME)));
		final DialogInterface.OnClickListener dialogPositiveButtonListener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
			// The trimmed text replaces allocatorname only in memory; it reaches the database on
			// the next successful save.
			String newValue = ((EditText)dialogView.findViewById(R.id.value)).getText().toString().trim();
			ripartitore.put("allocatorname", newValue);
			titleView.setText(ripartitore.getAsString("allocatorname"));
		}};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		{
			builder.setView(dialogView);
			builder.setNegativeButton(R.string.CANCEL, null);
			builder.setPositiveButton(R.string.OK, dialogPositiveButtonListener);
		}
		final AlertDialog dialog = builder.create();
		((EditText)dialogView.findViewById(R.id.value)).setOnEditorActionListener(new TextView.OnEditorActionListener() { @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				dialogPositiveButtonListener.onClick(dialog, 0);
				dialog.dismiss();
				return true;
			}
			return false;
		}});
		dialog.show();
	}

	// ---------- ---------- ---------- ---------- Close ---------- ---------- ---------- ----------

	@OnClick(R.id.close) void close() {
		onBackPressed();
	}

	/**
	 * An open cell editor is closed first, so leaving takes a second back press. With changes, YES
	 * saves and closes only if the save succeeds, NO discards them, and CANCEL stays on the
	 * screen.
	 */
	@Override public void onBackPressed() {
		if (editor.isOpen()) {
			editor.close();
		}
		else if (hasChanges()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
			alert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() { @Override public void onClick(final DialogInterface dialog, int which) {
				RipartitoriEditorActivity.this.save(true);
			}});
			alert.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
				RipartitoriEditorActivity.super.onBackPressed();
			}});
			alert.setNeutralButton(R.string.CANCEL, null);
			alert.show();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The SynconeCampo cells are not saved themselves, so their values are copied as
		// ContentValues for onCreate to rebuild from.
		rowsInstanceState = new ArrayList<ContentValues>();
		for (Map<String, SynconeCampo> item : rows) {
			rowsInstanceState.add(SynconeUtils.recordToContentValues(item.values()));
		}
		// Both are reset first, so a stale position is never saved once the editor is closed.
		editorOpenedRowIndex = null;
		editorOpenedFieldName = null;
		SynconeCampo openedCampo = editor.getOpenedCampo();
		if (openedCampo != null) {
			// The opened cell is recorded by row index and field name, because the cells are
			// recreated after a restart and cannot be matched by identity.
			Integer rowIndex = rowIndexForCampo(openedCampo);
			if (rowIndex != null) {
				editorOpenedRowIndex = rowIndex;
				editorOpenedFieldName = openedCampo.getNomeCampo();
			}
		}
		Icepick.saveInstanceState(this, savedInstanceState);
	}

	// ---------- ---------- ---------- ---------- Push notifications ---------- ---------- ---------- ----------

	@Override protected void notificationGoRequest(final PushNotificationReceiverActivity.Callback callback) {
		// Same choice as the back button, but each answer that leaves the screen also runs the
		// callback.
		if (hasChanges()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
			builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
				save(true);
				callback.go(RipartitoriEditorActivity.this);
			}});
			builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
				finish();
				callback.go(RipartitoriEditorActivity.this);
			}});
			builder.setNeutralButton(R.string.CANCEL, null);
			builder.show();
		}
		else {
			finish();
			callback.go(this);
		}
	}

}
