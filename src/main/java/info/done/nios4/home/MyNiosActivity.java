/*
 * Shows a popup list of installable packages fetched from the master web service and hands the
 * chosen one back to the caller. onCreate binds the views and starts the mynios_package_list
 * request. Its JSON reply flows into loadPackagesList, which filters the entries into the packages
 * field that the inner Adapter renders. Tapping a row asks for confirmation, then install returns
 * the package URL as the result data and finishes. Dismissing an error message from the web
 * service also finishes the activity.
 */
package info.done.nios4.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sellavo.utils.Request;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.PopupActivity;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNiosActivity extends PopupActivity
        implements AdapterView.OnItemClickListener {

    @BindView(R.id.title) TextView title;
    @BindView(R.id.list) ListView list;
    @BindView(R.id.list_empty) View listEmpty;

    private Adapter adapter;
    private List<JSONObject> packages = new ArrayList<>();

    /**
     * Builds the popup title from the alternate app name. The same string is sent as the analytics
     * screen name in onStart.
     */
    public static String getTitle(Context context) {
        return String.format("My %s", context.getString(R.string.app_name_alt));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mynios);
        ButterKnife.bind(this);
        title.setText(getTitle(this));
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // The empty message stays hidden until loadPackagesList runs, so it does not appear while
        // the request is pending.
        listEmpty.setVisibility(View.GONE);

        final MasterWS ws = new MasterWS(this);

        ws.addErrorMessageDismissListener(new MasterWS.ErrorMessageDismissListener() {
            @Override
            public void onErrorMessageDismiss(String errorCode,String errorMessage) {
                finish();
            }
        }).addEventListener(new Request.EventListener<JSONObject>() {
                    @Override
                    public void onSuccess(String url, JSONObject json) {
                        try {
                            loadPackagesList(json.getJSONArray("packages"));
                        } catch(JSONException jsonException) {
                            // A reply without a packages array goes through the web service's own
                            // error handling, and dismissing that error then finishes the
                            // activity.
                            ws.onError(url, "unknown_error", getString(R.string.unknown_error));
                        }
                    }
                }).request("mynios_package_list");
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((App) getApplication()).analyticsSendScreen(getTitle(this));
    }

    /**
     * Rebuilds the package list from the server reply and then toggles the list and the empty
     * view. It keeps only released entries that fit the current database and are of an installable
     * kind. The current database's SEED is the match key, or an empty string when no database is
     * selected; in that case only packages whose seed is blank or * are kept.
     */
    private void loadPackagesList(JSONArray packages) {
        this.packages.clear();

        Database db = DatabaseManager.getCurrentDatabase(this);
        String seed = db != null
                ? db.syncone(this).getSynconeSettings().optString("SEED")
                : "";

        for (int i = 0; i < packages.length(); i++) {
            JSONObject info = packages.optJSONObject(i);

            if (info != null && info.optBoolean("released")) {
                String seedPacchetto = info.optString("seed", "");

                // Se il pacchetto è limitato ad una seed specifica...
                if (StringUtils.isNotBlank(seedPacchetto)) {
                    // ...salta se la seed non corrisponde
                    if (!seedPacchetto.equals("*") && !StringUtils.equalsIgnoreCase(seedPacchetto, seed)) {
                        continue;
                    }
                }

                String filename = info.optString("filename", "");
                // The app name is stripped of everything but letters and digits before it is used
                // as an extension. A name such as A-B 1 becomes AB1 and matches files ending in
                // .ab1 in any case.
                String appName = getString(R.string.app_name).replaceAll("(?i)[^a-z0-9]", "");
                String configFileExtension = getString(R.string.config_file_extension);

                // A package is kept when its type is 1 or 7, or when its filename ends in .nios4,
                // the app-name extension or the configured extension.
                if (info.optInt("type") == 1 ||
                        info.optInt("type") == 7 ||
                        filename.matches("(?i).+\\.nios4$") ||
                        filename.matches("(?i).+\\." + appName + "$") ||
                        filename.matches("(?i).+\\." + configFileExtension + "$")) {
                    this.packages.add(info);
                }
            }
        }

        adapter.notifyDataSetChanged();
        ViewUtils.setVisibility(listEmpty, this.packages.isEmpty());
        ViewUtils.setVisibility(list, !this.packages.isEmpty());
    }

    /**
     * position is final because the button listener reads it later to pick the same package.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(packages.get(position).optString("name"));
        dialog.setPositiveButton(R.string.ADD_PACKAGE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                install(packages.get(position));
            }
        });
        dialog.show();
    }

    /**
     * The caller receives RESULT_OK with the package URL as the intent data. An entry without url
     * gives an empty URI.
     */
    private void install(JSONObject info) {
        Uri uri = Uri.parse(info.optString("url", ""));
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    @OnClick(R.id.close) void close() {
        onBackPressed();
    }

    /**
     * Finishes this popup first, then lets the callback carry out the navigation with this
     * activity.
     */
    @Override
    protected void notificationGoRequest(PushNotificationReceiverActivity.Callback callback) {
        finish();
        callback.go(this);
    }

    private class Adapter extends BaseAdapter {
        @Override
        public View getView(int position, @Nullable View convertView, ViewGroup parent) {
            // Row views are inflated only when no recycled view is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mynios_package, parent, false);
            }

            JSONObject info = getItem(position);
            // The tid value is turned into a Date by SynconeUtils and shown in the short
            // date-and-time format.
            Date tid = SynconeUtils.getDateFromTidUTC(info.optLong("tid"));
            ((TextView) convertView.findViewById(R.id.name)).setText(info.optString("name"));
            ((TextView) convertView.findViewById(R.id.date)).setText(SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, true).format(tid));

            return convertView;
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
