/*
 * Lists the reports of the current database, grouped under header rows by their reportgroup value;
 * tapping a report calls ReportActivity.startReport with its gguid. The adapter is filled when the
 * fragment attaches, and the list view is bound to it when the view is created. The toolbars are
 * shown according to the activity's pane mode. The addons link appears only to admin users, and
 * only when the build enables addons.
 */
package info.done.nios4.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.addons.AddonsActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ReportListFragment extends Fragment implements AdapterView.OnItemClickListener {

    @BindView(R.id.toolbar)
    View toolbar;

    @BindView(R.id.list)
    ListView list;

    @BindView(R.id.list_empty_view)
    View listEmptyView;

    @BindView(R.id.toolbar_bottom)
    View toolbarBottom;

    @BindView(R.id.addons_link)
    View addonsLink;

    private Unbinder unbinder;
    private ReportListAdapter adapter;

    public static ReportListFragment newInstance() {
        ReportListFragment fragment = new ReportListFragment();
        Bundle args = new Bundle();
        // The bundle is left empty because the fragment needs no arguments.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The adapter is created and loaded on every attach, not in onCreateView, so recreating
        // only the view reuses the data already loaded.
        adapter = new ReportListAdapter();
        adapter.loadReports(context, DatabaseManager.getCurrentDatabase(context));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setEmptyView(listEmptyView);

        // One pane shows the top toolbar; two panes show the bottom toolbar.
        if (getActivity() != null && getActivity() instanceof ReportActivity) {
            boolean doubleContainer = ((ReportActivity) getActivity()).hasDoubleContainer();
            ViewUtils.setVisibility(toolbar, !doubleContainer);
            ViewUtils.setVisibility(toolbarBottom, doubleContainer);

        }

        final Syncone syncone = DatabaseManager.getCurrentSyncone(inflater.getContext());
        // Not admin when there is no current Syncone or when its is_admin user parameter is not
        // truthy.
        final boolean isAdmin = (syncone != null && SynconeJSONUtils.optTruthy(syncone.getUserParamsOrEmpty(), "is_admin"));
        ViewUtils.setVisibility(addonsLink, isAdmin && getResources().getBoolean(R.bool.config_enable_addons));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((App) requireActivity().getApplication()).analyticsSendScreen("Reports");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = adapter.getItem(position);
        // Header rows return a String, so the instanceof check lets only report rows start a
        // report.
        if (obj instanceof ContentValues && requireActivity() instanceof ReportActivity) {
            String reportgguid = ((ContentValues) obj).getAsString("gguid");
            ((ReportActivity) requireActivity()).startReport(reportgguid);
        }
    }

    @OnClick(R.id.addons_link)
    void addonsLink() {
        startActivity(new Intent(getActivity(), AddonsActivity.class));
        // The report activity is finished after opening the addons screen, so back does not return
        // to it.
        requireActivity().finish();
    }

    @OnClick(R.id.close)
    void close() {
        requireActivity().onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields, so they are null between onDestroyView and the next
        // onCreateView.
        unbinder.unbind();
    }

    /**
     * Lays the groups out as one flat list: each group's header row is followed by its report
     * rows. The list is rebuilt on every load.
     */
    private static class ReportListAdapter extends BaseAdapter {

        /**
         * A group holds its name and its reports in the order the query returned them.
         */
        protected static class ReportGroup {
            public String gruppo = "";
            public List<ContentValues> reports = new ArrayList<>();
        }

        private final int VIEW_TYPE_REPORT = 0;
        private final int VIEW_TYPE_GRUPPO = 1;

        final protected List<ReportGroup> reportsGroups = new ArrayList<>();

        private ReportListAdapter() {
            super();
        }

        /**
         * Clears the current groups first, so a null database leaves an empty list. The database
         * is closed afterwards only when openDatabase returned true.
         */
        public void loadReports(Context context, Database database) {
            this.reportsGroups.clear();
            Map<String, ReportGroup> mapReportsGroups = new HashMap<>();
            if (database != null) {
                Syncone syncone = database.syncone(context);
                boolean close = syncone.openDatabase();
                final Long userCategories = syncone.getUserInfo().getAsLong("categories");
                // Keeps rows with eli 0, a displayable mask sharing at least one bit with the
                // user's categories, bit 4 set in clienttype, and a non-zero reporttype. For
                // example, categories 6 and displayable 2 give 2 & 6 = 2, so the row is kept;
                // displayable 1 gives 0, so it is dropped.
                final String formatWhere = "eli = 0 AND (displayable & %d != 0) AND (clienttype & 4 != 0) AND (reporttype != 0)";
                final String where = String.format(Locale.US, formatWhere, userCategories);
                List<ContentValues> sqlentries = new ArrayList<>(syncone.modelForTable("so_reports", null, "ind", true, where, null));
                if (close) syncone.closeDatabase();

                for (ContentValues values : sqlentries) {
                    // A null or blank reportgroup becomes the key "", so all ungrouped reports
                    // share one group. Groups keep the order in which they first appear: rows
                    // A(g1), B(blank), C(g1) give g1:[A, C] and then "":[B].
                    String key = StringUtils.defaultIfBlank(values.getAsString("reportgroup"), "");
                    ReportGroup reportGroup;
                    if (!mapReportsGroups.containsKey(key)) {
                        reportGroup = new ReportGroup();
                        reportGroup.gruppo = key;
                        this.reportsGroups.add(reportGroup);
                        mapReportsGroups.put(key, reportGroup);
                    }
                    reportGroup = mapReportsGroups.get(key);
                    reportGroup.reports.add(values);
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Counts one header row per group plus its reports; groups of 3 and 1 reports give 6
            // rows.
            int size = 0;
            for (ReportGroup reportGroup : reportsGroups) {
                size = size + 1 + reportGroup.reports.size();
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            int i = 0;
            for (ReportGroup reportGroup : reportsGroups) {
                if (i == position) {
                    return reportGroup.gruppo;
                }
                i++;
                for (ContentValues values : reportGroup.reports) {
                    if (i == position) {
                        return values;
                    }
                    i++;
                }
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            return (obj instanceof ContentValues) ? VIEW_TYPE_REPORT : VIEW_TYPE_GRUPPO;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, report and header, so a recycled view is only reused for a row of
            // the same kind.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so only report rows can be clicked.
            Object obj = getItem(position);
            return obj instanceof ContentValues;
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so it is not stable across reloads.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            switch (getItemViewType(position)) {
                case VIEW_TYPE_REPORT: {
                    final ContentValues report = (ContentValues) this.getItem(position);
                    view = convertView;
                    if (view == null) {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report, parent, false);
                    }
                    ((TextView) view.findViewById(R.id.name)).setText(report.getAsString("reportname"));
                    break;
                }
                case VIEW_TYPE_GRUPPO: {
                    final String gruppo = (String) this.getItem(position);
                    view = convertView;
                    if (view == null) {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_group, parent, false);
                    }
                    view.findViewById(R.id.name).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.name)).setText(StringUtils.defaultIfBlank(gruppo, "N/A"));
                    break;
                }
            }
            return view;
        }

    }
}
