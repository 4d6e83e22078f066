/*
 * Tracks a sync through the sync engine's events, each received on the main thread, and drives a
 * progress overlay from them. A Start event runs one group of scripts first; only when they finish
 * does it show the overlay and start the icon animation, unless the sync is silent. A Success
 * event queues file uploads, then runs four script groups one after another, each started from the
 * previous group's completion callback. A Complete event clears the in-progress flag and hides the
 * overlay. Subclasses handle errors and may override the icon animation hooks.
 */
package info.done.nios4.home;

import android.content.ContentValues;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseSyncActivity extends PushNotificationReceiverActivity implements ScriptLibrary.Program.Implementation {

	/**
	 * Set by the Start handler and cleared only by the Complete handler.
	 */
	private boolean isSyncInProgress = false;

	public boolean isSyncInProgress() {
		return isSyncInProgress;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSynconeEvent(final SynconeEvents.Start event) {
		isSyncInProgress = true;

		// The overlay appears only after the pre-sync scripts have finished. Every script error
		// returns true.
		final ScriptUtils.ScriptsRunnerCallback callback = new ScriptUtils.ScriptsRunnerCallback() {
			@Override
			public void onScriptsCompleted() {
				if (!event.isSilent()) {
					getProgressOverlay().show(getString(R.string.LOCKVIEW_SYNCING));
					syncIconAnimationStart();
				}
			}

			@Override
			public boolean onScriptErrorDismissWillContinue(final ContentValues script, final String microscript, final String errorMessage) {
				return true;
			}
		};

		final Database db = DatabaseManager.getCurrentDatabase(this);
		// With no current database no scripts run, and the callback is called directly, so the
		// overlay still appears for a non-silent sync.
		if (db == null) {
			callback.onScriptsCompleted();
		} else {
			final Syncone syncone = db.syncone(this);
			ScriptUtils.runScripts(this, syncone, "**NIOS4", 36, callback);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSynconeEvent(final SynconeEvents.Progress event) {
		// The progress value is scaled by 100 for the overlay, so 0.42 becomes 42.
		getProgressOverlay().setProgressPercent(event.getProgressBar() * 100f);
		// The counter text is shown only while records are syncing and the total is above 500. For
		// example, 120 of 800 gives "<syncing label>: 120 / 800". Totals of 500 or fewer leave the
		// message as it was.
		if (event.getStep() == SynconeEvents.Progress.Step.SYNC_RECORDS && event.getTotal() > 500)
			getProgressOverlay().setMessage(String.format(Locale.getDefault(), "%s: %d / %d",
				getString(R.string.LOCKVIEW_SYNCING), event.getProgress(), event.getTotal()));
	}

	/**
	 * Subclasses must supply the error handling. The in-progress flag and the overlay are reset
	 * only on Complete.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	abstract public void onSynconeEvent(final SynconeEvents.Error event);

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSynconeEvent(final SynconeEvents.Complete event) {
		isSyncInProgress = false;
		getProgressOverlay().hide();
		syncIconAnimationEnd();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSynconeEvent(final SynconeEvents.Success event) {
		// File uploads are queued before any post-sync script runs.
		event.getDatabase().fileManager(this).uploadQueue(this);
		final Syncone syncone = event.getDatabase().syncone(this);
		// Inserted, updated and deleted data scripts run in sequence, then the final sync scripts
		ScriptUtils.runScripts(this, syncone, "**NIOS4", 34,
			new SyncScriptsCallback(this) {
				@Override
				public void onScriptInitialized(final Script script) {
					// Each stage sets its own "datasync" global from the matching slice of the
					// event's data.
					script.setGlobal("datasync", new ScriptLibrary.DataSync(event.getDataInsert()));
				}

				@Override
				public void onScriptsCompleted() {
					ScriptUtils.runScripts(BaseSyncActivity.this, syncone, "**NIOS4", 35,
						new SyncScriptsCallback(BaseSyncActivity.this) {
							@Override
							public void onScriptInitialized(final Script script) {
								script.setGlobal("datasync", new ScriptLibrary.DataSync(event.getDataUpdate()));
							}

							@Override
							public void onScriptsCompleted() {
								ScriptUtils.runScripts(BaseSyncActivity.this, syncone, "**NIOS4", 38,
									new SyncScriptsCallback(BaseSyncActivity.this) {
										@Override
										public void onScriptInitialized(final Script script) {
											script.setGlobal("datasync", new ScriptLibrary.DataSync(event.getDataDelete()));
										}

										@Override
										public void onScriptsCompleted() {
											// The last group gets no "datasync" global and starts
											// nothing after it.
											ScriptUtils.runScripts(BaseSyncActivity.this, syncone, "**NIOS4", 37,
												new SyncScriptsCallback(BaseSyncActivity.this));
										}
									});
							}
						});
				}
			});
	}

	/**
	 * Does nothing here. It is called on a non-silent Start, after the pre-sync scripts.
	 */
	protected void syncIconAnimationStart() {
	}

	/**
	 * Does nothing here. It is called on every Complete event.
	 */
	protected void syncIconAnimationEnd() {
	}
}
