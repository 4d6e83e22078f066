/*
 * Opens a full-screen report table for a report gguid and optional fixed parameters, handing both
 * to a ReportTableFragment placed in the container.
 */
package info.done.nios4.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import info.done.nios4.Ads;
import info.done.nios4.R;

import java.util.HashMap;

public class ReportTableActivity extends ReportBaseActivity {

    public static void startActivity(Context context, String gguid, HashMap<String, Object> fixedParameters) {
        Intent intent = new Intent(context, ReportTableActivity.class);
        intent.putExtra("gguid", gguid);
        // The map goes in as a Serializable extra and is cast back to HashMap in onCreate.
        intent.putExtra("parameters", fixedParameters);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_table);

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already added.
        if (savedInstanceState == null) {
            final ReportTableFragment fragment = ReportTableFragment.newInstance(
                    getIntent().getStringExtra("gguid"),
                    (HashMap)getIntent().getSerializableExtra("parameters"));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }

        Ads.setupBanner(this);
    }
}
