/*
 * Abstract base for screens that show one form (a so_forms row) over one table. The newInstance
 * factory picks a concrete subclass from the form's formtype and stores the table name, form
 * gguid, eli and arc as arguments. onCreate reads those arguments back and loads the table and
 * form rows from the current Syncone database. onStart calls the subclass load, refills the action
 * scripts and registers with EventBus, and onStop unregisters, so update events arrive only
 * between the two. Archive, trash and list switches go back through the sidebar, and per-form
 * preferences are JSON strings keyed by form gguid.
 */
package info.done.nios4.moduli.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sellavo.utils.ToastQueue;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.sidebar.SidebarFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.moduli.ModuloAgendaFragment;
import info.done.nios4.moduli.ModuloAnagraficaFragment;
import info.done.nios4.moduli.ModuloDashboardFragment;
import info.done.nios4.moduli.ModuloInvalidFragment;
import info.done.nios4.moduli.ModuloMappaFragment;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.settaggi.ArchiviEditorUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeArchive;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeJSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModuloFragment extends Fragment implements ScriptLibrary.Program.Implementation {

	/**
	 * Read from the arguments; used in the table query, the title, the empty-trash action, archive
	 * lookups and new insertions.
	 */
	protected String tableName;
	/**
	 * The so_tables row whose name matches tableName and whose displayable bits overlap the user's
	 * categories, or null when none matches.
	 */
	protected ContentValues tableInfo;

	/**
	 * The so_forms row named by the modulo_gguid argument.
	 */
	protected ContentValues moduloInfo;

	/**
	 * When true the title gets the trash label, and only then can the empty-trash item appear.
	 */
	protected boolean eli = false;
	/**
	 * 0 is the main view; any other value is matched against the table's SynconeArchive entries
	 * for the title and the archives menu.
	 */
	protected int arc = 0;
	/**
	 * Cleared and refilled by loadScriptsAzioneProgramma, and read when the run-script submenu is
	 * built.
	 */
	protected List<ContentValues> scriptsAzioneProgramma = new ArrayList<>();

	/**
	 * Runs on every onStart and again after matching database updates, so implementations must
	 * allow repeated calls.
	 */
	abstract public void load();

	abstract public void clear();

	/**
	 * Runs after each refill of scriptsAzioneProgramma, even when the list stayed empty.
	 */
	abstract public void refreshScriptsAzioneProgrammaUI();

	/**
	 * Values compared with the form's formtype column; any value not handled in newInstance yields
	 * ModuloInvalidFragment.
	 */
	public static final int TIPO_DASHBOARD = 1;
	public static final int TIPO_ANAGRAFICA = 2;
	public static final int TIPO_AGENDA = 3;
	public static final int TIPO_DOCUMENTO = 4;
	public static final int TIPO_MAPPA = 5;
	public static final int TIPO_TABELLA = 8;

	/**
	 * Passes comeAnagrafica false, so map and agenda forms get their own fragments.
	 */
	public static ModuloFragment newInstance(ContentValues form, boolean eli, int arc) {
		return newInstance(form, eli, arc, false);
	}

	/**
	 * comeAnagrafica matters only for map and agenda forms, where it swaps in the list fragment.
	 * Example: formtype 5 with comeAnagrafica true gives ModuloAnagraficaFragment. formtype must
	 * be present, since the Integer is unboxed for the switch.
	 */
	public static ModuloFragment newInstance(ContentValues form, boolean eli, int arc, boolean comeAnagrafica) {
		ModuloFragment fragment;
        switch (form.getAsInteger("formtype")) {
            case TIPO_DASHBOARD:
                fragment = new ModuloDashboardFragment();
                break;
            case TIPO_TABELLA:
            case TIPO_DOCUMENTO:
            case TIPO_ANAGRAFICA:
                fragment = new ModuloAnagraficaFragment();
                break;
            case TIPO_MAPPA:
				if (comeAnagrafica) {
					fragment = new ModuloAnagraficaFragment();
				} else {
					fragment = new ModuloMappaFragment();
				}
				break;
			case TIPO_AGENDA:
				if (comeAnagrafica) {
					fragment = new ModuloAnagraficaFragment();
				} else {
					fragment = new ModuloAgendaFragment();
				}
                break;
            default:
                fragment = new ModuloInvalidFragment();
                break;
        }

        // Only identifiers go into the arguments; the rows themselves are re-read in onCreate from
        // the Bundle.
        Bundle args = new Bundle();
		args.putString("table_name", form.getAsString("tablename"));
		args.putString("modulo_gguid", form.getAsString("gguid"));
		args.putBoolean("eli", eli);
		args.putInt("arc", arc);

        fragment.setArguments(args);
        return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments tableName stays null and neither row is loaded.
		if (getArguments() != null) {
			tableName = getArguments().getString("table_name");
			eli = getArguments().getBoolean("eli", false);
			arc = getArguments().getInt("arc", 0);
			loadTableAndModuloInfo();
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is set once the host activity exists, because loadTitle acts only on a
		// HomeActivity.
		loadTitle();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Order: data first, then scripts (which also refreshes the script UI), then registration
		// for database updates.
		load();
		loadScriptsAzioneProgramma();
		EventBus.getDefault().register(this);

		if (getActivity() != null) {
			// Falls back to N/A when the form row or its label is missing or blank.
			String moduloLabel = StringUtils.defaultIfBlank((moduloInfo == null ? "" : moduloInfo.getAsString("formlabel")), "N/A");
			App app = (App) getActivity().getApplication();
			app.analyticsSendScreen(String.format("Modulo: %s", moduloLabel));
		}
	}

	public String getTableName() {
		return tableName;
	}

	public ContentValues getTableInfo() {
		return tableInfo;
	}

	public ContentValues getModuloInfo() {
		return moduloInfo;
	}

	public String getModuloGGUID() {
		if (moduloInfo == null) return null;
		return moduloInfo.getAsString("gguid");
	}

	public boolean getEli() {
		return this.eli;
	}

	public int getArc() {
		return this.arc;
	}

	/**
	 * Returning false leaves the back press to the caller; subclasses override this to consume it.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Uses the form label, else the table label or the table name, and returns null when neither
	 * row is loaded. A suffix follows: the trash label when eli, otherwise the archive's label
	 * when arc is nonzero, or the generic archive string if none is found. The " - " separator is
	 * added only when the base title isn't blank, so a blank label with eli gives just the trash
	 * label.
	 */
	public String getTitle() {
		String title;
		if (moduloInfo != null) {
			title = StringUtils.defaultString(moduloInfo.getAsString("formlabel"));
		} else if (tableInfo != null) {
			title = StringUtils.defaultIfBlank(tableInfo.getAsString("tablelabel"), tableName);
		} else {
			return null;
		}
		if (eli) title += (StringUtils.isNotBlank(title) ? " - " : "") + getString(R.string.TRASH);
		else if (arc != 0 && tableName != null) {
			SynconeArchive arcRecord = SynconeArchive.getArchiveForTable(DatabaseManager.getCurrentSyncone(getContext()), tableName, arc);
			String arcLabel = ((arcRecord != null) ? arcRecord.getEtichetta(requireContext()) : null);
			title += (StringUtils.isNotBlank(title) ? " - " : "") + StringUtils.defaultIfBlank(arcLabel, getString(R.string.ARCHIVE));
		}
		return title;
	}

	/**
	 * Null outside HomeActivity, which turns reload and reloadAsList into no-ops.
	 */
	SidebarFragment getSidebarFragment() {
		FragmentActivity activity = getActivity();
		if (activity instanceof HomeActivity) {
			return ((HomeActivity)activity).getSidebarFragment();
		}
		return null;
	}

	public void loadTableAndModuloInfo() {
		Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
		if (syncone == null) return;
		// closeAtEnd records openDatabase's result, and the database is closed afterwards only
		// when that result was true.
		boolean closeAtEnd = syncone.openDatabase();

		// Matches tableName with LIKE and keeps rows whose displayable bitmask shares a bit with
		// the user's categories; getFirst takes the first match. Example: categories 6 and
		// displayable 2 give 2 & 6 = 2, which is nonzero, so the row is kept.
		tableInfo = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, String.format(Locale.US, "tablename LIKE ? AND displayable & %d != 0", syncone.getUserInfo().getAsLong("categories")), new String[]{ tableName }));
		moduloInfo = syncone.modelForTable("so_forms", getArguments().getString("modulo_gguid"));

		if (closeAtEnd) syncone.closeDatabase();

	}

	public void loadTitle() {
		if (getActivity() == null || !(getActivity() instanceof HomeActivity)) return;
		((HomeActivity)getActivity()).setTitle(getTitle());
	}

	/**
	 * Asks the sidebar to select this form again with the given eli and arc; does nothing without
	 * a sidebar or a form gguid.
	 */
	public void reload(boolean eli, int arc) {
		SidebarFragment sidebar = getSidebarFragment();
		if (sidebar == null) return;
		if (getModuloGGUID() == null) return;
		sidebar.selectModulo(getModuloGGUID(), eli, arc);
	}

	/**
	 * Saves onlyShowList as comeAnagrafica in this form's preferences before reselecting. A JSON
	 * error skips the save but the reselect still happens.
	 */
	public void reloadAsList(boolean onlyShowList) {
		SidebarFragment sidebar = getSidebarFragment();
		if (sidebar == null) return;
		if (getModuloGGUID() == null) return;
		try {
			JSONObject moduloPreferences = getModuloPreferences(getContext(), getModuloGGUID());
			moduloPreferences.put("comeAnagrafica", onlyShowList);
			setModuloPreferences(getContext(), getModuloGGUID(), moduloPreferences);
		} catch (JSONException e) {/* ignored */}
		sidebar.selectModulo(getModuloGGUID(), eli, arc, onlyShowList);
	}

	public void newInsertion() {
		newInsertion(null);
	}

	/**
	 * Caller extras are added after eli and arc, so they win on equal keys.
	 */
	public void newInsertion(Map<String, Object> extras){
		HashMap<String,Object> extras_ = new HashMap<>();
		extras_.put("eli", getArguments().getBoolean("eli"));
		extras_.put("arc", getArguments().getInt("arc"));
		if (extras != null) {
			extras_.putAll(extras);
		}
		DettaglioActivity.startActivityForNew(requireActivity(), tableName, extras_, null);
	}

	private void loadScriptsAzioneProgramma() {
		// Cleared even when no database is current, leaving the list empty; the UI refresh runs in
		// both cases.
		scriptsAzioneProgramma.clear();

		Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
		if(syncone != null) {
			scriptsAzioneProgramma.addAll(ScriptUtils.getScripts(syncone, "**NIOS4", 29));
		}
		refreshScriptsAzioneProgrammaUI();
	}

	/**
	 * Adds the run-script entry only when scripts are loaded and a database is current. The
	 * submenu is built from the list as it stands when getSubMenuItems is called.
	 */
	public void buildScriptsAzioneProgrammaMenuItem(NiosMenu menu) {
		if (scriptsAzioneProgramma.size() > 0) {
			Syncone syncone = DatabaseManager.getCurrentSyncone(getActivity());
			if (syncone != null) {
				menu.addItem(new NiosMenuItem()
						.label(getString(R.string.SCRIPT_RUN))
						.icon(R.drawable.script_elenco)
						.subMenu(new NiosMenuItem.SubMenuGetter() {
							public List<NiosMenuItem> getSubMenuItems() {
								List<NiosMenuItem> subMenu = new ArrayList<>();
								for (ContentValues script : scriptsAzioneProgramma) {
									NiosMenuItem item = new NiosMenuItem()
											.label(script.getAsString("scriptname"))
											.icon(R.drawable.script)
											.click(new NiosMenuItem.OnClickListener() {
												public void onClick(int id, Object obj) {
													// When areScriptsPurchasable is true, the purchase
													// screen opens instead of the script.
													if(ScriptUtils.areScriptsPurchasable(syncone)) {
														PurchaseUtils.startPurchaseUnlockActivity(requireActivity());
														return;
													}

													Script scriptObject = ScriptUtils.buildScript(ModuloFragment.this, syncone, script, new ScriptUtils.ErrorDialogListener(requireContext(), script) {
														public void onScriptCompleted(@NonNull Script completedScript) {
															// The completion callback may arrive after the
															// fragment is detached, and then no toast is shown.
															if (!isAdded() || getContext() == null) {
																return;
															}
															ToastQueue.enqueue(getContext(), getString(R.string.SCRIPT_COMPLETED_s, ScriptUtils.getScriptName(script)), Toast.LENGTH_SHORT);
														}
													});
													scriptObject.start();
												}
											});

									subMenu.add(item);
								}
								return subMenu;
							}
						}));
			}
		}
	}

	/**
	 * Only gating is done here: when isExportPurchasable is true the purchase screen opens,
	 * otherwise the caller's click performs the export.
	 */
	public void buildExportCsvMenuItem(@NonNull NiosMenu menu, @NonNull final NiosMenuItem.OnClickListener click) {
		final Activity activity = getActivity();
		if (activity == null) return;
		menu.addItem(new NiosMenuItem()
				.label(getString(R.string.EXPORT_CSV_EXCEL))
				.icon(R.drawable.export)
				.click(new NiosMenuItem.OnClickListener() {
					@Override
					public void onClick(int id, Object obj) {
						if(ModuloCSVExport.isExportPurchasable(activity)) {
							PurchaseUtils.startPurchaseUnlockActivity(activity);
							return;
						}
						click.onClick(id, obj);
					}
				}));
	}

	/**
	 * Shown only when the database has a trash, the fragment is in the trash view, and the user is
	 * allowed by the table's eliminable value.
	 */
	public void buildSvuotaCestinoMenuItem(@NonNull NiosMenu menu) {
		final Context context = getContext();
		if (context == null) {
			return;
		}
		final Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
		if (!syncone.hasCestino() || !eli) return;
		boolean userCanTruncate = tableInfo != null && syncone.isUserAllowed(tableInfo.getAsLong("eliminable"));
		if (!userCanTruncate) return;
		menu.addItem(new NiosMenuItem()
		.label(getString(R.string.CESTINO_SVUOTA))
		.icon(R.drawable.trash_can_72)
		.click(new NiosMenuItem.OnClickListener() {
			@Override
			public void onClick(int id, Object obj) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.CESTINO_SVUOTA_CONFERMA);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface interface_, int which) {
						// Runs only after the user confirms; load then refreshes the now emptied
						// view.
						ArchiviEditorUtils.svuotaCestino(syncone,tableName);
						load();
					}
				});
				builder.setNegativeButton(R.string.CANCEL, null);
				builder.show();
			}
		}));
	}

	/**
	 * Bold marks the current view: the main entry when neither eli nor arc is set, an archive when
	 * its index equals arc, and trash when eli. Every choice goes through reload, so the sidebar
	 * rebuilds the form.
	 */
	public void showArchivesMenu(View view) {
		final Context context = requireContext();
		NiosMenu menu = NiosMenu.create();
		final Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
		boolean isAdmin = SynconeJSONUtils.optTruthy(syncone.getUserParamsOrEmpty(), "is_admin");
		menu.addItem(new NiosMenuItem().label(getString(R.string.ARCHIVE_0)).bold(!eli && arc == 0).icon(R.drawable.outbox).click(new NiosMenuItem.OnClickListener() {
			@Override
			public void onClick(int id, Object obj) {
				reload(false, 0);
			}
		}));
		// Creating archives is offered only to users whose params mark them as admin.
		if(syncone.hasArchivi() && isAdmin) {
			menu.addItem(new NiosMenuItem().label(getString(R.string.ARCHIVI_NUOVO)).icon(R.drawable.add_72).click(new NiosMenuItem.OnClickListener() {
				@Override
				public void onClick(int id, Object obj) {
					ArchiviEditorUtils.creaArchivio(context, syncone, ModuloFragment.this.tableName, null);
				}
			}));
		}
		if (syncone.hasArchivi()) {
			for (final SynconeArchive a : SynconeArchive.getArchivesForTable(DatabaseManager.getCurrentSyncone(context), tableName)) {
				menu.addItem(new NiosMenuItem()
						.label(a.getEtichetta(context))
						.bold(arc == a.getIndex())
						.icon(R.drawable.folder)
						.click(new NiosMenuItem.OnClickListener() {
							@Override
							public void onClick(int id, Object obj) {
								reload(false, a.getIndex());
							}
						}));
			}
		}
		if (syncone.hasCestino()) {
			menu.addItem(new NiosMenuItem()
					.label(getString(R.string.TRASH))
					.bold(eli)
					.icon(R.drawable.trash_can_72)
					.click(new NiosMenuItem.OnClickListener() {
						@Override
						public void onClick(int id, Object obj) {
							reload(true, 0);
						}
					}));
		}
		menu.showAsPopup(context, view, 280, true);
	}

	/**
	 * Runs on the main thread. Changes to so_forms or so_tables re-read both rows and the title
	 * before load. A change to the shown table, or whatever a subclass tests, only reruns load.
	 * Script changes refill the script list on their own.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnSynconeDidUpdate(SynconeEvents.DidUpdate e) {
		boolean reload1 = e.didUpdateTable("so_forms");
		boolean reload2 = e.didUpdateTable("so_tables");

		if (reload1 || reload2 || needReloadAfterSynconeDidUpdate(e)) {
			if (reload1 || reload2) {
				loadTableAndModuloInfo();
				loadTitle();
			}
			this.load();
		}

		if (e.didUpdateTable("so_scriptslua")) {
			loadScriptsAzioneProgramma();
		}
	}

	/**
	 * Subclasses override this to reload on changes to other tables.
	 */
	public boolean needReloadAfterSynconeDidUpdate(SynconeEvents.DidUpdate e) {
		return e.didUpdateTable(tableName);
	}

	/**
	 * Returns an empty object for a null context, a null gguid, a missing entry (the stored
	 * default is {}) or unparsable JSON, so callers can put into the result directly.
	 */
	public static JSONObject getModuloPreferences(Context c, String moduloGGUID) {
		if (c == null) return new JSONObject();
		if (moduloGGUID == null) return new JSONObject();
		try {
			String prefs = getSharedPreferences(c).getString(moduloGGUID, "{}");
			return new JSONObject(prefs);
		} catch (JSONException e) {}
		return new JSONObject();
	}

	public static void setModuloPreferences(Context c, String moduloGGUID, JSONObject prefs) {
		if (c == null) return;
		if (moduloGGUID == null) return;
		// Replaces the whole JSON for that gguid; apply writes asynchronously.
		getSharedPreferences(c).edit().putString(moduloGGUID, prefs.toString()).apply();
	}

	private static SharedPreferences getSharedPreferences(Context c) {
		// All forms share this one file, keyed by form gguid.
		return c.getSharedPreferences("MODULO_FRAGMENT", Context.MODE_PRIVATE);
	}

	@Override
	public FragmentManager getOwnFragmentManager() {
		// Script programs run from this fragment get its child fragment manager.
		return getChildFragmentManager();
	}

	@Nullable
	@Override
	public ProgressOverlayUtil getProgressOverlay() {
		// Null outside HomeActivity.
		if (getActivity() instanceof HomeActivity) {
			return ((HomeActivity)getActivity()).getProgressOverlay();
		}
		return null;
	}

	@Override
	public void onStop() {
		// Mirrors the registration in onStart, so no update events are handled while stopped.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
