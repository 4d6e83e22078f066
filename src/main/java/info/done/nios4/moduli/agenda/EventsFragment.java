/*
 * Shows the agenda records of one day, either as a dialog or embedded, with a list, an empty view
 * and a bottom toolbar for adding a record. The day travels as epoch milliseconds in the arguments
 * and is read back in onCreate; onCreateView binds views and sets the title. onActivityCreated
 * takes the table, module info, eli and arc from the parent agenda fragment and builds an
 * EventsAdapter. onStart loads the list and subscribes to EventBus, onStop unsubscribes, and sync
 * updates for the owner's table reload both the list and the toolbar's visibility.
 */
package info.done.nios4.moduli.agenda;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.ModuloAgendaFragment;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Display a dialog with a list of the selected agenda events.
 */
public class EventsFragment extends DialogFragment {

    /**
     * View components.
     */
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.list_empty)
    View listEmpty;
    @BindView(R.id.toolbar_bottom)
    View toolbarBottom;
    @BindView(R.id.new_insertion)
    View newInsertionButton;
    private Unbinder unbinder;

    private EventsAdapter adapter;
    private ModuloAgendaFragment owner;

    /**
     * Data to show.
     */
    private Date date;

    /**
     * Static constructor for the fragment.
     *
     * @param date Source day.
     * @return Created fragment.
     */
    public static EventsFragment newInstance(Date date) {
        EventsFragment fragment = new EventsFragment();

        Bundle args = new Bundle();
        // Keeping the day in the arguments bundle lets it survive the system recreating the
        // fragment; onCreate rebuilds the Date from these milliseconds.
        args.putLong("date", date.getTime());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        date = new Date(getArguments().getLong("date"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dialog and embedded modes inflate different layouts sharing the same view ids.
        View view = inflater.inflate(
                getShowsDialog() ? R.layout.dialog_modulo_agenda_eventi : R.layout.fragment_modulo_agenda_eventi,
                container, false);
        unbinder = ButterKnife.bind(this, view);

        // Dialog mode titles the day with SynconeCampoView's medium format; embedded mode uses the
        // platform's long date format.
        DateFormat dateFormat = getShowsDialog() ?
                SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.MEDIUM, true, false)
                : SimpleDateFormat.getDateInstance(DateFormat.LONG);
        title.setText(dateFormat.format(date));
        // The empty view replaces the list whenever the adapter has no rows, including before the
        // first load.
        list.setEmptyView(listEmpty);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the adapter only if the parent is a ModuloFragment
        if (getParentFragment() instanceof ModuloFragment) {
            // When the parent isn't a ModuloFragment, owner and adapter stay null, so onStart
            // skips loading and the update handler ignores events.
            this.owner = (ModuloAgendaFragment) getParentFragment();

            // Initialize the database connection
            Context context = requireContext();
            Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);

            // Initialize the adapter
            adapter = new EventsAdapter(context, syncone, date,
                    owner.getTableName(), owner.getModuloInfo(), owner.getEli(), owner.getArc());
            list.setAdapter(adapter);

            // Manage the click
            list.setOnItemClickListener((parent, view, position, id) -> {
                // The context is checked again because the fragment may be detached by the time
                // the click arrives.
                if (getContext() != null) {
                    String gguid = adapter.getItem(position).getAsString("gguid");
                    DettaglioActivity.startActivityForEditing(getContext(), owner.getTableName(), gguid);
                }
            });

            // Reload the toolbar access privilages
            refreshToolbarVisibility();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (adapter != null) {
            adapter.load();
        }
        // Subscription lasts from onStart to onStop, so updates while stopped are not received;
        // the next onStart reloads the list anyway.
        EventBus.getDefault().register(this);
    }

    /**
     * Show or hide the toolbar depending on user privilages.
     */
    private void refreshToolbarVisibility() {
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(getActivity());
        // Editing rights come from the owner's table info; without table info both the toolbar and
        // the new-record button are hidden.
        SynconeTable table = owner.getTableInfo() != null ? new SynconeTable(owner.getTableInfo()) : null;
        boolean allowedToEdit = table != null && syncone.isUserAllowed(table.getPermessiEditazione());

        if (toolbarBottom != null) {
            ViewUtils.setVisibility(toolbarBottom, allowedToEdit);
        }
        if (newInsertionButton != null) {
            ViewUtils.setVisibility(newInsertionButton, allowedToEdit);
        }

        // The button label is the table's own new-record label, or the generic NEW_INSERTION
        // string when there is no table info.
        if (newInsertionButton instanceof TextView) {
            ((TextView) newInsertionButton).setText(table != null ? table.getEtichettaNuovo() : getString(R.string.NEW_INSERTION));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSynconeDidUpdate(SynconeEvents.DidUpdate event) {
        // Only updates touching the owner's table trigger a reload; owner is assigned in the same
        // branch that creates the adapter.
        if (owner != null && event.didUpdateTable(owner.getTableName())) {
            refreshToolbarVisibility();
            adapter.load();
        }
    }

    @OnClick(R.id.new_insertion)
    public void newInsertion() {
        Map<String, Object> preset = new HashMap<>();

        // Calendar.getInstance holds the current time and set(year, month, day) changes only the
        // date, so the start keeps the current clock time on the chosen day. For example, opened
        // at 09:30 for the 12th, the new record is preset from 09:30 to 10:30 on the 12th.
        Calendar cal = Calendar.getInstance();
        Calendar cal1 = Calendar.getInstance();
        cal.set(date.getYear() + 1900, date.getMonth(), date.getDate());
        cal1.set(date.getYear() + 1900, date.getMonth(), date.getDate());
        cal1.add(Calendar.HOUR, 1);

        // Keys are the adapter's start and end field names and values are tids; the owner performs
        // the actual creation with this preset.
        preset.put(adapter.getCampoDataInizio(),
                SynconeUtils.getTidFromDate(cal.getTime()));
        preset.put(adapter.getCampoDataFine(),
                SynconeUtils.getTidFromDate(cal1.getTime()));

        // Delegate the creation process to the owner
        owner.newInsertion(preset);
    }

    /**
     * Optional lets binding succeed in the layout mode that has no close view.
     */
    @Optional
    @OnClick(R.id.close)
    void close() {
        owner.closeEvents();
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the ButterKnife-bound view fields of the destroyed view.
        unbinder.unbind();
    }
}
