/*
 * Opens a table's grid in a popup in selection-only mode. It uses the same layout and title lookup
 * as GridActivity, but the fragment comes from newInstanceForSelectionOnly and receives null for
 * both the editor and the progress overlay. The selected row reaches the caller through the sticky
 * event the fragment posts, and the fragment then calls onBackPressed to close this activity.
 * Notification navigation requests are ignored: the activity neither finishes nor calls the
 * callback.
 */
package info.done.nios4.editing.grid;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import info.done.nios4.R;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.PopupActivity;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTable;

public class GridSelectionActivity extends PopupActivity implements GridFragment.Owner {

	@BindView(R.id.title)
	TextView titleView;

	public static void startActivity(final Context context, final String tableName) {
		context.startActivity(buildIntent(context, tableName));
	}

	public static Intent buildIntent(final Context context, final String tableName) {
		final Intent intent = new Intent(context, GridSelectionActivity.class);
		intent.putExtra("tablename", tableName);
		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid);

		ButterKnife.bind(this);

		final String tableName = getIntent().getStringExtra("tablename");

		Syncone db = DatabaseManager.getCurrentSynconeNN(this);
		// Looks up the table's label in so_tables with the same LIKE match GridActivity uses.
		final ContentValues vtable = Syncone.getFirst(db.modelForTable("so_tables", null, null, "tablename LIKE ?", new String[]{tableName}));
		SynconeTable table = new SynconeTable(vtable);

		titleView.setText(table.getEtichetta());

		// After recreation the fragment manager restores the fragment itself, and no field keeps a
		// reference to it here.
		if(savedInstanceState == null) {
			//Register the selection-only grid fragment on first creation only
			final GridFragment fragment = GridFragment.newInstanceForSelectionOnly(tableName);
			getSupportFragmentManager().beginTransaction().replace(R.id.grid_container, fragment).commit();
		}
	}

	@OnClick(R.id.close)
	void close() {
		// onBackPressed is not overridden here, so closing never shows an unsaved-changes prompt.
		onBackPressed();
	}

	@Override
	protected void notificationGoRequest(final PushNotificationReceiverActivity.Callback callback) {

	}

	@Override
	public CampoEditorManager getEditor() {
		// Returns null, which GridFragment passes on to GridViewManager as the editor.
		return null;
	}

	@Override
	public ProgressOverlayUtil getProgressOverlay() {
		return null;
	}
}
