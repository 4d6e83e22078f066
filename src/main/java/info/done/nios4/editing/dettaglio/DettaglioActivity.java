/*
 * Hosts a single DettaglioFragment that shows or edits one record, and acts as its Owner by
 * handing out the field editor, the progress overlay, the fragment manager and the title view.
 * Static builders put the table name into the Intent, plus either a gguid for editing or initial
 * values and a duplicate flag for a new record. Back first closes an open field editor; otherwise
 * leaving, by back or by a notification jump, offers to save pending changes, runs the table's
 * closing scripts, and only leaves once they have completed.
 */
package info.done.nios4.editing.dettaglio;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sellavo.utils.ToastQueue;

import info.done.nios4.Ads;
import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.home.BaseSyncActivity;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.SynconeEvents;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.greenrobot.eventbus.EventBus;

public class DettaglioActivity extends BaseSyncActivity implements DettaglioFragment.Owner
{
	/**
	 * Bound by ButterKnife in onCreate and filled through onDettaglioTitle.
	 */
	@BindView(R.id.title)
	TextView titleView;

	/**
	 * Shared with the fragment through getEditor; while it is open, back only closes it.
	 */
	private CampoEditorManager editor;
	private DettaglioFragment dettaglioFragment;
	private ProgressOverlayUtil progressOverlay;

	public static void startActivityForNew(Context context, final String tableName, Map<String, Object> initialValues,
		Map<String, List<Map<String, Object>>> initialValuesTabelleAggiuntive)
	{
		context.startActivity(buildIntentForNew(context, tableName, initialValues, initialValuesTabelleAggiuntive));
	}

	public static void startActivityForDuplicate(Context context, final String tableName, Map<String, Object> initialValues,
		Map<String, List<Map<String, Object>>> initialValuesTabelleAggiuntive)
	{
		context.startActivity(buildIntentForDuplicate(context, tableName, initialValues, initialValuesTabelleAggiuntive));
	}

	public static void startActivityForEditing(Context context, final String tableName, final String gguid)
	{
		context.startActivity(buildIntentForEditing(context, tableName, gguid));
	}

	public static Intent buildIntentForNew(Context context, final String tableName, Map<String, Object> initialValues,
		Map<String, List<Map<String, Object>>> initialValuesTabelleAggiuntive)
	{
		Intent intent = new Intent(context, DettaglioActivity.class);
		intent.putExtra("tablename", tableName);
		// The maps are copied into HashMaps so they can travel as Serializable extras; a null
		// argument becomes an empty map, so the extra is always present.
		intent.putExtra("initialValues", initialValues == null ? new HashMap<String, Object>() : new HashMap<>(initialValues));
		intent.putExtra("initialValuesTabelleAggiuntive", initialValuesTabelleAggiuntive == null ? new HashMap<String, List<Map<String, Object>>>() : new HashMap<>(initialValuesTabelleAggiuntive));
		return intent;
	}

	public static Intent buildIntentForDuplicate(Context context, final String tableName, Map<String, Object> initialValues,
		Map<String, List<Map<String, Object>>> initialValuesTabelleAggiuntive)
	{
		// Same extras as a new record, plus the duplicate flag.
		Intent intent = buildIntentForNew(context, tableName, initialValues, initialValuesTabelleAggiuntive);
		intent.putExtra("duplicate", true);
		return intent;
	}

	public static Intent buildIntentForEditing(Context context, final String tableName, final String gguid)
	{
		// No initial values here; the gguid picks the record to edit.
		Intent intent = new Intent(context, DettaglioActivity.class);
		intent.putExtra("tablename", tableName);
		intent.putExtra("gguid", gguid);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dettaglio);
		ButterKnife.bind(this);
		editor = new CampoEditorManager(this, savedInstanceState);
		progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));
		// The fragment is created only on a first launch; after recreation the fragment manager
		// has already restored it, so it is looked up in the container instead of being replaced
		// by a fresh one.
		if (savedInstanceState == null)
		{
			dettaglioFragment = DettaglioFragment.newInstanceFromIntent(getIntent());
			getSupportFragmentManager().beginTransaction().replace(R.id.dettaglio_container, dettaglioFragment).commit();
		}
		else
		{
			dettaglioFragment = (DettaglioFragment) getSupportFragmentManager().findFragmentById(R.id.dettaglio_container);
		}
		// The fragment's bottom toolbar is hidden while the soft keyboard is open and shown again
		// when it closes.
		KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener()
		{
			@Override
			public void onVisibilityChanged(boolean isOpen)
			{
				if (DettaglioActivity.this.dettaglioFragment != null)
					DettaglioActivity.this.dettaglioFragment.setToolbarBottomVisibility(!isOpen);
			}
		});
		Ads.setupBanner(this);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Registered here and unregistered in onStop, so bus events reach this activity only while
		// it is started.
		EventBus.getDefault().register(this);
		((App) getApplication()).analyticsSendScreen(String.format("Dettaglio: %s", dettaglioFragment.getTable().getEtichetta()));
	}

	/**
	 * Does nothing when there is no fragment, and then cb never fires; both callers only reach it
	 * with a fragment present.
	 */
	private void runScriptsChiudiScheda(ScriptUtils.ScriptsRunnerCallback cb)
	{
		// 13: script eseguiti alla chiusura della scheda
		if (dettaglioFragment != null)
			ScriptUtils.runScripts(dettaglioFragment, dettaglioFragment.syncone, dettaglioFragment.tableName, 13, cb);
	}

	@OnClick(R.id.close)
	void close()
	{
		onBackPressed();
	}

	@Override
	protected void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		if (editor.isOpen())
		{
			editor.close();
		}
		else
		{
			if (dettaglioFragment != null)
			{
				// Completion performs the real back; the error hook always returns true.
				final ScriptUtils.ScriptsRunnerCallback scriptsCallback = new ScriptUtils.ScriptsRunnerCallback()
				{
					@Override
					public void onScriptInitialized(Script script)
					{
						// Scripts get a dataview global built from this activity, held weakly, and
						// the fragment.
						script.setGlobal("dataview", new ScriptLibrary.DataView(new WeakReference<>(DettaglioActivity.this), dettaglioFragment, script));
					}

					@Override
					public boolean onScriptErrorDismissWillContinue(ContentValues script, String provenienza, String message)
					{
						return true;
					}

					@Override
					public void onScriptsCompleted()
					{
						// Calls the superclass directly so that closing does not loop back through
						// this override and run the scripts again.
						DettaglioActivity.super.onBackPressed();
					}
				};
				// With unsaved changes: Yes saves and runs the scripts once the save reports
				// success, No runs the scripts without saving, Cancel just dismisses the dialog
				// and stays.
				if (dettaglioFragment.hasChanges())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
					builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dettaglioFragment.save(new FragmentSaveableWithChanges.SaveCallback()
							{

								@Override
								public void onSaved()
								{
									runScriptsChiudiScheda(scriptsCallback);
								}

							});
						}
					});
					builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							runScriptsChiudiScheda(scriptsCallback);
						}
					});
					builder.setNeutralButton(R.string.CANCEL, null);
					builder.show();
				}
				else
				{
					runScriptsChiudiScheda(scriptsCallback);
				}
			}
			else
			{
				// Without a fragment there is nothing to save or script, so back proceeds at once.
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The overlay is unbound before the activity is torn down.
		progressOverlay.unbind();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes from the purchase unlock flow are consumed there; any other result goes to
		// the default handling.
		if (!PurchaseUtils.onPurchaseUnlockOriginActivityResult(this, requestCode))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public CampoEditorManager getEditor()
	{
		return editor;
	}

	@Override
	public void onSynconeEvent(SynconeEvents.Error event)
	{
		// Syncone errors are shown as short queued toasts.
		ToastQueue.enqueue(this, event.getErrorMessage(this), Toast.LENGTH_SHORT);
	}

	@Override
	public ProgressOverlayUtil getProgressOverlay()
	{
		return progressOverlay;
	}

	@Override
	public FragmentManager getOwnFragmentManager()
	{
		return getSupportFragmentManager();
	}

	@Override
	public void onDettaglioTitle(String title)
	{
		titleView.setText(title);
	}

	@Override
	public void onDettaglioDeleted()
	{
		// After a deletion the screen is left through the superclass, skipping the save prompt and
		// the closing scripts.
		super.onBackPressed();
	}

	@Override
	protected void notificationGoRequest(final PushNotificationReceiverActivity.Callback callback)
	{
		// Follows the same save prompt and closing scripts as onBackPressed, but ends by finishing
		// and handing control to the notification callback; an open field editor is not checked
		// here.
		if (dettaglioFragment != null)
		{
			final ScriptUtils.ScriptsRunnerCallback scriptsCallback = new ScriptUtils.ScriptsRunnerCallback()
			{
				@Override
				public void onScriptInitialized(Script script)
				{
					script.setGlobal("dataview", new ScriptLibrary.DataView(new WeakReference<>(DettaglioActivity.this), dettaglioFragment, script));
				}

				@Override
				public boolean onScriptErrorDismissWillContinue(ContentValues script, String provenienza, String message)
				{
					return true;
				}

				@Override
				public void onScriptsCompleted()
				{
					// Finishes first, then lets the callback continue from this activity.
					DettaglioActivity.this.finish();
					callback.go(DettaglioActivity.this);
				}
			};
			if (dettaglioFragment.hasChanges())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
				builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dettaglioFragment.save(new FragmentSaveableWithChanges.SaveCallback()
						{

							@Override
							public void onSaved()
							{
								runScriptsChiudiScheda(scriptsCallback);
							}

						});
					}
				});
				builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						runScriptsChiudiScheda(scriptsCallback);
					}
				});
				builder.setNeutralButton(R.string.CANCEL, null);
				builder.show();
			}
			else
			{
				runScriptsChiudiScheda(scriptsCallback);
			}
		}
		else
		{
			// Without a fragment the activity finishes and hands over at once.
			finish();
			callback.go(this);
		}
	}

	@Override
	public FragmentActivity getActivity()
	{
		return this;
	}

}
