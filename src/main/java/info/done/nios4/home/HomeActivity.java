/*
 * Main screen that hosts a DrawerLayout with a left sidebar for databases and modules, a right
 * sidebar for the reminders list, and a content slot for the current module fragment. onCreate may
 * redirect to the welcome screen and finish; otherwise it picks the current database, runs startup
 * scripts and shows at most one launch prompt. Between onStart and onStop the activity is
 * registered on EventBus, and its subscribers react to login, database, module, push, migration
 * and sync events. The static flags launchAddUsers and launchTutorial are shared across instances
 * and are cleared once consumed. isActivityResumed keeps dialogs and launches from appearing while
 * the activity is paused.
 */
package info.done.nios4.home;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindDimen;
import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sellavo.utils.Request;
import com.sellavo.utils.ToastQueue;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import icepick.Icepick;

import info.done.nios4.AboutActivity;
import info.done.nios4.Ads;
import info.done.nios4.R;
import info.done.nios4.SupportEmailActivity;
import info.done.nios4.addons.AddonsActivity;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.export.ExportSynconeDatabase;
import info.done.nios4.funnell.Funnell;
import info.done.nios4.funnell.FunnellWebViewActivity;
import info.done.nios4.home.sidebar.SidebarFragment;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterStat;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.moduli.ModuloDashboardFragment;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.purchase.PurchaseCloudUsersActivity;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.reminders.PushNotificationService;
import info.done.nios4.reminders.RemindersListFragment;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.ui.ActivityUtils;
import info.done.nios4.utils.ui.DrawablesPresets;
import info.done.nios4.utils.ui.FileBrowseUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.nios4.welcome.CreateDatabaseSettaggiUtentiActivity;
import info.done.nios4.welcome.CreateDatabaseSettaggiUtentiFragment;
import info.done.nios4.welcome.CreateDatabaseTransparentActivity;
import info.done.nios4.welcome.LoginActivity;
import info.done.nios4.welcome.WelcomeActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeAutoSync;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeException;
import info.done.syncone.SynconeMigrateCloudToLocal;
import info.done.syncone.SynconeTable;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Listens to its own DrawerLayout so the body moves with each drawer. The request codes below
 * route onActivityResult, and any other code falls through to purchase-unlock handling and then to
 * the superclass.
 */
public class HomeActivity extends BaseSyncActivity implements DrawerLayout.DrawerListener, ScriptLibrary.Program.Implementation
{
	// Constants

	private static final int REQUEST_PACKAGE_FILE_BROWSE = 3830;
	/**
	 * Both package request codes share one result branch; they differ only in whether the returned
	 * Uri is read as a file stream or passed on as a string.
	 */
	private static final int REQUEST_MYNIOS_PACKAGE = 3840;
	/**
	 * Every screen opened through startPurchase uses this code; startPurchase locks the
	 * orientation, and this result unlocks it whatever the resultCode.
	 */
	private static final int REQUEST_PURCHASE_CLOUD = 7621;

	// Variables

	@BindInt(R.integer.overlay_fade_duration) int animationDuration;
	/**
	 * Width used by setBodyOffscreen: at slide 1 the body is moved by exactly this many pixels.
	 */
	@BindDimen(R.dimen.drawer_size) float drawerSize;
	@BindView(R.id.drawer) DrawerLayout drawer;
	@BindView(R.id.body) ViewGroup body;
	@BindView(R.id.title) TextView title;
	@BindView(R.id.sync_icon) View syncIcon;
	@BindView(R.id.reminders_icon) View remindersIcon;
	@BindView(R.id.new_insertion) View newInsertionIcon;
	/**
	 * The test icon may be absent from the layout, which is why onCreate checks it for null before
	 * hiding it and wiring it to test().
	 */
	@BindView(R.id.test_icon) View testIcon;

	private ProgressOverlayUtil progressOverlay;
	/**
	 * Non-null only while the sync icon is spinning; syncIconAnimationClear cancels it and sets it
	 * to null, so at most one timer runs at a time.
	 */
	private Timer syncIconAnimationTimer;
	/**
	 * Created when the user chooses convert-to-local and dismissed by either the success or the
	 * error migration event.
	 */
	private ProgressDialog migrateProgressDialog = null;
	/**
	 * True between onResume and onPause; the error dialogs, the welcome redirect from events and
	 * the AddUsers/tutorial launches are skipped while it is false.
	 */
	private boolean isActivityResumed = false;

	/**
	 * Computed in onCreate. When true, an empty cloud database list starts the default cloud
	 * purchase flow.
	 */
	private boolean defaultCloudDatabaseRequired = false;
	/**
	 * Keeps OnDatabasesUpdated from starting the default cloud purchase more than once per
	 * activity instance.
	 */
	private boolean defaultCloudDatabasePurchaseStarted = false;

	/**
	 * Time of the last 'open' stat sent; onStart compares it with the current time to decide
	 * whether to send another.
	 */
	private Date lastMasterStatOpen = null;

	/**
	 * Last package Uri the user picked. Icepick persists it, and the Error handler reuses it to
	 * pass a template package on to CreateDatabaseTransparentActivity.
	 */
	Uri packageFileBrowsed = null;

	/**
	 * These are static so they survive recreation and can be set from other screens. Each launch
	 * helper clears its flag before starting the activity, so each request fires at most once.
	 */
	static private boolean launchAddUsers = false;
	static private boolean launchTutorial = false;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restores packageFileBrowsed before any code in this activity reads it.
		Icepick.restoreInstanceState(this, savedInstanceState);
		setContentView(R.layout.activity_home);
		ButterKnife.bind(this);

		// Test UI
		if(testIcon!=null)
		{
			ViewUtils.setVisibility(testIcon, false);
			testIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					HomeActivity.this.test();
				}
			});
		}

		// Start Welcome Activity if we have no databases and no logged user
		if(checkAndLaunchWelcomeScreen()) return;

		// Configure drawers
		drawer.setDrawerElevation(0);
		// A transparent scrim and zero elevation, because onDrawerSlide slides the body aside
		// instead of dimming it.
		drawer.setScrimColor(Color.TRANSPARENT);
		drawer.addDrawerListener(this);
		// Only on a fresh launch; after recreation the DrawerLayout restores its own open state.
		if(savedInstanceState==null && getIntent().getBooleanExtra("sidebarOpen", false)) openSidebar();
		drawer.setFocusable(false);
		drawer.setFocusableInTouchMode(false);

		// Setup ProgressOverlay
		progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));

		// Set current database
		Database currentDb = DatabaseManager.getCurrentDatabase(this);
		// Falls back to the last used database. That can also be null, and the later null checks
		// handle that case.
		if(currentDb==null)
		{
			currentDb = DatabaseManager.getLastUsedDatabase(this);
			DatabaseManager.setCurrentDatabase(this, currentDb);
		}

		// Add sidebar fragment if needed
		if(savedInstanceState==null)
		{
			// Only when there is no saved state, because on recreation the fragment manager
			// restores the existing sidebar fragment.
			getSupportFragmentManager().beginTransaction().replace(R.id.sidebar_left, SidebarFragment.newInstance()).commit();
		}

		// Set true if cloud database is required
		boolean localDbsEnabled = getResources().getBoolean(R.bool.config_enable_local_dbs);
		boolean defaultCloudEnabled = getResources().getBoolean(R.bool.config_default_cloud);
		// Example: config_enable_local_dbs=false and config_default_cloud=true gives true; every
		// other combination gives false.
		defaultCloudDatabaseRequired = !localDbsEnabled && defaultCloudEnabled;

		// Do silent login
		SidebarFragment.silentLogin(this, true);

		// Check if launched from push notification
		boolean processedPush = false;
		// Push extras are processed only when the activity was not relaunched from Recents, where
		// the old launch intent would still carry them. A null intent passes the first test, and
		// elaboraNotificaPush(null) then returns false.
		if((getIntent()==null || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0) && elaboraNotificaPush(getIntent())) processedPush = true;

		// Restore progress dialog if needed
		if(savedInstanceState!=null && savedInstanceState.containsKey("progressOverlay"))
		{
			// A restored overlay takes precedence, so no purchase, banner or rate prompt is shown
			// on that recreation.
			progressOverlay.restoreInstanceState(savedInstanceState.getBundle("progressOverlay"));
		}
		else if(!processedPush)
		{
			// Start or resume DefaultCloudDatabase purchase
			if(savedInstanceState==null && defaultCloudDatabaseRequired && getIntent().getBooleanExtra("startPurchaseDefaultCloudDatabase", false))
			{
				// Only on the first creation, so a rotation does not start a second purchase.
				startPurchaseDefaultCloudDatabase(true);
			}
			// If purchase is not started, start Funnell banner or App rate
			else if(!launchFunnellBannerIfNeeded())
			{
				// At most one prompt per launch: the app-rate popup is tried only when no Funnell
				// banner was shown.
				launchAppRatePopupIfNeeded();
			}
		}

		// Run script for already open db
		if(currentDb!=null)
		{
			// Runs the scripts with code 27 for the database already open here, while
			// OnCurrentDatabaseChanged uses 26. Script errors are dismissed and the run continues.
			ScriptUtils.runScripts(this, currentDb.syncone(this), "**NIOS4", 27, new ScriptUtils.ScriptsRunnerCallback(){
				@Override public boolean onScriptErrorDismissWillContinue(ContentValues script, String params, String errorDescription){ return true; }
			});
		}

		// Initialize or release Admob
		Ads.setupBanner(this);

		// Send di OPEN to MasterStat
		MasterStat.send(this, "open");
		// Stamped so onStart can measure how long the activity was away.
		lastMasterStatOpen = new Date();
	}

	public void setTitle(String title)
	{
		// A blank or null title falls back to the app name.
		this.title.setText(StringUtils.defaultIfBlank(title, getString(R.string.app_name)));
	}

	/**
	 * Returns null when the content slot is empty or holds a fragment that is not a
	 * ModuloFragment.
	 */
	private ModuloFragment getCurrentModuloFragment(){ Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content); return (fragment instanceof ModuloFragment) ? (ModuloFragment)fragment : null; }

	@Override public ProgressOverlayUtil getProgressOverlay(){ return progressOverlay; }
	@Override public FragmentManager getOwnFragmentManager(){ return getSupportFragmentManager(); }

	@Override protected void onStart()
	{
		super.onStart();
		// Registered only from onStart to onStop. Non-sticky events posted while stopped are
		// missed, and sticky ones are delivered on the next registration.
		EventBus.getDefault().register(this);

		// Refresh toolbar
		refreshToolbarVisibility();

		// Automatic sync
		Database db = DatabaseManager.getCurrentDatabase(this);
		if(db!=null)
		{
			if(!db.local)
			{
				// A cloud database that has never been synced is synced at once; otherwise
				// SynconeAutoSync decides. Local databases are never synced here.
				if(db.getLastSync(this)==null) db.syncone(this).sync();
				else SynconeAutoSync.run(this);
			}
		}
		else
		{
			// If there are databases available, show the NoDatabaseSelectedFragment
			if(DatabaseManager.getDatabasesWithSeedFilter(this).size()>0)
			{
				// Databases exist but none is selected: the placeholder is shown and the sidebar
				// is opened on its database list.
				getSupportFragmentManager().beginTransaction().replace(R.id.content, NoDatabaseSelectedFragment.newInstance()).commit();
				EventBus.getDefault().post(new ToggleSidebarRequest(true, true));
			}
		}

		// If activity is resuming after more than 30 minutes send OPEN to MasterStat
		if(lastMasterStatOpen!=null)
		{
			Date now = new Date();
			// 30 minutes is 1,800,000 ms, so a restart 31 minutes after the last stat sends
			// another 'open'. The stamp is refreshed on every start, so the gap is counted from
			// the latest start.
			if(now.getTime()-lastMasterStatOpen.getTime()>DateUtils.MILLIS_PER_MINUTE*30L)
			{
				MasterStat.send(this, "open");
			}
			lastMasterStatOpen = now;
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
		isActivityResumed = true;

		// Restore body position, sometimes losing it
		if(drawer.isDrawerOpen(Gravity.LEFT) || drawer.isDrawerOpen(Gravity.RIGHT))
		{
			// If both drawers report open, LEFT wins.
			int gravity = drawer.isDrawerOpen(Gravity.LEFT) ? Gravity.LEFT : Gravity.RIGHT;
			// A slide of 1 reapplies the fully open offset for that side.
			setBodyOffscreen(gravity, 1f);
		}

		// Launch AddUsers and Tutorial activities if needed
		new Handler().postDelayed(new Runnable(){ @Override public void run(){ launchAddUsersAndTutorialIfNeeded(); } }, 300);
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A push tapped while this activity already exists arrives here instead of in onCreate,
		// and it is processed without the Recents check.
		elaboraNotificaPush(intent);
	}

	@Override protected void onPause()
	{
		isActivityResumed = false;
		super.onPause();
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Icepick.saveInstanceState(this, outState);
		// progressOverlay is null when onCreate returned early for the welcome screen. The key
		// written here is what onCreate checks to restore the overlay.
		if(progressOverlay!=null) outState.putBundle("progressOverlay", progressOverlay.saveInstanceState());
	}

	@Override protected void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override public void onBackPressed()
	{
		// While the progress overlay is visible, back presses are swallowed entirely.
		if(!progressOverlay.isVisible())
		{
			if(isSidebarOpen(Gravity.RIGHT))
			{
				closeSidebar(Gravity.RIGHT);
			}
			else if(isSidebarOpen(Gravity.LEFT))
			{
				SidebarFragment moduliFragment = getSidebarFragment();
				// Back leaves the activity only from the open left sidebar, and only if the
				// sidebar fragment does not consume the press.
				if(moduliFragment==null || !moduliFragment.onBackPressed()) super.onBackPressed();
			}
			else
			{
				ModuloFragment currentModuloFragment = getCurrentModuloFragment();
				// With no drawer open, the module fragment gets the back press first; if it does
				// not handle it, the left sidebar opens instead of the activity exiting.
				if(currentModuloFragment==null || !currentModuloFragment.onBackPressed()) openSidebar(Gravity.LEFT);
			}
		}
	}

	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_PACKAGE_FILE_BROWSE:
			case REQUEST_MYNIOS_PACKAGE:
			{
				// Cleared on every result, so a cancelled pick does not leave a stale Uri for the
				// template error path.
				packageFileBrowsed = null;
				if(resultCode==RESULT_OK && data!=null)
				{
					packageFileBrowsed = data.getData();
					// Deferred to a later main-thread message. The syncone is looked up when that
					// message runs, and nothing is loaded if no database is current by then.
					new Handler().post(new Runnable()
					{
						@Override public void run()
						{
							final Syncone syncone = DatabaseManager.getCurrentSyncone(HomeActivity.this);
							if(syncone!=null)
							{
								if(requestCode==REQUEST_PACKAGE_FILE_BROWSE)
								{
									// If chosen from file browse, load the package from the picked file
									FileBrowseUtils.browseResult(HomeActivity.this, packageFileBrowsed, new FileBrowseUtils.ResultCallback()
									{
										// browseResult turns the picked Uri into a FileInputStream
										// that is handed to loadPackage.
										@Override public void onFileInput(FileInputStream fileInputStream){ syncone.loadPackage(fileInputStream); }
									});
								}
								else
								{
									// If chosen from MyNios, send the URI
									syncone.loadPackage(packageFileBrowsed.toString());
								}
							}
						}
					});
				}
			}
			break;

			case REQUEST_PURCHASE_CLOUD:
				// Unlock rotation at the end of purchase dialog
				ActivityUtils.unlockOrientation(this);
				break;

			default:
				// Try processing activity result as PurchaseUnlock result
				if(PurchaseUtils.onPurchaseUnlockOriginActivityResult(this, requestCode))
				{
					// Refresh purchase unlock button
					SidebarFragment sidebarFragment = getSidebarFragment();
					// The unlock state may have changed, so the sidebar's unlock button visibility
					// is recomputed.
					if(sidebarFragment!=null) sidebarFragment.refreshPurchaseUnlockButtonVisibility();
				}
				else
				{
					// Codes that are not unlock results go to the superclass, which also
					// dispatches results for requests made by fragments.
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;

		}
	}

	@Override protected void onDestroy()
	{
		// null when onCreate returned early for the welcome screen.
		if(progressOverlay!=null) progressOverlay.unbind();
		super.onDestroy();
	}

	/**
	 * Acts only while resumed; a paused activity ignores login changes.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN) public void OnUserLoginChanged(UserLoginManager.UserLoginChanged event)
	{
		// If user login has changed, call checkAndLaunchWelcomeScreen()
		if(isActivityResumed){ checkAndLaunchWelcomeScreen(); }
	}

	@Subscribe(threadMode = ThreadMode.MAIN) public void OnDatabasesUpdated(DatabaseManager.DatabasesUpdated event)
	{
		if(isActivityResumed)
		{
			// If welcome screen is not started
			if(!checkAndLaunchWelcomeScreen())
			{
				// If default cloud database required but database list is empty, go to purchase default cloud database otherwise check if current database has scaduto
				if(defaultCloudDatabaseRequired && DatabaseManager.getDatabasesCloudWithSeedFilter(this).isEmpty())
				{
					// Started at most once per instance; later updates that still have an empty
					// cloud list do nothing.
					if(!defaultCloudDatabasePurchaseStarted) startPurchaseDefaultCloudDatabase(true);
				}
				else if(event.notifyExpiredDatabases)
				{
					Database db = DatabaseManager.getCurrentDatabase(this);
					// Reuses the sync error handler with code 420, which gives admins renew and
					// convert-to-local buttons.
					if(db!=null && db.isCloudScaduto()) onSynconeEvent(new SynconeEvents.Error(420));
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN) public void OnCurrentDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event)
	{
		// Refresh top bar
		refreshToolbarVisibility();

		// Run script for just opened database
		final Database db = DatabaseManager.getCurrentDatabase(this);
		if(db!=null)
		{
			// Code 26 scripts run for the newly current database. For a local database the pending
			// tutorial launches when they complete; cloud databases reach it after sync Complete
			// instead.
			ScriptUtils.runScripts(this, db.syncone(this), "**NIOS4", 26, new ScriptUtils.ScriptsRunnerCallback()
			{
				@Override public void onScriptsCompleted(){ if(db.local) launchTutorialIfNeeded(); }
				@Override public boolean onScriptErrorDismissWillContinue(ContentValues script, String params, String errorDescription){ return true; }
			});
		}

		// Initialize or release Admob
		Ads.setupBanner(this);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void OnCurrentModuloChanged(SidebarFragment.CurrentModuloChanged event)
	{
		// Removed first so this sticky event is handled once and not replayed on the next onStart
		// registration.
		EventBus.getDefault().removeStickyEvent(event);
		Syncone syncone = DatabaseManager.getCurrentSyncone(this);
		if(syncone!=null)
		{
			// The returned flag decides whether this method closes the database at the end.
			boolean closeDb = syncone.openDatabase();
			ContentValues cursore = syncone.modelForTable("so_forms", event.getModuloGguid());
			if(cursore!=null)
			{
				// The module's so_forms record, together with the event's isCestino, getArchivio
				// and isComeAnagrafica values, builds the fragment that replaces the content.
				ModuloFragment frammentoModulo = ModuloFragment.newInstance(cursore, event.isCestino(), event.getArchivio(), event.isComeAnagrafica());
				getSupportFragmentManager().beginTransaction().replace(R.id.content, frammentoModulo).commit();
			}
			else
			{
				// When no form matches the id, the previous content stays and only the title is
				// reset.
				title.setText(getString(R.string.app_name));
			}
			if(closeDb) syncone.closeDatabase();
		}
		// Every module switch gives the auto-sync a chance to run, even when there is no current
		// database.
		SynconeAutoSync.run(this);
	}

	// Launch Funnell banner
	private boolean launchFunnellBannerIfNeeded()
	{
		// Considered only when no AddUsers/tutorial launch is pending and the user has no cloud
		// databases; countLaunchesAndGetBanner is reached only in that case.
		if(!launchAddUsers && !launchTutorial && DatabaseManager.getDatabasesCloudWithSeedFilter(this).isEmpty())
		{
			Funnell.Banner funnelBanner = Funnell.countLaunchesAndGetBanner(this);
			if(funnelBanner!=null)
			{
				Funnell.showBanner(this, funnelBanner);
				return true;
			}
		}
		return false;
	}

	// Launch App Rate popup
	private void launchAppRatePopupIfNeeded()
	{
		// Skipped only when Play Services are missing entirely; other non-success results still
		// let the popup show.
		if(!launchAddUsers && !launchTutorial && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)!=ConnectionResult.SERVICE_MISSING)
		{
			// The popup needs at least 1 day since install and 10 launches, with a reminder
			// interval of 5. monitor records this launch, and showIfMeetsConditions shows the
			// custom dialog_app_rate view when the conditions hold.
			AppRate
					.with(this)
					.setInstallDays(1)
					.setLaunchTimes(10)
					.setRemindInterval(5)
					.setShowTitle(false)
					.setShowMessage(false)
					.setView(R.layout.dialog_app_rate)
					.setCancelable(true)
					.setOnClickButtonListener(new OnClickButtonListener()
					{
						@Override public void onClickButton(int which)
						{
							// Choosing 'later' clears the library's stored settings.
							if(which==R.id.button_later) AppRate.with(HomeActivity.this).clearSettingsParam();
						}
					})
					.monitor()
					.showIfMeetsConditions(this);
		}
	}

	// Launch AddUsers and Tutorial if needed
	private void launchAddUsersAndTutorialIfNeeded()
	{
		// Deferred while a sync runs; the Complete handler calls this method again for cloud
		// databases.
		if(isSyncInProgress()) return;
		// At most one activity starts per call: AddUsers takes priority, and the tutorial waits
		// for a later call.
		if(!launchAddUsersIfNeeded()) launchTutorialIfNeeded();
	}

	// Launch AddUsers if needed
	private boolean launchAddUsersIfNeeded()
	{
		// The flag is cleared even when canAddUser is false, so the request is dropped rather than
		// retried.
		if(launchAddUsers && DatabaseManager.getCurrentDatabase(this)!=null && isActivityResumed)
		{
			launchAddUsers = false;
			if(CreateDatabaseSettaggiUtentiFragment.canAddUser(this))
			{
				// Show before tutorial if needed
				startActivity(new Intent(this, CreateDatabaseSettaggiUtentiActivity.class));
				return true;
			}
		}
		return false;
	}

	private void launchTutorialIfNeeded()
	{
		// Needs a current database and a resumed activity; otherwise the flag stays set for a
		// later call.
		if(launchTutorial && DatabaseManager.getCurrentDatabase(this)!=null && isActivityResumed)
		{
			// Launch tutorial and clear flag
			launchTutorial = false;
			startActivity(new Intent(this, TutorialActivity.class));
		}
	}

	// Check if we have to open the Welcome Screen because no databases are present and no logged user
	private boolean checkAndLaunchWelcomeScreen()
	{
		// Redirects only when no database passes the seed filter and no user is logged in at the
		// same time.
		if(DatabaseManager.getDatabasesWithSeedFilter(this).isEmpty() && !UserLoginManager.isLogged(this))
		{
			// Request tutorial after opening welcome screen
			launchTutorial = true;
			startActivity(new Intent(this, WelcomeActivity.class));
			// Finishing means back from the welcome screen does not return here; callers must stop
			// their work when this returns true.
			finish();
			return true;
		}
		return false;
	}

	// Setup static variable used to launch AddUsersActivity
	public static void requestLaunchAddUsers(boolean shouldLaunchAddUsers)
	{
		launchAddUsers = shouldLaunchAddUsers;
	}

	// Returns true if will launch tutorial, used to conditionally change welcome screen content
	public static boolean willLaunchTutorial()
	{
		return launchTutorial;
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void OnFunnellActionUpgradeCloud(FunnellWebViewActivity.ActionUpgradeCloud event)
	{
		// Removed on receipt so a later registration does not act on the same request again.
		EventBus.getDefault().removeStickyEvent(event);
		Database currentDatabase = DatabaseManager.getCurrentDatabase(this);
		// The upgrade is offered only for a local database; otherwise the event is simply dropped.
		if(currentDatabase!=null && currentDatabase.local)
		{
			Intent intent = PurchaseCloudActivity.getIntentForUpgrade(this, currentDatabase.name);
			startPurchase(intent);
		}
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void OnFunnellActionAddons(FunnellWebViewActivity.ActionAddons event)
	{
		EventBus.getDefault().removeStickyEvent(event);
		if(DatabaseManager.getCurrentDatabase(this)!=null)
		{
			startActivity(new Intent(this, AddonsActivity.class));
		}
	}

	private void refreshToolbarVisibility()
	{
		Database db = DatabaseManager.getCurrentDatabase(this);
		boolean isSyncAndRemindersIconsVisible = HomeUtils.isSyncAndRemindersIconsVisible(db);
		// The new-record button needs a current database.
		ViewUtils.setVisibility(newInsertionIcon, db!=null);
		ViewUtils.setVisibility(syncIcon, isSyncAndRemindersIconsVisible);
		ViewUtils.setVisibility(remindersIcon, isSyncAndRemindersIconsVisible);
		// The right drawer is locked closed whenever the sync and reminders icons are hidden, so
		// it cannot be swiped open.
		drawer.setDrawerLockMode(isSyncAndRemindersIconsVisible ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
	}

	@OnClick(R.id.new_insertion)
	void newInsertion(View v)
	{
		// Retrieve current tab
		final ModuloFragment currentModuloFragment = getCurrentModuloFragment();
		// Table of the visible module, used to list its entry first and in bold.
		final String currentTabTitle = currentModuloFragment!=null ? currentModuloFragment.getTableName() : null;

		// Query new insertion modules
		final List<SynconeTable> proposteTabelle = new ArrayList<>();
		// Several modules can share a table; each table is offered once, by the first module that
		// reaches it in list order.
		Set<String> groupProcessedTables = new HashSet<>();
		final List<Integer> icons = new ArrayList<>();
		Syncone syncone = DatabaseManager.getCurrentSyncone(this);
		if(syncone!=null)
		{
			boolean closeDb = syncone.openDatabase();
			for(ContentValues moduli : HomeUtils.getModuliVisualizzabili(syncone))
			{
				int formType = moduli.getAsInteger("formtype");
				// Only these five form types offer a new-record entry.
				if(formType==ModuloFragment.TIPO_ANAGRAFICA || formType==ModuloFragment.TIPO_DOCUMENTO || formType==ModuloFragment.TIPO_AGENDA || formType==ModuloFragment.TIPO_TABELLA || formType==ModuloFragment.TIPO_MAPPA)
				{
					ContentValues contentValuesTable = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[]{moduli.getAsString("tablename")}));
					if(contentValuesTable!=null)
					{
						SynconeTable modelloTabella = new SynconeTable(contentValuesTable);
						// A table is skipped when the user lacks its edit permission or the table
						// was already added.
						if(syncone.isUserAllowed(modelloTabella.getPermessiEditazione()) && !groupProcessedTables.contains(modelloTabella.getNomeTabella()))
						{
							int icon = DrawablesPresets.getMenuIconResource(this, moduli.getAsInteger("formicon"), true);
							if(modelloTabella.getNomeTabella().equals(currentTabTitle))
							{
								// The current table goes to index 0. icons is kept in step with
								// proposteTabelle so that icons.get(i) matches
								// proposteTabelle.get(i).
								proposteTabelle.add(0, modelloTabella);
								icons.add(0, icon);
							}
							else
							{
								proposteTabelle.add(modelloTabella);
								icons.add(icon);
							}
							groupProcessedTables.add(modelloTabella.getNomeTabella());
						}
					}
				}
			}
			if(closeDb) syncone.closeDatabase();
		}

		// Build and open new insertion menu
		if(proposteTabelle.size()>0)
		{
			NiosMenu menu = NiosMenu.create();
			for(int i=0; i<proposteTabelle.size();i++)
			{
				final SynconeTable modelloTabella = proposteTabelle.get(i);
				menu.addItem(
						new NiosMenuItem()
								.tag(modelloTabella)
								.label(modelloTabella.getEtichettaNuovo())
								.bold(modelloTabella.getNomeTabella().equals(currentTabTitle))
								.icon(icons.get(i))
								.click(new NiosMenuItem.OnClickListener()
								{
									@Override public void onClick(int id, Object tag)
									{
										String tableName = ((SynconeTable)tag).getNomeTabella();
										Map<String, Object> campiInfoIniziali = new HashMap<>();
										// If the module is in the current tab, pass its filters
										if(currentModuloFragment!=null && StringUtils.equals(currentModuloFragment.getTableName(), tableName))
										{
											// A new record in the current table inherits its eli
											// and arc values; any other table gets eli false and
											// arc 0.
											campiInfoIniziali.put("eli", currentModuloFragment.getEli());
											campiInfoIniziali.put("arc", currentModuloFragment.getArc());
										}
										else
										{
											campiInfoIniziali.put("eli", false);
											campiInfoIniziali.put("arc", 0);
										}
										DettaglioActivity.startActivityForNew(HomeActivity.this, tableName, campiInfoIniziali, null);
									}
								})
				);
			}
			menu.showAsPopup(this, v, 290, false);
		}
	}

	@OnClick(R.id.sync_icon)
	void syncCurrentDatabase(View v)
	{
		final Database db = DatabaseManager.getCurrentDatabase(this);
		if(db!=null)
		{
			if(!db.local)
			{
				NiosMenu menu = new NiosMenu();
				// SYNC
				menu.addItem(
						new NiosMenuItem()
								.label(getString(R.string.SYNC))
								.bold(true)
								.tip(db.getLastSyncText(this, 3))
								.icon(R.drawable.refresh)
								.click(new NiosMenuItem.OnClickListener()
								{
									@Override public void onClick(int id, Object tag)
									{
										// Save ModuloDashboardFrag
										ModuloFragment fragment = getCurrentModuloFragment();
										// Dashboard notes are saved before syncing, so pending
										// edits are included in the sync.
										if(fragment instanceof ModuloDashboardFragment) ((ModuloDashboardFragment)fragment).salvaNote();
										db.syncone(HomeActivity.this).sync();
									}
								})
				);
				// RINNOVA
				if(db.admin && (db.pricePerUser || !db.cloudSize.equals("0")) && db.cloudScadenzaTID>0)
				{
					// Renew appears for admins on a paid plan (per user, or a size other than "0")
					// that has a positive expiry id.
					menu.addItem(
							new NiosMenuItem()
									.label(getString(R.string.RENEW))
									.tip(db.getCloudScadenzaText(this, 1))
									.icon(R.drawable.cloud_clock)
									.click(new NiosMenuItem.OnClickListener()
									{
										@Override public void onClick(int id, Object tag)
										{
											startPurchaseRenew();
										}
									})
					);
				}
				// UPGRADE DATABASE
				if(db.admin && !db.pricePerUser && StringUtils.equalsAnyIgnoreCase(db.cloudSize, "0", "s", "m") && !db.cloudSizeCustom)
				{
					// Size "0" is shown as GRATIS and the others are upper-cased, e.g. "m" becomes
					// "M". The expiry line is appended only for size "0" with a known expiry.
					String cloudSize = db.cloudSize.equals("0") ? "GRATIS" : db.cloudSize.toUpperCase();
					String tip = getString(R.string.UPGRADE_CLOUD_SIZE_NOW_s, cloudSize)+(db.cloudSize.equals("0") && db.getCloudScadenza()!=null ? "\n"+db.getCloudScadenzaText(this, 1) : "");
					// Offered to admins on fixed-size plans at "0", "s" or "m" (in any case) that
					// are not custom-sized.
					menu.addItem(
							new NiosMenuItem()
									.label(getString(R.string.UPGRADE_CLOUD))
									.tip(tip)
									.icon(R.drawable.cloud_up)
									.click(new NiosMenuItem.OnClickListener()
									{
										@Override public void onClick(int id, Object tag)
										{
											startPurchaseUpgrade();
										}
									})
					);
				}
				// UPGRADE DATABASE ON USERS
				if(db.admin && db.pricePerUser)
				{
					// Per-user plans show the user quota; startPurchaseUpgrade sends them to the
					// per-user purchase screen.
					menu.addItem(
							new NiosMenuItem()
									.label(getString(R.string.UPGRADE_CLOUD_USERS))
									.tip(getString(R.string.USERS)+": "+db.cloudQuotaUsers)
									.icon(R.drawable.cloud_up)
									.click(new NiosMenuItem.OnClickListener()
									{
										@Override public void onClick(int id, Object tag)
										{
											HomeActivity.this.startPurchaseUpgrade();
										}
									})
					);
				}
				// CHECK CLOUD QUOTA
				menu.addItem(
						new NiosMenuItem()
								.label(getString(R.string.CHECK_CLOUD_QUOTA))
								.icon(R.drawable.cloud_zoom)
								.click(new NiosMenuItem.OnClickListener()
								{
									@Override public void onClick(int id, Object tag)
									{
										// Reads the current database at click time rather than
										// using the one captured when the menu was built.
										Database db = DatabaseManager.getCurrentDatabaseNN(HomeActivity.this);
										HomeUtils.launchCloudQuotaInfo(HomeActivity.this,db);
									}
								})
				);
				menu.showAsPopup(this, v, 280, false);
			}
			else
			{
				// Local databases skip the menu and go straight to the cloud upgrade purchase.
				startPurchase(PurchaseCloudActivity.getIntentForUpgrade(this, db.name));
			}
		}
	}

	@OnClick(R.id.help_icon)
	void helpIcon(View v)
	{
		final Database db = DatabaseManager.getCurrentDatabase(this);
		// White-label builds hide the per-table guides, support and about entries.
		final boolean whiteLabel = getResources().getBoolean(R.bool.config_white_label);
		NiosMenu menu = new NiosMenu();
		if(db!=null)
		{
			Syncone syncone = db.syncone(this);
			// The database stays open while the entries that need it are built, and is closed only
			// if it was opened here.
			boolean closeDb = syncone.openDatabase();
			if(db.local || db.admin)
			{
				menu.addItem(
						new NiosMenuItem()
								.label(MyNiosActivity.getTitle(this))
								.icon(R.drawable.razzo)
								.click(new NiosMenuItem.OnClickListener()
								{
									@Override public void onClick(int id, Object tag)
									{
										// MyNios requires a login; otherwise the login screen
										// opens and no package result comes back.
										if(UserLoginManager.isLogged(HomeActivity.this))
										{
											startActivityForResult(new Intent(HomeActivity.this, MyNiosActivity.class), REQUEST_MYNIOS_PACKAGE);
										}
										else
										{
											startActivity(new Intent(HomeActivity.this, LoginActivity.class));
										}
									}
								})
				);
			}
			if((db.local || db.admin) && getResources().getBoolean(R.bool.config_enable_package_installation))
			{
				menu.addItem(
						new NiosMenuItem()
								.label(getString(R.string.ADD_PACKAGE))
								.icon(R.drawable.cube_add)
								.click(new NiosMenuItem.OnClickListener()
								{
									@Override public void onClick(int id, Object tag)
									{
										installPackage();
									}
								})
				);
			}
			if(db.local || db.admin)
			{
				menu.addItem(
						new NiosMenuItem()
								.label(getString(R.string.EXPORT_DATABASE))
								.icon(R.drawable.pacchetto_n4)
								.click(new NiosMenuItem.OnClickListener()
								{
									@Override public void onClick(int id, Object tag)
									{
										// The export runs with this activity's progress overlay on
										// the database captured when the menu was built.
										ExportSynconeDatabase exportSynconeDatabase = new ExportSynconeDatabase(HomeActivity.this, progressOverlay, db);
										exportSynconeDatabase.execute();
									}
								})
				);
			}
			if(closeDb) syncone.closeDatabase();
		}
		// Guida generale NIOS4
		if(getResources().getBoolean(R.bool.config_enable_main_guide))
		{
			menu.addItem(
					new NiosMenuItem()
							.label(getString(R.string.HELP_MENU_GUIDA_NIOS4))
							.icon(R.drawable.faq)
							.click(new NiosMenuItem.OnClickListener()
							{
								@Override public void onClick(int id, Object tag)
								{
									HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.config_manual_url))));
								}
							})
			);
		}
		// Guide per singola tabella
		if(db!=null)
		{
			Syncone syncone = db.syncone(this);
			// Opened again to read the guide URLs, with the same close-only-if-opened-here rule.
			boolean closeDb = syncone.openDatabase();
			// Maps each SynconeTable key to its guide URL string; the submenu lists them in the
			// map's key order.
			final ListOrderedMap guideTabelle = HomeUtils.getURLsGuideTabelle(syncone);
			if(!whiteLabel && guideTabelle.size()>0)
			{
				menu.addItem(
						new NiosMenuItem()
								.label(getString(R.string.HELP_MENU_GUIDE))
								.icon(R.drawable.book)
								.subMenu(new NiosMenuItem.SubMenuGetter()
								{
									@Override public List<NiosMenuItem> getSubMenuItems()
									{
										List<NiosMenuItem> items = new ArrayList<NiosMenuItem>();
										for(final Object key : guideTabelle.keyList())
										{
											NiosMenuItem item = new NiosMenuItem()
													.label(((SynconeTable)key).getEtichetta())
													.icon(R.drawable.book_help)
													.click(new NiosMenuItem.OnClickListener()
													{
														@Override public void onClick(int id, Object tag)
														{
															HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)guideTabelle.get(key))));
														}
													});
											items.add(item);
										}
										return items;
									}
								})
				);
			}
			menu.addItem(
					new NiosMenuItem()
							.label(getString(R.string.HELP_MENU_TUTORIAL))
							.icon(R.drawable.abc)
							.click(new NiosMenuItem.OnClickListener()
							{
								@Override public void onClick(int id, Object tag)
								{
									// Launch tutorial and clear flag
									launchTutorial = false;
									// Launching the tutorial by hand also clears the pending flag,
									// so it does not open again automatically.
									HomeActivity.this.startActivity(new Intent(HomeActivity.this, TutorialActivity.class));
								}
							})
			);
			if(closeDb) syncone.closeDatabase();
		}
		// Assistenza
		if(!whiteLabel)
		{
			menu.addItem(
					new NiosMenuItem()
							.label(getString(R.string.HELP_MENU_ASSISTENZA))
							.icon(R.drawable.help)
							.click(new NiosMenuItem.OnClickListener()
							{
								@Override public void onClick(int id, Object tag)
								{
									// Support opens the in-app email screen or the configured
									// support URL, depending on config.
									if(getResources().getBoolean(R.bool.config_use_support_email))
									{
										startActivity(new Intent(HomeActivity.this, SupportEmailActivity.class));
									}
									else
									{
										HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.config_support_url))));
									}
								}
							})
			);
		}
		// Youtube
		final String youtubeURL = getString(R.string.config_youtube_url);
		// A blank YouTube URL in config hides this entry.
		if(StringUtils.isNotBlank(youtubeURL))
		{
			menu.addItem(
					new NiosMenuItem()
							.label(getString(R.string.HELP_MENU_YOUTUBE))
							.icon(R.drawable.youtube_social_icon_red_24dp)
							.click(new NiosMenuItem.OnClickListener()
							{
								@Override public void onClick(int id, Object tag)
								{
									HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeURL)));
								}
							})
			);
		}
		// Restore purchases
		if(PurchaseUnlock.isEnabled(this) && !PurchaseUnlock.isPurchased(this) && PurchaseUtils.isPlayBillingAvailableInCountry())
		{
			// Restore is shown only when unlock purchases are enabled, not yet purchased, and
			// billing is available in the country.
			menu.addItem(
					new NiosMenuItem()
							.label(getString(R.string.RESTORE_PURCHASE))
							.icon(R.drawable.purchase)
							.click(new NiosMenuItem.OnClickListener()
							{
								@Override public void onClick(int id, Object tag)
								{
									PurchaseUtils.startPurchaseUnlockActivity(HomeActivity.this, true);
								}
							})
			);
		}
		// Informazioni
		if(!whiteLabel)
		{
			menu.addItem(
					new NiosMenuItem()
							.label(getString(R.string.HELP_MENU_ABOUT))
							.icon(R.drawable.info)
							.click(new NiosMenuItem.OnClickListener()
							{
								@Override public void onClick(int id, Object tag)
								{
									HomeActivity.this.startActivity(new Intent(HomeActivity.this, AboutActivity.class));
								}
							})
			);
		}
		menu.showAsPopup(this, v, 220, false);
	}

	public void startPurchaseRenew()
	{
		Database currentDb = DatabaseManager.getCurrentDatabase(this);
		if(currentDb!=null)
		{
			// Custom-size and per-user plans renew on the web page; fixed plans use the in-app
			// purchase screen.
			if(currentDb.cloudSizeCustom || currentDb.pricePerUser)
			{
				// Cloud size custom or price per user, open browser
				HomeUtils.launchCloudRenewWebPage(HomeActivity.this, currentDb);
			}
			else
			{
				// Start purchase activity
				Intent intent = PurchaseCloudActivity.getIntentForRenew(HomeActivity.this, currentDb.name);
				startPurchase(intent);
			}
		}
	}

	public void startPurchaseUpgrade()
	{
		Database currentDb = DatabaseManager.getCurrentDatabase(HomeActivity.this);
		if(currentDb!=null)
		{
			Intent intent;
			if(currentDb.pricePerUser)
			{
				// Price per user
				intent = PurchaseCloudUsersActivity.getIntentForUpgrade(HomeActivity.this, currentDb.name);
				// The per-user upgrade bypasses startPurchase, so the orientation is not locked
				// and no REQUEST_PURCHASE_CLOUD result follows.
				startActivity(intent);
			}
			else
			{
				// Normal size
				intent = PurchaseCloudActivity.getIntentForUpgrade(HomeActivity.this, currentDb.name);
				startPurchase(intent);
			}
		}
	}

	public void startPurchaseDefaultCloudDatabase(final boolean useDefaultLabel)
	{
		// Set before the request, and it stays set even when the request ends in the error dialog.
		defaultCloudDatabasePurchaseStarted = true;

		new MasterWS(this, true, true, false).addEventListener(new Request.EventListener<JSONObject>()
		{
			@Override public void onSuccess(String id, JSONObject result)
			{
				// Reads seed and seed_label from the system object of the system_info response. A
				// missing object or a blank value shows the generic error dialog instead.
				final JSONObject system = result.optJSONObject("system");
				String seed = system!=null ? system.optString("seed") : null;
				String databaseLabel = system!=null ? system.optString("seed_label") : null;

				// If retrieved seed and label are ok start or resume the default cloud database purchase
				if(StringUtils.isBlank(seed) || StringUtils.isBlank(databaseLabel))
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(HomeActivity.this);
					dialog.setCancelable(true);
					dialog.setMessage(R.string.GENERIC_ERROR_MSG);
					dialog.setPositiveButton(R.string.DISMISS, null);
					dialog.show();
				}
				else
				{
					// Get price per user settings
					final boolean pricePerUser = getResources().getBoolean(R.bool.config_default_cloud_per_user);
					if(pricePerUser)
					{
						// With useDefaultLabel the server's seed_label is passed along with the
						// seed; otherwise only the seed is passed.
						if(useDefaultLabel) startPurchase(PurchaseCloudUsersActivity.getIntentForNew(HomeActivity.this, seed, databaseLabel));
						else startPurchase(PurchaseCloudUsersActivity.getIntentForNew(HomeActivity.this, seed));
					}
					else
					{
						if(useDefaultLabel) startPurchase(PurchaseCloudActivity.getIntentForNew(HomeActivity.this, seed, databaseLabel));
						else startPurchase(PurchaseCloudActivity.getIntentForNew(HomeActivity.this, seed));
					}
				}
			}
		})
				.request("system_info");
	}

	public void startPurchase(Intent intent)
	{
		// The orientation stays locked until onActivityResult receives REQUEST_PURCHASE_CLOUD and
		// unlocks it.
		ActivityUtils.lockCurrentOrientation(this);
		startActivityForResult(intent, REQUEST_PURCHASE_CLOUD );
	}

	protected void installPackage()
	{
		FileBrowseUtils.browseRequest(this, getString(R.string.INSTALL_PACKAGE_BROWSE_TITLE), new FileBrowseUtils.BrowseCallback()
		{
			@Override public void onIntentCreated(Intent browseIntent)
			{
				// The picked file comes back under REQUEST_PACKAGE_FILE_BROWSE and is loaded from
				// a file stream.
				startActivityForResult(browseIntent, REQUEST_PACKAGE_FILE_BROWSE);
			}
		});
	}

	// Drawer methods

	public void openSidebar(){ openSidebar(Gravity.LEFT); }
	public void closeSidebar(){ closeSidebar(Gravity.LEFT); }
	public boolean isSidebarOpen(){ return isSidebarOpen(Gravity.LEFT); }

	public void openSidebar(int gravity)
	{
		drawer.openDrawer(gravity);
	}

	public void closeSidebar(int gravity)
	{
		drawer.closeDrawer(gravity);
	}

	public boolean isSidebarOpen(int gravity){ return drawer.isDrawerOpen(gravity); }

	@OnClick(R.id.menu_icon)
	public void toggleSidebar(){ toggleSidebar(Gravity.LEFT); }
	public void toggleSidebar(int gravity)
	{
		if(isSidebarOpen(gravity)) closeSidebar(gravity);
		else openSidebar(gravity);
	}

	public SidebarFragment getSidebarFragment()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sidebar_left);
		// null when the left sidebar slot holds no SidebarFragment.
		return fragment instanceof SidebarFragment ? (SidebarFragment)fragment : null;
	}

	// Reminders list (right sidebar)

	@OnClick(R.id.reminders_icon) void remindersIcon()
	{
		// The right drawer toggles only when there is a current database.
		if(DatabaseManager.getCurrentDatabase(this)!=null) toggleSidebar(Gravity.RIGHT);
	}

	// Drawer Listeners

	public void setBodyOffscreen(int gravity, float slide)
	{
		// Example: drawerSize 300 and slide 0.5 give +150 for LEFT, moving the body right, and
		// -150 for RIGHT.
		body.setTranslationX(drawerSize*slide*(gravity==Gravity.LEFT ? 1 : -1));
	}

	@Override public void onDrawerSlide(View drawerView, float slideOffset)
	{
		// Set the body offscreen for the menu view
		int gravity = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;
		setBodyOffscreen(gravity, slideOffset);

		// Handle reminders list fragment
		if(drawerView.getId()==R.id.sidebar_right)
		{
			// commitNow throws IllegalStateException once state has been saved; in that case the
			// add or remove is skipped for this slide step.
			try
			{
				Fragment rightListFrag = getSupportFragmentManager().findFragmentById(R.id.sidebar_right);
				// The reminders fragment is created once the right drawer is more than 5% open and
				// removed below 5%, so it exists only while visible. commitNow keeps
				// findFragmentById current for the next slide event.
				if(rightListFrag==null && slideOffset>0.05)
				{
					getSupportFragmentManager().beginTransaction().replace(R.id.sidebar_right, RemindersListFragment.newInstance()).commitNow();
				}
				else if(rightListFrag!=null && slideOffset<0.05)
				{
					getSupportFragmentManager().beginTransaction().remove(rightListFrag).commitNow();
				}
			}
			catch(IllegalStateException ignored){}
		}
	}

	@Override public void onDrawerOpened(View drawerView)
	{
		// The left sidebar is fully expanded, do a silent login and open if needed the databases menu
		if(drawerView.getId()==R.id.sidebar_left)
		{
			SidebarFragment sidebarFragment = getSidebarFragment();
			if(sidebarFragment!=null)
			{
				sidebarFragment.silentLogin();
				// With no current database, the sidebar opens straight onto the database menu.
				if(DatabaseManager.getCurrentDatabase(this)==null) sidebarFragment.openMenu(true);
			}
		}
	}

	@Override public void onDrawerClosed(View drawerView)
	{
		// The left sidebar is closed, close the databases menu
		if(drawerView.getId()==R.id.sidebar_left)
		{
			SidebarFragment sidebarFragment = getSidebarFragment();
			if(sidebarFragment!=null) sidebarFragment.closeMenu(false);
		}
	}

	@Override public void onDrawerStateChanged(int newState)
	{
	}

	// Events

	@Subscribe(threadMode = ThreadMode.MAIN) public void OnToggleSidebarRequest(ToggleSidebarRequest event)
	{
		if(event.open)
		{
			// An open request also picks the database menu or the module list; a close request
			// only closes the left drawer.
			if(!isSidebarOpen()) openSidebar();
			SidebarFragment sidebarFragment = getSidebarFragment();
			if(sidebarFragment!=null)
			{
				if(event.showDatabases) sidebarFragment.openMenu(true);
				else sidebarFragment.closeMenu(true);
			}
		}
		else
		{
			if(isSidebarOpen()) closeSidebar();
		}
	}

	public static class ToggleSidebarRequest
	{
		/**
		 * open decides between opening and closing; showDatabases matters only when opening and
		 * defaults to false.
		 */
		protected boolean open, showDatabases;
		public ToggleSidebarRequest(boolean open){ this(open, false); }
		public ToggleSidebarRequest(boolean open, boolean showDatabases)
		{
			this.open = open;
			this.showDatabases = showDatabases;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN) public void onSynconeEvent(SynconeEvents.TemplateLoading event)
	{
		progressOverlay.setMessage(getString(R.string.LOCKVIEW_DOWNLOADING_TEMPLATE));
	}
	@Subscribe(threadMode = ThreadMode.MAIN) public void onSynconeEvent(SynconeEvents.PackageLoading event)
	{
		progressOverlay.setMessage(getString(R.string.LOCKVIEW_INSTALLING_PACKAGE));
	}
	/**
	 * On top of the base handling, cloud databases get their pending AddUsers/tutorial check once
	 * a sync finishes.
	 */
	@Override @Subscribe(threadMode = ThreadMode.MAIN) public void onSynconeEvent(SynconeEvents.Complete event)
	{
		super.onSynconeEvent(event);
		Database currentDatabase = DatabaseManager.getCurrentDatabase(this);
		if(currentDatabase!=null && !currentDatabase.local)
		{
			launchAddUsersAndTutorialIfNeeded();
		}
	}
	@Subscribe(threadMode = ThreadMode.MAIN) public void onSynconeEvent(SynconeEvents.PackageLoaded event)
	{
		// Show success toast
		ToastQueue.enqueue(this, R.string.PACKAGE_SUCCESS, Toast.LENGTH_LONG);

		// Close menu
		SidebarFragment sidebarFragment = getSidebarFragment();
		if(sidebarFragment!=null) sidebarFragment.closeMenu(true);

		// Start sync if database is not local
		Database currentDatabase = DatabaseManager.getCurrentDatabase(this);
		// A cloud database is synced right after a package installs.
		if(currentDatabase!=null && !currentDatabase.local) currentDatabase.syncone(this).sync();
	}
	@Override @Subscribe(threadMode = ThreadMode.MAIN) public void onSynconeEvent(SynconeEvents.Error event)
	{
		// Continue processing only if resumed
		if(isActivityResumed)
		{
			// If the package has exceptions about template, open Prepare Database Activity
			if(event.getException() instanceof SynconeException.PackageIsTemplate && packageFileBrowsed!=null && getResources().getBoolean(R.bool.config_enable_local_dbs))
			{
				// Bounce to CreateDatabaseTransparentActivity
				Intent intent = new Intent(this, CreateDatabaseTransparentActivity.class);
				// The flag and the picked file Uri hand the template package to the creation flow.
				// This path needs a browsed package and local databases enabled; otherwise the
				// error dialog is shown.
				intent.putExtra("promptLabel", true);
				intent.putExtra("templateFileUri", packageFileBrowsed);
				startActivity(intent);
			}
			else
			{
				// Building Dialog
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setCancelable(true);
				dialog.setMessage(event.getErrorMessage(this));

				dialog.setPositiveButton(R.string.CLOSE, null);

				final Database db = DatabaseManager.getCurrentDatabase(this);
				// Code 420 is an expired database: admins get renew and convert-to-local buttons,
				// while other users get a fixed message that replaces the error text.
				if(db!=null && event.getErrorCode()==420) // Database scaduto
				{
					if(db.admin)
					{
						// RENEW and CONVERT TO LOCAL
						dialog.setNeutralButton(R.string.RENEW, new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface dialogInterface, int i)
							{
								// A fixed plan at free size "0" upgrades instead of renewing.
								if(!db.pricePerUser && db.cloudSize.equals("0")) startPurchaseUpgrade();
								else startPurchaseRenew();
							}
						});
						dialog.setNegativeButton(R.string.CLOUD_TO_LOCAL_CONVERT, new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface dialogInterface, int i)
							{
								migrateProgressDialog = new ProgressDialog(HomeActivity.this);
								migrateProgressDialog.setCancelable(false);
								migrateProgressDialog.setIndeterminate(true);
								migrateProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								migrateProgressDialog.setMessage(getString(R.string.CLOUD_TO_LOCAL_CONVERTING));
								migrateProgressDialog.show();
								// The progress dialog cannot be cancelled and stays up until
								// OnCloudToLocalSuccess or OnCloudToLocalError dismisses it.
								SynconeMigrateCloudToLocal synconeMigrateCloudToLocal = new SynconeMigrateCloudToLocal(HomeActivity.this, db);
								synconeMigrateCloudToLocal.start();
							}
						});
					}
					else
					{
						dialog.setMessage(R.string.DB_SCADUTO_SYNC_ERROR_NO_ADMIN);
					}
				}
				// Code 413 gives admins an upgrade button. An event has a single code, so this
				// never competes with the 420 buttons.
				if(db!=null && db.admin && event.getErrorCode()==413) // DB Limit Reached
				{
					// UPGRADE SIZE
					dialog.setNeutralButton(R.string.UPGRADE_CLOUD, new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialogInterface, int i)
						{
							startPurchaseUpgrade();
						}
					});
				}

				// Show dialog
				dialog.show();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN) public void OnCloudToLocalSuccess(SynconeMigrateCloudToLocal.EventSuccess event)
	{
		dismissMigrateProgressDialog();
		// The migrated database is added to the list first, then made current by its name.
		DatabaseManager.updateDatabases(this, Collections.singletonList(event.getDatabase()), false, false);
		DatabaseManager.setCurrentDatabase(this, event.getDatabase().name);
	}

	@Subscribe(threadMode = ThreadMode.MAIN) public void OnCloudToLocalError(SynconeMigrateCloudToLocal.EventError event)
	{
		dismissMigrateProgressDialog();
		// The exception is logged even when the activity is not resumed; the dialog appears only
		// while resumed.
		Crashlytics.logException(event.getException());
		if(isActivityResumed)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.GENERIC_ERROR);
			dialog.setMessage(event.getException().getMessage());
			dialog.setPositiveButton(R.string.DISMISS, null);
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	// Override sync icon animation

	@Override protected void syncIconAnimationStart()
	{
		super.syncIconAnimationStart();

		// Stop previous animations
		syncIconAnimationClear();

		// Example: an animationDuration of 200 gives a period of 600, so each tick resets the icon
		// to 0 and rotates it -360 degrees over 600 ms, one counter-clockwise turn per tick.
		final int animationPeriod = animationDuration*3;
		syncIconAnimationTimer = new Timer();
		syncIconAnimationTimer.schedule(new TimerTask()
		{
			@Override public void run()
			{
				// TimerTask runs on the timer's own thread, so the view changes are posted to the
				// UI thread.
				syncIcon.post(new Runnable()
				{
					@Override public void run()
					{
						syncIcon.setRotation(0);
						syncIcon.animate().setDuration(animationPeriod).setInterpolator(new LinearInterpolator()).rotationBy(-360);
					}
				});
			}
		}, 0, animationPeriod);
	}

	@Override protected void syncIconAnimationEnd()
	{
		super.syncIconAnimationEnd();
		syncIconAnimationClear();
	}

	private void syncIconAnimationClear()
	{
		if(syncIconAnimationTimer!=null)
		{
			syncIconAnimationTimer.cancel();
			syncIconAnimationTimer.purge();
			syncIconAnimationTimer = null;
		}
	}

	// Migrate Cloud to local utils

	private void dismissMigrateProgressDialog()
	{
		if(migrateProgressDialog!=null)
		{
			migrateProgressDialog.dismiss();
			migrateProgressDialog = null;
		}
	}

	// Tutto quel che riguarda la gestione delle notifiche push

	private boolean elaboraNotificaPush(final Intent intentSysNotification)
	{
		// Any intent carrying google.message_id returns true, even when parsing its extras fails.
		// Removing the extra stops the same intent from being processed twice.
		if(intentSysNotification!=null && intentSysNotification.hasExtra("google.message_id"))
		{
			// Remove google.message_id from intent extras that are used to determine if processed
			intentSysNotification.removeExtra("google.message_id");

			try
			{
				final PushNotificationService.NotificationEvent notificationEvent = PushNotificationService.NotificationEvent.fromIntentExtras(intentSysNotification.getExtras());
				// The notification's database is made current before the sticky event is posted
				// for the notification bus.
				DatabaseManager.setCurrentDatabase(this, notificationEvent.db);
				PushNotificationService.getNotificationEventBus().postSticky(notificationEvent);
			}
			catch(Exception e)
			{
				Timber.e(e);
				Crashlytics.logException(e);
			}
			return true;
		}
		return false;
	}

	@Override protected void notificationGoRequest(PushNotificationReceiverActivity.Callback callback)
	{
		// This activity runs the notification callback on itself right away.
		callback.go(this);
	}

	// Test functions

	private void test()
	{
	}

	@Override public FragmentActivity getActivity()
	{
		return this;
	}
}
