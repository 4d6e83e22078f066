/*
 * Hosts a GridFragment for one table named by the "tablename" extra, shows that table's label in
 * the title bar, and serves as the fragment's Owner by supplying a CampoEditorManager and a
 * progress overlay. Back navigation first closes an open editor. Then, if the grid holds unsaved
 * changes, it asks whether to save: Yes saves and leaves only once the save succeeds, No leaves
 * without saving, and Cancel stays. notificationGoRequest uses the same prompt before finishing
 * and handing over to the notification callback. The fragment is added only on first creation and
 * is looked up by container id after recreation.
 */
package info.done.nios4.editing.grid;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import info.done.nios4.Ads;
import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTable;

public class GridActivity extends PushNotificationReceiverActivity implements GridFragment.Owner {

	@BindView(R.id.title)
	TextView titleView;

	private GridFragment gridFragment;
	private CampoEditorManager editor;
	private ProgressOverlayUtil progressOverlay;

	/**
	 * Convenience entry point that starts this activity with the same intent buildIntent produces.
	 */
	public static void startActivity(final Context context, final String tableName) {
		context.startActivity(buildIntent(context, tableName));
	}

	public static Intent buildIntent(final Context context, final String tableName) {
		final Intent intent = new Intent(context, GridActivity.class);
		// The "tablename" key must match the one onCreate reads back.
		intent.putExtra("tablename", tableName);
		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid);

		ButterKnife.bind(this);

		// The editor receives the saved-state bundle, and the fragment later reaches it through
		// getEditor.
		editor = new CampoEditorManager(this, savedInstanceState);
		progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));

		final String tableName = getIntent().getStringExtra("tablename");

		Syncone db = DatabaseManager.getCurrentSynconeNN(this);
		// Finds the table's definition row in so_tables by matching tablename with LIKE. getFirst
		// takes the first matching row, and only its label is used here.
		final ContentValues vtable = Syncone.getFirst(db.modelForTable("so_tables", null, null, "tablename LIKE ?", new String[]{tableName}));
		SynconeTable table = new SynconeTable(vtable);

		titleView.setText(table.getEtichetta());

		if(savedInstanceState == null) {
			//Register the grid fragment on first creation only
			gridFragment = GridFragment.newInstance(tableName);
			getSupportFragmentManager().beginTransaction().replace(R.id.grid_container, gridFragment).commit();
		} else {
			// After recreation the fragment manager has already re-attached the fragment, so it is
			// fetched by container id instead of being built again.
			gridFragment = (GridFragment) getSupportFragmentManager().findFragmentById(R.id.grid_container);
		}

		Ads.setupBanner(this);
	}

	@Override
	protected void onStart() {
		// Reads gridFragment.manager, which the fragment creates in onActivityCreated, to tag the
		// analytics screen with the table label.
		super.onStart();

		((App) getApplication()).analyticsSendScreen(String.format("Griglia: %s", gridFragment.manager.getTable().getEtichetta()));
	}

	@OnClick(R.id.close)
	void close() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// An open editor takes priority: the first back press only closes it.
		if(editor.isOpen()) {
			editor.close();
			return;
		}
		if(gridFragment!=null && gridFragment.hasChanges()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
			builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Saving runs through a callback. If a validation check fails or the write
					// fails, onSaved is never called and the activity stays open.
					gridFragment.save(new FragmentSaveableWithChanges.SaveCallback() {
						@Override public void onSaved() {
							// Calls the superclass directly so this override, and its prompt, does
							// not run a second time.
							GridActivity.super.onBackPressed();
						}
					});
				}
			});
			builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					GridActivity.super.onBackPressed();
				}
			});
			// A null listener means Cancel only dismisses the dialog, and the activity stays.
			builder.setNeutralButton(R.string.CANCEL, null);

			builder.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the overlay before the superclass tears down the activity.
		progressOverlay.unbind();
		super.onDestroy();
	}

	@Override
	public CampoEditorManager getEditor() {
		return editor;
	}

	@Override
	public ProgressOverlayUtil getProgressOverlay() {
		return progressOverlay;
	}

	@Override
	protected void notificationGoRequest(final Callback callback) {
		if(gridFragment!=null && gridFragment.hasChanges()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
			builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					gridFragment.save(new FragmentSaveableWithChanges.SaveCallback() {
						@Override public void onSaved() {
							finish();
							callback.go(GridActivity.this);
						}
					});
				}
			});
			builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
					callback.go(GridActivity.this);
				}
			});
			builder.setNeutralButton(R.string.CANCEL, null);

			builder.show();
		} else {
			finish();
			callback.go(this);
		}
	}
}
