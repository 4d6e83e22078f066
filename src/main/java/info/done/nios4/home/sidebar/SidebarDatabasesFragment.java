/*
 * Lists either the local or the cloud databases in the sidebar, chosen by the "local" argument
 * that one of the two factories sets, and lets the user switch to, edit or add a database.
 * onCreateView sets up the title, the add button and the list. onStart registers on the EventBus
 * and fills the list, and the list is refilled on every databases-updated or
 * current-database-changed event until onStop unregisters. Selecting a row makes that database
 * current, then either starts a sync or, when offline with an existing sync, only closes the
 * sidebar menu.
 */
package info.done.nios4.home.sidebar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.utils.network.NetworkUtils;
import info.done.nios4.utils.ui.RecyclerViewItemClickSupport;
import info.done.nios4.welcome.CreateDatabaseTransparentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SidebarDatabasesFragment extends Fragment {

	/**
	 * Filled by ButterKnife.bind in onCreateView and set back to null by unbind in onDestroyView,
	 * so these views are only usable between those two calls.
	 */
	@BindView (R.id.title) TextView title;
	@BindView (R.id.add_database) View addDatabase;
	@BindView (R.id.add_database_label) TextView addDatabaseLabel;
	@BindView (R.id.databases_list) RecyclerView databasesList;

	private Unbinder unbinder;

	/**
	 * Created once in setupDatabasesList and refilled in place by refreshDatabases; the row-click
	 * listener reads databases back from it by position.
	 */
	private DatabaseAdapter databasesAdapter;


	public static Fragment newInstanceForCloud() {
		SidebarDatabasesFragment instance = new SidebarDatabasesFragment();

		Bundle bundle = new Bundle();
		// "local" is the only argument, and isLocalDatabases reads it, so instances are expected
		// to come from one of these two factories.
		bundle.putBoolean("local", false);
		instance.setArguments(bundle);

		return instance;
	}


	public static Fragment newInstanceForLocal() {
		SidebarDatabasesFragment instance = new SidebarDatabasesFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("local", true);
		instance.setArguments(bundle);

		return instance;
	}


	public SidebarDatabasesFragment() {}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_sidebar_databases, container, false);

		unbinder = ButterKnife.bind(this, view);

		Context context = inflater.getContext();

		if (isLocalDatabases()) {
			title.setText(R.string.LOCAL_SISTEMI_SECTION);
			// For local lists the add button shows only when config_enable_local_dbs is true;
			// addLocalDatabase checks the same flag again before acting.
			addDatabase.setVisibility(getResources().getBoolean(R.bool.config_enable_local_dbs) ? View.VISIBLE : View.GONE);
			addDatabaseLabel.setText(R.string.SIDEBAR_MENU_NEW_DB_LOCALE);
		} else {
			title.setText(R.string.SYNCED_SISTEMI_SECTION);
			addDatabase.setVisibility(View.VISIBLE);
			addDatabaseLabel.setText(R.string.SIDEBAR_MENU_NEW_DB_CLOUD);

			// Cloud databases need a logged user: otherwise go back
			if (!UserLoginManager.isLogged(context))
				back();
		}

		// The list is set up on both paths, including right after back() for a logged-out cloud
		// user.
		setupDatabasesList(inflater);

		return view;
	}


	@Override
	public void onStart() {
		super.onStart();

		// Paired with the unregister in onStop, so the subscriber methods only run while the
		// fragment is started; the refresh that follows picks up any change made while it was
		// stopped.
		EventBus.getDefault().register(this);

		refreshDatabases();
	}


	private boolean isLocalDatabases() {
		// Reads the flag set by newInstanceForLocal (true) or newInstanceForCloud (false);
		// Bundle.getBoolean returns false for a missing key, which selects cloud mode.
		return getArguments().getBoolean("local");
	}


	private void setupDatabasesList(LayoutInflater inflater) {
		final Context context = inflater.getContext();


		// Adapter
		databasesAdapter = new DatabaseAdapter(inflater);
		databasesList.setAdapter(databasesAdapter);


		// LayoutManager
		databasesList.setLayoutManager(new LinearLayoutManager(context));
		databasesList.setNestedScrollingEnabled(false);
		databasesList.setOverScrollMode(View.OVER_SCROLL_NEVER);


		DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		divider.setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider));
		databasesList.addItemDecoration(divider);


		// Click listeners
		RecyclerViewItemClickSupport.addTo(databasesList)
				.setOnItemClickListener(new RecyclerViewItemClickSupport.OnItemClickListener() {
					@Override
					public void onItemClicked(RecyclerView recyclerView, int position, View v) {
						// The row position is mapped back through the adapter attached to the
						// clicked list, which is databasesAdapter.
						selectDatabase(((DatabaseAdapter)recyclerView.getAdapter()).getItem(position));
					}
				});


		// Edit click listener
		databasesAdapter.setOnDatabaseEditClickListener(new DatabaseAdapter.DatabaseEditClickListener() {
			@Override
			public void onDatabaseEditClicked(Database database) {
				// Edit opens a dialog for the tapped database on the fragment manager, with no
				// tag.
				DatabaseDialogFragment.newInstance(database).show(getFragmentManager(), null);
			}
		});
	}


	private void refreshDatabases() {
		// getContext is null once the fragment is detached, and then the refresh is skipped
		// entirely.
		Context context = getContext();
		if (context != null) {
			// The list is rebuilt each time: cleared, refilled from the map values for the current
			// mode, given the current database as its selection, then redrawn with one full
			// notify.
			databasesAdapter.clear();
			// Only the values of the returned map are shown, so the rows follow that map's own
			// iteration order.
			databasesAdapter.addAll((isLocalDatabases() ? DatabaseManager.getDatabasesLocal(context) : DatabaseManager.getDatabasesCloudWithSeedFilter(context)).values());
			databasesAdapter.setSelected(DatabaseManager.getCurrentDatabase(context));
			databasesAdapter.notifyDataSetChanged();
		}
	}


	private void selectDatabase(Database database) {
		// requireActivity throws when the fragment is not attached; row clicks only arrive while
		// its view is on screen.
		FragmentActivity activity = requireActivity();

		// The database is made current before the sync-or-close choice, so both branches below act
		// on the newly selected one.
		DatabaseManager.setCurrentDatabase(activity, database);

		if (!NetworkUtils.isConnected(activity) && database.syncone(activity).exists()) {
			// Offline but sync already exists: just close menu
			closeMenuInSidebar();

		} else {
			// Online, or offline without sync: force database sync
			database.syncone(activity).sync();
		}
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnDatabasesUpdated(DatabaseManager.DatabasesUpdated event) {
		refreshDatabases();
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnCurrentDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event) {
		refreshDatabases();
	}


	@OnClick(R.id.add_database)
	void addDatabase() {
		if (isLocalDatabases()) {
			addLocalDatabase();
		} else {
			addCloudDatabase();
		}
	}


	private void addLocalDatabase() {
		// The flag is checked again here, so this path does nothing when local databases are
		// disabled.
		if (getResources().getBoolean(R.bool.config_enable_local_dbs)) {
			Intent createDatabaseTransparent = new Intent(getContext(), CreateDatabaseTransparentActivity.class);
			// promptLabel is passed as true to CreateDatabaseTransparentActivity.
			createDatabaseTransparent.putExtra("promptLabel", true);

			startActivity(createDatabaseTransparent);
		}
	}


	private void addCloudDatabase() {
		FragmentActivity activity = getActivity();
		// Purchases are started through HomeActivity; under any other host activity the click does
		// nothing.
		if (activity instanceof HomeActivity) {
			// config_default_cloud chooses between the purchase wizard for a new cloud and the
			// default-cloud flow, which is called with false.
			if (!getResources().getBoolean(R.bool.config_default_cloud)) {
				// New cloud: show purchase wizard
				((HomeActivity)activity).startPurchase(PurchaseCloudActivity.getIntentForNew(activity));
			} else {
				// Default cloud
				((HomeActivity)activity).startPurchaseDefaultCloudDatabase(false);
			}
		}
	}


	private void closeMenuInSidebar() {
		// Like back, this only acts when the fragment is nested in a SidebarFragment; it calls
		// closeMenu with true.
		Fragment parentFragment = getParentFragment();
		if (parentFragment instanceof SidebarFragment) {
			((SidebarFragment) parentFragment).closeMenu(true);
		}
	}


	@OnClick(R.id.back)
	void back() {
		Fragment parentFragment = getParentFragment();
		if (parentFragment instanceof SidebarFragment) {
			((SidebarFragment) parentFragment).onBackPressed();
		}
	}


	@Override
	public void onStop() {
		// Unregistering here mirrors the register in onStart and stops event-driven refreshes
		// while the fragment is stopped.
		EventBus.getDefault().unregister(this);

		super.onStop();
	}


	@Override
	public void onDestroyView() {
		// After this the @BindView fields are null, so nothing may touch them until onCreateView
		// binds a new view.
		unbinder.unbind();

		super.onDestroyView();
	}

}
