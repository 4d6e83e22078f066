/*
 * Hosts the reminder list screen: a ListView fed by RemindersAdapter, three filter tabs, a
 * new-reminder button, and a panel shown instead of the list for local databases. onStart
 * registers for EventBus events and refreshes visibility, tab highlight and data. A
 * CurrentDatabaseChanged event repeats the refresh, and onStop unregisters, so events are handled
 * only while the fragment is started. Tab clicks change the filter, repaint the tabs and reload;
 * row clicks open ReminderEditorActivity for the reminder's gguid.
 */
package info.done.nios4.reminders;

import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.utils.ui.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class RemindersListFragment extends Fragment {

	@BindView(R.id.new_insertion) View newInsertionButton;
	@BindView(R.id.unavailable_wrapper) View unavailableWrapper;
	@BindView(R.id.reminders_wrapper) View remindersWrapper;
	@BindView(R.id.list) ListView list;
	@BindView(R.id.filter_all) View filterAll;
	@BindView(R.id.filter_future) View filterFuture;
	@BindView(R.id.filter_past) View filterPast;

	/**
	 * Filter passed to the adapter on every load; it starts at ALL and changes only in
	 * filterClick.
	 */
	RemindersAdapter.Filter filter = RemindersAdapter.Filter.ALL;
	private RemindersAdapter adapter;

	private Unbinder unbinder;

	/**
	 * Fill colour for the selected tab, created in onCreateView.
	 */
	private Drawable filterViewSelectedBackground = null;
	private Drawable filterViewSelectableBackground = null; // da salvare qui in quanto cambio il background e devo rinstallare quello normale

	public RemindersListFragment() {
		// Required empty public constructor
	}

	public static RemindersListFragment newInstance() {
		RemindersListFragment fragment = new RemindersListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.i("onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reminders_list, container, false);
		// Binds the annotated fields and click handlers; the Unbinder is kept so onDestroyView can
		// release them.
		unbinder = ButterKnife.bind(this, rootView);
		Icepick.restoreInstanceState(this, savedInstanceState);

		filterViewSelectedBackground = new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.primary_dark, null));
		// Read from filterPast before updateFiltersTabs first replaces its background, because
		// after that the original is gone; all three tabs use it as their unselected look.
		filterViewSelectableBackground = filterPast.getBackground();

		adapter = new RemindersAdapter(inflater);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object object = adapter.getItem(position);
				// Header rows yield a Long and are ignored; only reminder rows open the editor.
				if (object instanceof ContentValues){
					ContentValues reminderValues = (ContentValues) object;
					ReminderEditorActivity.startActivityForEdit(requireContext(), reminderValues.getAsString("gguid"));
				}
			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop.
		EventBus.getDefault().register(this);
		updateUnavailableVisibility();
		updateNewInsertionVisibility();
		updateFiltersTabs();
		loadReminders();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnCurrentDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event){
		updateUnavailableVisibility();
		updateNewInsertionVisibility();
		loadReminders();
	}

	private void updateUnavailableVisibility(){
		Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());
		// A null current database hides both the list and the unavailable panel; a local database
		// shows only the panel, and a non-local one shows only the list.
		ViewUtils.setVisibility(remindersWrapper, currentDatabase != null && !currentDatabase.local);
		ViewUtils.setVisibility(unavailableWrapper, currentDatabase != null && currentDatabase.local);
	}

	private void updateNewInsertionVisibility(){
		Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());
		ViewUtils.setVisibility(newInsertionButton, currentDatabase != null && !currentDatabase.local);
	}

	private void updateFiltersTabs(){
		// Each tab gets its own copy, so the three views do not share one Drawable instance and
		// its state.
		filterAll.setBackgroundDrawable(copyOf(filter == RemindersAdapter.Filter.ALL ? filterViewSelectedBackground : filterViewSelectableBackground));
		filterFuture.setBackgroundDrawable(copyOf(filter == RemindersAdapter.Filter.FUTURE ? filterViewSelectedBackground : filterViewSelectableBackground));
		filterPast.setBackgroundDrawable(copyOf(filter == RemindersAdapter.Filter.PAST ? filterViewSelectedBackground : filterViewSelectableBackground));
	}

	private Drawable copyOf(Drawable drawable) {
		Drawable.ConstantState state = drawable != null ? drawable.getConstantState() : null;
		// Falls back to the given object, including null, when no ConstantState is available.
		return state != null ? state.newDrawable(getResources()) : drawable;
	}

	/** Carica e mostra la lista delle notifiche */
	private void loadReminders(){

		Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());

		// Without a current database the list is emptied rather than keeping the rows from the
		// previous database.
		if (currentDatabase != null) {
			adapter.loadReminders(requireContext(), currentDatabase, filter);
		} else {
			adapter.clearReminders();
		}
	}

	@OnClick(R.id.new_insertion)
	void newInsertion(){
		ReminderEditorActivity.startActivityForNew(requireContext());
	}

	@OnClick({R.id.filter_all, R.id.filter_future, R.id.filter_past})
	void filterClick(View view) {
		// An unknown id leaves the filter unchanged but still repaints and reloads.
		switch (view.getId()){
			case R.id.filter_all:
				filter = RemindersAdapter.Filter.ALL;
				break;
			case R.id.filter_future:
				filter = RemindersAdapter.Filter.FUTURE;
				break;
			case R.id.filter_past:
				filter = RemindersAdapter.Filter.PAST;
				break;
		}
		updateFiltersTabs();
		loadReminders();
	}

	@OnClick(R.id.unavailable_link)
	void unavailableLink() {
		Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());
		// The upgrade is offered only for a local database and only when the host is HomeActivity;
		// otherwise the click does nothing.
		if (currentDatabase != null && currentDatabase.local && requireActivity() instanceof HomeActivity){
			((HomeActivity) requireActivity()).startPurchase(PurchaseCloudActivity.getIntentForUpgrade(requireContext(), currentDatabase.name));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves state through Icepick, matched by the restore in onCreateView.
		Icepick.saveInstanceState(this, outState);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the view bindings once the view is gone; a second unbind throws, so it must run
		// once per onCreateView.
		unbinder.unbind();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Timber.i("onDestroy()");
	}
}
