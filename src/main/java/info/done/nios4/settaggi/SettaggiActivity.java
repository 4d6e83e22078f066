/*
 * Hosts the admin settings screen, with one tab for each settings area the current database
 * actually has, and shows that tab's editor fragment in R.id.container. onCreate opens the current
 * Syncone and finishes at once for non-admin users. Otherwise it checks which areas exist and
 * builds the tab row in a fixed order that always ends with SETTAGGI. Tab switches, back presses
 * and notification requests all go through the same unsaved-changes dialog when the shown fragment
 * is a FragmentSaveableWithChanges with changes. The selected position is kept in currentTabIndex
 * and saved through Icepick; after recreation, the class of the restored fragment picks the tab to
 * select.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.tabs.TabLayout;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.Ads;
import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.dettaglio.DettaglioFragment;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.PopupActivity;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.TabLayoutUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;

import java.util.List;

import org.apache.commons.collections4.map.ListOrderedMap;

public class SettaggiActivity extends PopupActivity implements DettaglioFragment.Owner, GridFragment.Owner {

	@BindView(R.id.add)
	View add;
	@BindView(R.id.tabs)
	TabLayout tabs;

	private CampoEditorManager editor;
	private ProgressOverlayUtil progressOverlay;

	/**
	 * Tab identities are stored as each tab's tag. The display order is set in onCreate, not by
	 * this declaration order, and the intent extra "initial_tab" must hold one of these constant
	 * names.
	 */
	public enum Tabs { INFO, CONTATORI, COSTANTI, ELENCHI, TABELLE_ACCESSORIE, RIPARTITORI, SEZIONI, ARCHIVI, SETTAGGI, UTENTI };
	public static final String INFO_TABLE_NAME = "info";
	/**
	 * Holds a position in the tab row, not a Tabs ordinal: with only INFO and SETTAGGI present,
	 * SETTAGGI is at position 1.
	 */
	@State int currentTabIndex = 0;
	/**
	 * The fragment currently in R.id.container; it stays null until the first runnable posted by
	 * setCurrentTabIndex runs.
	 */
	private Fragment fragment = null;

	/* *********** */
	/* Activiy LC */
	/* *********** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settaggi);
		ButterKnife.bind(this);
		// Restores currentTabIndex before any tab is selected, so the listener's early-return test
		// below compares against the saved position.
		Icepick.restoreInstanceState(this, savedInstanceState);

		editor = new CampoEditorManager(this, savedInstanceState);
		// Built before the admin check, so onDestroy can unbind it even when onCreate finishes
		// early.
		progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));

		// Check if we're an adnmin
		Syncone syncone = DatabaseManager.getCurrentSynconeNN(this);
		// The checks below read the database while it is open; it is closed again only when
		// openDatabase returned true.
		boolean opened = syncone.openDatabase();
		boolean isAdmin = SynconeJSONUtils.optTruthy(syncone.getUserParamsOrEmpty(), "is_admin");
		// Non-admin users never see the screen, because the activity finishes before any tab
		// exists.
		if (!isAdmin) {
			if (opened) syncone.closeDatabase();
			finish();
			return;
		}
		boolean hasInfo = infoExists(this);
		boolean hasUtenti = !syncone.getDatabase().local && syncone.isUserAdmin(); // We have access to users if not local and admin
		boolean hasSezioni = sezioniExists(this);
		boolean hasContatori = !contatoriIsEmpty(this);
		boolean hasCostanti = !costantiIsEmpty(this);
		boolean hasElenchi = !ElenchiFragment.getElenchi(syncone).isEmpty();
		boolean hasTabelleAccessorie = !TabelleAccessorieFragment.getTabelleAccessorie(syncone).isEmpty();
		boolean hasRipartitori = !RipartitoriFragment.getRipartitori(syncone).isEmpty();
		if (opened) syncone.closeDatabase();
		// Tabs are added in this fixed order, skipping areas that are empty. SETTAGGI is added
		// unconditionally, so the row is never empty and position 0 always exists.
		if (hasInfo) tabs.addTab(tabs.newTab().setTag(Tabs.INFO).setText(R.string.SETTAGGI_TUOI_DATI));
		if (hasUtenti) tabs.addTab(tabs.newTab().setTag(Tabs.UTENTI).setText(R.string.SETTAGGI_UTENTI));
		if (hasSezioni) tabs.addTab(tabs.newTab().setTag(Tabs.SEZIONI).setText(R.string.SETTAGGI_SEZIONI));
		if (hasElenchi) tabs.addTab(tabs.newTab().setTag(Tabs.ELENCHI).setText(R.string.SETTAGGI_LISTE));
		if (hasTabelleAccessorie) tabs.addTab(tabs.newTab().setTag(Tabs.TABELLE_ACCESSORIE).setText(R.string.SETTAGGI_EDITOR_TABELLE));
		if (hasContatori) tabs.addTab(tabs.newTab().setTag(Tabs.CONTATORI).setText(R.string.CONTATORI));
		if (hasCostanti) tabs.addTab(tabs.newTab().setTag(Tabs.COSTANTI).setText(R.string.SETTAGGI_COSTANTI));
		if (syncone.hasArchivi()) tabs.addTab(tabs.newTab().setTag(Tabs.ARCHIVI).setText(R.string.SELECT_ARCHIVE_TTL));
		if (hasRipartitori) tabs.addTab(tabs.newTab().setTag(Tabs.RIPARTITORI).setText(R.string.SETTAGGI_RIPARTITORI_VALORE));
		tabs.addTab(tabs.newTab().setTag(Tabs.SETTAGGI).setText(R.string.SETTAGGI_SETTAGGI));

		// Registered only after every tab is added, so the additions above never reach
		// setCurrentTabIndex. User taps go through it with the changes check enabled.
		tabs.addOnTabSelectedListener(new TabLayoutUtils.TabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				setCurrentTabIndex(tab.getPosition(), false, true);
			}
		});

		// Default tab
		if (savedInstanceState == null) {
			// On a fresh start, force builds the fragment for position 0 even though the index
			// already equals currentTabIndex. No changes check is made because nothing is shown
			// yet.
			setCurrentTabIndex(currentTabIndex, true, false);

			if (this.getIntent().hasExtra("initial_tab")) {
				// Selecting the requested tab re-enters setCurrentTabIndex through the listener.
				// The runnable already posted for position 0 runs first, and the second one then
				// replaces its fragment in the container; an absent tab leaves position 0 shown.
				TabLayout.Tab selectTab = findTab(Tabs.valueOf(this.getIntent().getStringExtra("initial_tab")));
				if (selectTab != null) selectTab.select();
			}
		} else {
			// The fragment manager has already put the old fragment back, and its class tells
			// which tab to select. If the listener fires with a position equal to the restored
			// currentTabIndex, setCurrentTabIndex returns without rebuilding the fragment.
			fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			TabLayout.Tab selectTab = null;
			if (fragment instanceof DettaglioFragment) selectTab = findTab(Tabs.INFO);
			else if (fragment instanceof ElenchiFragment) selectTab = findTab(Tabs.ELENCHI);
			else if (fragment instanceof ContatoriEditorFragment) selectTab = findTab(Tabs.CONTATORI);
			else if (fragment instanceof CostantiEditorFragment) selectTab = findTab(Tabs.COSTANTI);
			else if (fragment instanceof TabelleAccessorieFragment) selectTab = findTab(Tabs.TABELLE_ACCESSORIE);
			else if (fragment instanceof RipartitoriFragment) selectTab = findTab(Tabs.RIPARTITORI);
			else if (fragment instanceof SezioniEditorFragment) selectTab = findTab(Tabs.SEZIONI);
			else if (fragment instanceof UtentiEditorFragment) selectTab = findTab(Tabs.UTENTI);
			else if (fragment instanceof ArchiviEditorFragment) selectTab = findTab(Tabs.ARCHIVI);
			else if (fragment instanceof SettaggiEditorFragment) selectTab = findTab(Tabs.SETTAGGI);
			if (selectTab != null) selectTab.select();
		}

		if (!isPopup()) {
			Ads.setupBanner(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		((App) getApplication()).analyticsSendScreen("Settaggi");
	}

	/**
	 * Switches the shown fragment to the tab at index. force rebuilds even when index equals
	 * currentTabIndex, and checkChanges first asks about unsaved edits; the new fragment is built
	 * later from the selected tab's tag.
	 */
	public void setCurrentTabIndex(final int index, final boolean force, boolean checkChanges) {
		// This early return also absorbs the listener's re-entrant calls that come from the
		// select() calls further down.
		if (index == currentTabIndex && !force) return;
		// Check if current fragment has unsaved changes
		if (checkChanges && fragment != null && fragment instanceof FragmentSaveableWithChanges && ((FragmentSaveableWithChanges) fragment).hasChanges()) {
			// The row has already moved to the tapped tab, so the old tab is selected again. That
			// re-entry hits the early return because its index equals currentTabIndex.
			final TabLayout.Tab tabAt = tabs.getTabAt(currentTabIndex);
			if (tabAt == null) return;
			tabAt.select();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
			// Yes saves and then repeats the switch with checks off; No repeats it at once and
			// discards the edits; Cancel leaves the old tab and fragment in place.
			builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					((FragmentSaveableWithChanges) fragment).save(new FragmentSaveableWithChanges.SaveCallback() {
						@Override
						public void onSaved() {
							setCurrentTabIndex(index, force, false);
						}
					});
				}
			});
			builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					setCurrentTabIndex(index, force, false);
				}
			});
			builder.setNeutralButton(R.string.CANCEL, null);
			builder.show();
			return;
		}
		// Remove old fragment and commit
		if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		// Updated before select(), so the listener's re-entry sees an equal index and returns.
		currentTabIndex = index;

		// Select tab
		final TabLayout.Tab selectedTab = tabs.getTabAt(index);
		if (selectedTab == null) return;
		selectedTab.select();

		// Open new fragment
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// Runs on a later turn of this thread's looper, after this call and its listener
				// re-entries have returned. The tab's tag, not its index, decides which fragment
				// is created.
				if (Tabs.INFO.equals(selectedTab.getTag())) {
					Syncone syncone = DatabaseManager.getCurrentSynconeNN(SettaggiActivity.this);

					// Se siamo su info, si apre il primo record ordinato per tid, altrimenti se ne crea uno nuovo
					ListOrderedMap<String, Boolean> ORDER_BY = new ListOrderedMap<>();
					ORDER_BY.put("tid", false);
					// Reads the info table's rows ordered on tid. The first row's gguid opens that
					// record for editing, and an empty result opens a form for a new record
					// instead.
					List<ContentValues> where = syncone.modelForTable(INFO_TABLE_NAME, null, ORDER_BY, null, null);
					if (where.size() > 0) {
						fragment = DettaglioFragment.newInstanceForEditing(INFO_TABLE_NAME, where.get(0).getAsString("gguid"));
					} else {
						fragment = DettaglioFragment.newInstanceForNew(INFO_TABLE_NAME, null, null);
					}
					((DettaglioFragment) fragment).setTabsHideIfOnlyOne(true);
				} else if (Tabs.ELENCHI.equals(selectedTab.getTag())) fragment = ElenchiFragment.newInstance();
				else if (Tabs.CONTATORI.equals(selectedTab.getTag())) fragment = ContatoriEditorFragment.newInstance();
				else if (Tabs.COSTANTI.equals(selectedTab.getTag())) fragment = CostantiEditorFragment.newInstance();
				else if (Tabs.TABELLE_ACCESSORIE.equals(selectedTab.getTag())) fragment = TabelleAccessorieFragment.newInstance();
				else if (Tabs.RIPARTITORI.equals(selectedTab.getTag())) fragment = RipartitoriFragment.newInstance();
				else if (Tabs.SEZIONI.equals(selectedTab.getTag())) fragment = SezioniEditorFragment.newInstance();
				else if (Tabs.UTENTI.equals(selectedTab.getTag())) fragment = UtentiEditorFragment.newInstance();
				else if (Tabs.ARCHIVI.equals(selectedTab.getTag())) fragment = ArchiviEditorFragment.newInstance();
				else if (Tabs.SETTAGGI.equals(selectedTab.getTag())) fragment = SettaggiEditorFragment.newInstance();
				// commitNow throws IllegalStateException once the activity state is saved. It is
				// caught, and `fragment` is reset to whatever R.id.container actually holds.
				try {
					getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
					if (fragment != null && fragment instanceof DettaglioFragment)
						((DettaglioFragment) fragment).setToolbarBottomVisibility(false);
				} catch (IllegalStateException e) {
					fragment = getSupportFragmentManager().findFragmentById(R.id.container);
				}
				// Hides the add button whenever the fragment is null or is not a SettaggiFragment,
				// including after the catch above left the container empty.
				ViewUtils.setVisibility(add, (fragment instanceof SettaggiFragment) && ((SettaggiFragment) fragment).settaggiHasAdd());
			}
		});
	}

	/**
	 * Scans the tabs by tag and returns null for areas whose tab was skipped in onCreate, so
	 * callers check the result before selecting.
	 */
	private TabLayout.Tab findTab(Tabs tabName) {
		for (int i=0; i < tabs.getTabCount(); i++) {
			TabLayout.Tab tab = tabs.getTabAt(i);
			if (tab != null && tabName.equals(tab.getTag())) return tab;
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes currentTabIndex, which onCreate reads back through Icepick.restoreInstanceState.
		Icepick.saveInstanceState(this, outState);
	}

	@OnClick(R.id.add)
	void add() {
		// Repeats the visibility test, so a tap does nothing unless the current fragment offers an
		// add action.
		if (fragment instanceof SettaggiFragment && ((SettaggiFragment) fragment).settaggiHasAdd()) {
			((SettaggiFragment) fragment).settaggiAdd();
		}
	}

	@OnClick(R.id.close)
	void close() {
		// Routes the close button through onBackPressed, so it gets the same editor and
		// unsaved-changes handling.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// An open field editor takes the back press first, and only a later press can leave the
		// screen.
		if (editor.isOpen()) { editor.close(); return; }
		if (fragment != null && fragment instanceof FragmentSaveableWithChanges && ((FragmentSaveableWithChanges) fragment).hasChanges()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
			builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					((FragmentSaveableWithChanges) fragment).save(new FragmentSaveableWithChanges.SaveCallback() {
						@Override
						public void onSaved() {
							// Calls the superclass directly, so this override's changes check does
							// not run again after saving.
							SettaggiActivity.super.onBackPressed();
						}
					});
				}
			});
			builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					SettaggiActivity.super.onBackPressed();
				}
			});
			builder.setNeutralButton(R.string.CANCEL, null);
			builder.show();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Unbinds the overlay built in onCreate before the activity is torn down.
		progressOverlay.unbind();
		super.onDestroy();
	}

	/* ************************* */
	/* Dettaglio Fragment Owner */
	/* *********************** */

	@Override
	public void onDettaglioDeleted() {
	}

	/**
	 * Like onDettaglioDeleted above, this method ignores the title reported by the detail
	 * fragment.
	 */
	@Override
	public void onDettaglioTitle(String title) {
	}

	/**
	 * Child fragments reach the shared field editor and progress overlay through these Owner
	 * methods.
	 */
	@Override
	public CampoEditorManager getEditor() {
		return editor;
	}

	@Override
	public ProgressOverlayUtil getProgressOverlay() {
		return progressOverlay;
	}

	/**
	 * True only when a current Syncone exists and tableInfo for the info table returns a non-empty
	 * list; this decides whether the INFO tab is added.
	 */
	public static boolean infoExists(Context ctx) {
		Syncone syncone = DatabaseManager.getCurrentSyncone(ctx);
		return syncone != null && syncone.tableInfo(INFO_TABLE_NAME).size() > 0;
	}

	/**
	 * The same test on "so_forms", deciding whether the SEZIONI tab is added.
	 */
	public static boolean sezioniExists(Context ctx) {
		Syncone syncone = DatabaseManager.getCurrentSyncone(ctx);
		return syncone != null && syncone.tableInfo("so_forms").size() > 0;
	}

	/**
	 * A missing Syncone counts as empty, so the CONTATORI tab is skipped.
	 */
	public static boolean contatoriIsEmpty(Context ctx) {
		Syncone syncone = DatabaseManager.getCurrentSyncone(ctx);
		return syncone == null || !syncone.modelHasRecords("so_counters", null, null);
	}

	/**
	 * A missing Syncone counts as empty, so the COSTANTI tab is skipped.
	 */
	public static boolean costantiIsEmpty(Context ctx) {
		Syncone syncone = DatabaseManager.getCurrentSyncone(ctx);
		return syncone == null || !syncone.modelHasRecords("so_constant", null, null);
	}

	// Gestisco il caso delle notifiche: prima si chiede di salvare le modifiche in sospeso
	@Override
	protected void notificationGoRequest(final PushNotificationReceiverActivity.Callback callback) {
		// In every path the activity finishes before the callback runs; on Cancel the callback is
		// never run and the activity stays open.
		if (fragment != null && fragment instanceof FragmentSaveableWithChanges && ((FragmentSaveableWithChanges) fragment).hasChanges()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
			builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					((FragmentSaveableWithChanges) fragment).save(new FragmentSaveableWithChanges.SaveCallback() {
						@Override
						public void onSaved() {
							finish();
							callback.go(SettaggiActivity.this);
						}
					});
				}
			});
			builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
					callback.go(SettaggiActivity.this);
				}
			});
			builder.setNeutralButton(R.string.CANCEL, null);
			builder.show();
		} else {
			finish();
			callback.go(SettaggiActivity.this);
		}
	}
}
