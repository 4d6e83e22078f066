/*
 * Shows a dialog of cloud quota usage for one database. The quota JSON passed to newInstance is
 * kept as a string argument, parsed with Gson in onAttach, and listed by the inner adapter. The
 * list has one row per table group, then a users row when the database is priced per user, then a
 * storage row. The header text and whether the upgrade button shows depend on the database's
 * pricing, size and admin fields. The button hands off to HomeActivity's purchase flow and closes
 * the dialog.
 */
package info.done.nios4.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CloudQuotaDialogFragment extends DialogFragment {

	/**
	 * Gson target for the quota JSON. The SerializedName annotations map the JSON keys onto these
	 * fields.
	 */
	public static class Quota {
		public abstract static class QuotaGeneric {
			/**
			 * A limit of 0 is shown as "∞" in the rows.
			 */
			public int limit = 0;
			public int usage = 0;
		}

		public static class QuotaMBytes extends QuotaGeneric {
		}

		public static class QuotaTables extends QuotaGeneric {
			public String lgroup;
		}

		public static class QuotaUsers extends QuotaGeneric {
		}

		@SerializedName("quota_mbytes")
		public QuotaMBytes mbytes;

		@SerializedName("quota_tables")
		public ArrayList<QuotaTables> ctables = new ArrayList<>();

		@SerializedName("quota_users")
		public QuotaUsers users;
	}

	/**
	 * Only the database name and the JSON text go into the arguments. The Database object is
	 * looked up again by name in onAttach.
	 */
	public static CloudQuotaDialogFragment newInstance(final Database database, final JSONObject result) {
		final CloudQuotaDialogFragment fragment = new CloudQuotaDialogFragment();
		final Bundle args = new Bundle();
		args.putString("dbName", database.name);
		args.putString("quota", result.toString());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Rows run in order: sorted table groups, then the optional users row, then the storage row.
	 */
	private class Adapter extends BaseAdapter {

		@Override
		public View getView(final int position, View convertView, final ViewGroup viewGroup) {
			if (convertView == null)
				convertView = LayoutInflater.from(requireContext()).inflate(R.layout.item_cloud_quota, viewGroup, false);
			final Quota.QuotaGeneric item = getItem(position);
			// The row's class picks its label and unit suffix. Anything that is neither tables nor
			// users is shown as the MB storage row.
			if (item instanceof Quota.QuotaTables) {
				((TextView) convertView.findViewById(R.id.label)).setText(((Quota.QuotaTables) item).lgroup);
				((TextView) convertView.findViewById(R.id.quota)).setText(
					item.usage + " / " + (item.limit != 0 ? item.limit : "∞"));
			} else if (item instanceof Quota.QuotaUsers) {
				((TextView) convertView.findViewById(R.id.label)).setText(R.string.CHECK_CLOUD_QUOTA_USERS);
				((TextView) convertView.findViewById(R.id.quota)).setText(
					item.usage + " / " + (item.limit != 0 ? item.limit : "∞") + " " + getString(R.string.USERS).toLowerCase());
			} else {
				((TextView) convertView.findViewById(R.id.label)).setText(R.string.CHECK_CLOUD_QUOTA_FILES);
				((TextView) convertView.findViewById(R.id.quota)).setText(
					item.usage + " / " + (item.limit != 0 ? item.limit : "∞") + " MB");
			}
			final ProgressBar progressBar = convertView.findViewById(R.id.progress);
			// Resetting to 0 before setting the max makes a reused row start again from zero. On
			// API 24 and above the new value is then animated.
			progressBar.setProgress(0);
			progressBar.setMax(item.limit);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				progressBar.setProgress(item.usage, true);
			else
				progressBar.setProgress(item.usage);
			return convertView;
		}

		@Override
		public int getCount() {
			// Counts one row per table group plus one storage row, plus one users row when priced
			// per user. For example, 3 groups with per-user pricing give 5 rows.
			int count = quota.ctables.size();
			if (database.pricePerUser)
				count++;
			count++;
			return count;
		}

		@Override
		public Quota.QuotaGeneric getItem(final int i) {
			// With 3 groups and per-user pricing, index 3 is users and index 4 is storage. Without
			// per-user pricing, index 3 is storage.
			return i < quota.ctables.size() ? quota.ctables.get(i)
				: i == quota.ctables.size() && database.pricePerUser ? quota.users : quota.mbytes;
		}

		@Override
		public long getItemId(final int i) {
			return i;
		}
	}

	/**
	 * Both database and quota are filled in onAttach, before onCreateView reads them.
	 */
	private Database database;
	private Quota quota;
	private Unbinder unbinder;

	@BindView(R.id.current_size)
	TextView currentSize;

	@BindView(R.id.list)
	ListView list;

	@BindView(R.id.upgrade_button)
	View upgradeButton;

	@Override
	public void onAttach(@NonNull final Context context) {
		super.onAttach(context);
		database = DatabaseManager.getDatabase(context, getArguments().getString("dbName"));
		quota = new Gson().fromJson(getArguments().getString("quota"), Quota.class);
		// Table groups are sorted by lgroup ignoring case. StringUtils.compareIgnoreCase places
		// null names first.
		Collections.sort(quota.ctables, new Comparator<Quota.QuotaTables>() {
				@Override
				public int compare(final Quota.QuotaTables t0, final Quota.QuotaTables t1) {
					return StringUtils.compareIgnoreCase(t0.lgroup, t1.lgroup);
				}
			});
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Drops the dialog's title bar. The layout supplies its own header text.
		dialog.requestWindowFeature(STYLE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_cloud_quota, container, false);
		unbinder = ButterKnife.bind(this, view);

		// Per-user pricing shows the user count. Otherwise the cloud size is shown upper-cased,
		// with size "0" shown as "GRATIS".
		if (database.pricePerUser)
			currentSize.setText(getString(R.string.CHECK_CLOUD_QUOTA_USERS_NOW, String.valueOf(database.cloudQuotaUsers)));
		else
			currentSize.setText(getString(R.string.CHECK_CLOUD_QUOTA_SIZE_NOW,
				database.cloudSize.equals("0") ? "GRATIS" : database.cloudSize.toUpperCase()));

		list.setAdapter(new Adapter());

		// Only admins can upgrade. This needs either per-user pricing, or a non-custom size of
		// "0", "s" or "m" in any case. For example, an admin with a non-custom "M" can upgrade,
		// while "l" cannot.
		final boolean canUpgrade = database.admin
			&& (database.pricePerUser || (StringUtils.equalsAnyIgnoreCase(database.cloudSize, "0", "s", "m") && !database.cloudSizeCustom));
		// The button also needs a HomeActivity host, because the purchase flow lives there.
		ViewUtils.setVisibility(upgradeButton, canUpgrade && requireActivity() instanceof HomeActivity);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the bound view fields and the click listener once the view is gone.
		unbinder.unbind();
	}

	@OnClick(R.id.upgrade_button)
	void upgrade() {
		// The host is checked again, so a click does nothing outside HomeActivity.
		if (requireActivity() instanceof HomeActivity) {
			((HomeActivity) requireActivity()).startPurchaseUpgrade();
			dismiss();
		}
	}
}
