/*
 * Hosts ReportScriptTableFragment for one report. startActivity passes the report gguid as an
 * Intent extra, and onCreate inflates the layout, places the fragment built from that gguid into
 * R.id.container, and sets up the ad banner.
 */
package info.done.nios4.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import info.done.nios4.Ads;
import info.done.nios4.R;

public class ReportScriptTableActivity extends info.done.nios4.report.ReportBaseActivity {

    /**
     * Starts the activity for the given report
     *
     * @param context    current context
     * @param reportGguid report gguid
     */
    public static void startActivity(Context context, String reportGguid) {
        final Intent intent = new Intent(context, ReportScriptTableActivity.class);
        intent.putExtra("gguid", reportGguid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_script_table);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding it again would give a duplicate.
        if (savedInstanceState == null) {
            // Main table fragment
            final ReportScriptTableFragment fragment = ReportScriptTableFragment.newInstance(getIntent().getStringExtra("gguid"));
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }

        Ads.setupBanner(this);
    }
}
