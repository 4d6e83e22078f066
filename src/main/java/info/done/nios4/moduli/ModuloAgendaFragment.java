/*
 * Shows an agenda module: a month calendar on top and, once a day is picked, a child fragment with
 * that day's events below. The calendar child fragment is created on the first layout pass in
 * which its scroller has a non-zero size, because the cell height is derived from that space;
 * later size changes only resize the cells. Picking a day goes through showEvents and setSelected,
 * which keep selected, the calendar highlight and the events panel's visibility in step, and back
 * press closes that panel first. load refreshes the permission-dependent buttons and reloads every
 * calendar adapter's data.
 */
package info.done.nios4.moduli;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.math.MathUtils;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.moduli.agenda.CalendarioAdapter;
import info.done.nios4.moduli.agenda.CalendarioFragment;
import info.done.nios4.moduli.agenda.EventsFragment;
import info.done.nios4.moduli.common.ModuloCSVExport;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ModuloAgendaFragment extends ModuloFragment {
    /**
     * Bundle key for the calendar's own state, written in onSaveInstanceState and read back in
     * createCalendario.
     */
    public static final String CALENDAR_SAVED_STATE_KEY = "CALDROID_SAVED_STATE";

    private Unbinder unbinder;
    @BindView(R.id.calendario_scroller) View calendarioScroller;
    @BindView(R.id.eventi_container) View eventiContainer;
    @BindView(R.id.new_insertion) View newInsertionButton;
    @BindView(R.id.archives) View archivesButton;

    private CalendarioFragment calendario = null;
    /**
     * Scroller height behind the current cell height; updateCalendarioDayHeight compares against
     * it to skip layout passes that did not change the height.
     */
    private int calendarioLastAvailableHeight = 0;
    /**
     * Day whose events are shown, or null while the events panel is closed; kept across recreation
     * by the Icepick helper.
     */
    @State Date selected = null;

    /**
     * Set in load from the user's edit permission on the table; newInsertion does nothing while it
     * is false.
     */
    private boolean newInsertionAllowed = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores selected here, before onCreateView reads it to decide whether the events panel
        // is visible.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_modulo_agenda, container, false);
        unbinder = ButterKnife.bind(this, view);

        eventiContainer.setVisibility(selected == null ? View.GONE : View.VISIBLE);

        // Fires on every layout pass; passes with zero width or height are skipped because no cell
        // height can be computed from them. The savedInstanceState captured here is the one handed
        // to createCalendario.
        calendarioScroller.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (calendarioScroller.getWidth() > 0 && calendarioScroller.getHeight() > 0) {
                if (calendario == null) {
                    calendarioLastAvailableHeight = calendarioScroller.getHeight();
                    createCalendario(calendarioLastAvailableHeight, savedInstanceState);
                } else {
                    updateCalendarioDayHeight(calendarioScroller.getHeight());
                }
            }
        });

        return view;
    }

    private void createCalendario(int availableHeight, Bundle savedInstanceState) {
        calendario = new CalendarioFragment();
        // Passes the parent's table name, module info, eli and arc to the new calendar; load
        // repeats this on the adapters later.
        calendario.initalize(tableName, moduloInfo, eli, arc);

        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                showEvents(date);
            }

            @Override
            public void onCaldroidViewCreated() {
                // The month title view exists only once the calendar view is created, so the tap
                // handler that opens the month and year picker is attached here.
                calendario.getMonthTitleTextView().setOnClickListener( view -> pickMonthAndYear() );
            }

        };

        calendario.setCaldroidListener(listener);

        // On a fresh start the calendar is configured with six-week rows starting on Monday on the
        // current month, and today's events are shown, which also sets selected to today; after
        // recreation the calendar's saved state is used instead of these arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();

            args.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.Agenda);
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);

            Calendar month = Calendar.getInstance();
            // Calendar.MONTH counts from 0 while this argument counts from 1, so June, index 5, is
            // stored as 6; pickMonthAndYear undoes this with getMonth() - 1.
            args.putInt(CaldroidFragment.MONTH, month.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, month.get(Calendar.YEAR));

            calendario.setArguments(args);

            showEvents(new Date());
        } else {
            calendario.restoreStatesFromKey(savedInstanceState, CALENDAR_SAVED_STATE_KEY);
        }

        // The initial cell height is handed to the calendar through its extra data map under the
        // DAY_HEIGHT key.
        calendario.getExtraData().put("DAY_HEIGHT", computeCalendarioDayHeight(availableHeight));

        if (selected != null) {
            calendario.setSelectedDate(selected);
        }

        // The commit is allowed after fragment state has been saved, so the calendar is still
        // shown when the first layout pass comes late. Any IllegalStateException is ignored.
        try {
            getChildFragmentManager().beginTransaction().replace(R.id.calendario_container, calendario).commitAllowingStateLoss();
        } catch(IllegalStateException e) {
            // no problem
        }
    }

    /**
     * Aggiorna l'altezza delle celle del calendario per adattarla allo spazio disponibile
     * @param availableHeight
     */
    private void updateCalendarioDayHeight(int availableHeight) {
        // Acts only when the height differs from the last one used, is positive, and the calendar
        // exists; the new height is stored only after the adapters and pager are updated.
        if (calendarioLastAvailableHeight != availableHeight && availableHeight > 0 && calendario != null) {
            int dayHeight = computeCalendarioDayHeight(availableHeight);
            for (CalendarioAdapter adapter: getCalendarioAdapters()) {
                adapter.setDayHeight(dayHeight);
            }
            // Setting the weeks mode again drops the pager's cached row height, so it is measured anew.
            calendario.getDateViewPager().setSixWeeksInCalendar(calendario.getDateViewPager().isSixWeeksInCalendar());
            calendario.getDateViewPager().requestLayout();

            calendarioLastAvailableHeight = availableHeight;
        }
    }

    /**
     * Calcola l'altezza migliore da assegnare alle celle del calendario, in base allo spazio disponibile
     * @param availableHeight
     * @return l'altezza migliore per le celle
     */
    private int computeCalendarioDayHeight(int availableHeight) {
        int monthNameHeight = getResources().getDimensionPixelSize(R.dimen.agenda_month_name_height);
        int weekdayHeight = getResources().getDimensionPixelSize(R.dimen.agenda_weekday_height);
        int minHeight = getResources().getDimensionPixelSize(R.dimen.agenda_day_min_height);
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.agenda_day_max_height);

        // Six rows share the space left after the month name and weekday header, to match the
        // six-week setting; with 700 available, 60 and 40 for the headers, and limits 40 and 120,
        // (700 - 100) / 6 = 100 stays within range and 95 is returned. The 5 is taken off after
        // clamping, so the result can fall below the minimum.
        return MathUtils.clamp((availableHeight - monthNameHeight - weekdayHeight) / 6, minHeight, maxHeight) - 5;
    }

    /**
     * Keeps only the pager adapters that are CalendarioAdapter; with no calendar yet the list is
     * empty, so callers' loops do nothing.
     */
    private List<CalendarioAdapter> getCalendarioAdapters() {
        List<CalendarioAdapter> result = new ArrayList<>();
        if (calendario != null) {
            List<CaldroidGridAdapter> adapters = calendario.getDatePagerAdapters();
            for (CaldroidGridAdapter adapter: adapters) {
                if (adapter instanceof CalendarioAdapter) {
                    result.add((CalendarioAdapter) adapter);
                }
            }
        }
        return result;
    }

    /**
     * Single place that changes the selection: the calendar highlight is reset to the new day and
     * every adapter is told to redraw, then the events panel is shown for a date or hidden for
     * null.
     */
    private void setSelected(Date date) {
        selected = date;
        if (calendario != null) {
            calendario.clearSelectedDates();
            calendario.setSelectedDate(selected);

            for (CalendarioAdapter adapter: getCalendarioAdapters()) {
                adapter.notifyDataSetChanged();
            }
        }
        eventiContainer.setVisibility(selected == null ? View.GONE : View.VISIBLE);
    }

    private void showEvents(Date date) {
        // The events fragment for the day replaces whatever was in the container, so only one
        // day's events exist at a time.
        EventsFragment eventf = EventsFragment.newInstance(date);
        setSelected(date);
        getChildFragmentManager().beginTransaction().replace(R.id.eventi_container, eventf).commit();
    }

    /**
     * Clears the selection in any case, but returns true only when an events fragment was present
     * and removed; onBackPressed relies on that result.
     */
    public boolean closeEvents() {
        setSelected(null);
        Fragment eventf = getChildFragmentManager().findFragmentById(R.id.eventi_container);
        if (eventf != null) {
            getChildFragmentManager().beginTransaction().remove(eventf).commit();
            return true;
        }
        return false;
    }

    @Override
    public void load() {
        // Data is cleared first, so when there is no current database the adapters stay empty.
        clear();

        final Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
        if (syncone == null) return;

        // When openDatabase returns true, the database is closed again at the end of load.
        boolean wasClosed = syncone.openDatabase();

        // Mostro il pulsante per le nuove inserimenti solo se l'utente ha i permessi
        newInsertionAllowed = false;
        if (getTableInfo() != null) {
            SynconeTable syt = new SynconeTable(getTableInfo());
            newInsertionAllowed = syncone.isUserAllowed(syt.getPermessiEditazione());
        }
        ViewUtils.setVisibility(newInsertionButton, newInsertionAllowed);
        // The archives button is shown when there are archives or a trash.
        ViewUtils.setVisibility(archivesButton, syncone.hasArchivi() || syncone.hasCestino());

        if (calendario != null) {
            // Adapters reload the table settings before their data, so the query uses the current
            // module info.
            calendario.setModuloInfo(moduloInfo);

            List<CalendarioAdapter> adapters = getCalendarioAdapters();
            for (CalendarioAdapter adapter: adapters) {
                adapter.loadTable(tableName, moduloInfo, eli, arc);
                adapter.loadData();
            }
        }

        if (wasClosed) syncone.closeDatabase();
    }

    @Override
    public void refreshScriptsAzioneProgrammaUI() {
        // non faccio nulla
    }

    @Override
    @OnClick(R.id.new_insertion)
    public void newInsertion() {
        // Without permission a tap does nothing; with an events panel open, the insertion is
        // handed to it, otherwise to the parent's default insertion.
        if (newInsertionAllowed) {
            Fragment eventf = getChildFragmentManager().findFragmentById(R.id.eventi_container);
            if (eventf instanceof EventsFragment) {
                ((EventsFragment)eventf).newInsertion();
            } else {
                super.newInsertion();
            }
        }
    }

    @OnClick(R.id.go_to_date)
    void goToDate() { pickMonthAndYear(); }

    @OnClick(R.id.as_list)
    void asList() {
        reloadAsList(true);
    }

    @OnClick(R.id.actions)
    void showActions(View anchor) {
        NiosMenu menu = NiosMenu.create();
        final Activity activity = requireActivity();

        buildExportCsvMenuItem(menu, (fileName, options) -> {
            Syncone syncone = DatabaseManager.getCurrentSyncone(activity);
            // Both are checked when the export callback runs, not when the menu is built.
            if (syncone == null || calendario == null) return;

            List<CalendarioAdapter> adapters = getCalendarioAdapters();
            // Export needs at least one adapter because the first one supplies the query for all
            // events; the fields are the table's columns whose displayable flags share a bit with
            // the user's permission value.
            if (adapters.size() > 0) {
                // fields
                List<ContentValues> fields = syncone.modelForTable("so_fields", null, null, "tablename LIKE ? AND displayable & ? != 0", new String[] {tableName, "" + syncone.getUserPermission()});

                // tutti gli eventi, presi con la select del primo adapter
                List<ContentValues> allEvents = adapters.get(0).getDataWithAllColumnsAnytime(syncone);

                // export di tutto
                ModuloCSVExport.export(requireActivity(), allEvents, fields, StringUtils.defaultIfBlank(getTitle(), tableName), true);
            }
        });
        buildScriptsAzioneProgrammaMenuItem(menu);
        buildSvuotaCestinoMenuItem(menu);

        menu.showAsPopup(requireContext(), anchor, 250f, true);
    }

    @OnClick(R.id.archives)
    void showArchives(View anchor) {
        showArchivesMenu(anchor);
    }

    private void pickMonthAndYear() {
        // Does nothing when the fragment is detached or before the first layout pass has created
        // the calendar.
        if (!isAdded() || calendario == null) return;

        Context context = requireContext();

        final MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(
                context,
                (month, year) -> {
                    // The Date constructor takes years counted from 1900 and a month index from 0,
                    // which is what the picker returns; month index 5 gives the first of June of
                    // the chosen year.
                    Date newDate = new Date(year - 1900, month, 1);
                    calendario.moveToDate(newDate);
                },
                calendario.getYear(),
                calendario.getMonth() - 1
        );

        builder.setMinYear(1900);
        // Years from 1900 up to ten years past the current one can be picked.
        builder.setMaxYear(Calendar.getInstance().get(Calendar.YEAR) + 10);

        builder.build().show();
    }

    @Override
    public void clear() {
        // Elimino i dati
        if (calendario != null) {
            // Only adapter data is dropped; the selection and the events panel stay as they are.
            for (CalendarioAdapter adapter: getCalendarioAdapters()) {
                adapter.clearData();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Icepick.saveInstanceState(this, bundle);

        // The calendar's state is saved only once it exists, under the key createCalendario reads
        // back.
        if (calendario != null) {
            calendario.saveStatesToKey(bundle, CALENDAR_SAVED_STATE_KEY);
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open events panel is closed first and consumes the back press; otherwise the parent
        // decides.
        if (closeEvents()) return true;
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the view fields and click listeners set up by ButterKnife.bind in onCreateView.
        unbinder.unbind();
    }

}
