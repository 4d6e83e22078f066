/*
 * Shows an about screen with the app version, the build date and links to web pages and an email
 * contact. The links are bound through ButterKnife, and their addresses come from string
 * resources. The screen fades in and out as a popup. When a push notification asks to navigate
 * elsewhere, the screen closes and hands control to the notification callback.
 */
package info.done.nios4;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeCampoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class AboutActivity extends PushNotificationReceiverActivity {

    @BindView(R.id.version) TextView versionTextView;
    @BindView(R.id.version_build) TextView versionBuildTextView;
    @BindView(R.id.link_website) View linkWebsite;
    @BindView(R.id.link_d_one) View linkDOne;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);

        // The fade-in plays only on first creation, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
        }

        List<String> s = new ArrayList<>();
        List<String> b = new ArrayList<>();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            s.add(getString(R.string.VERSION_s, pInfo.versionName + "." + pInfo.versionCode));
        }
        catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }

        try {
            // The timestamp is read by reflection, so a missing field or any other exception falls
            // back to "Build date: Unknown" instead of failing the screen.
            Field field = BuildConfig.class.getField("BUILD_TIMESTAMP");
            long buildTime = field.getLong(null);
            Date buildDate = new Date(buildTime);
            b.add("Build date: " + SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, true).format(buildDate));
        }
        catch (Exception e) {
            b.add("Build date: Unknown");
        }

        versionTextView.setText(TextUtils.join("\n", s));
        versionBuildTextView.setText(TextUtils.join("\n", b));
        // The website and company links are hidden when their configured URL is blank, so they
        // never open an empty address.
        ViewUtils.setVisibility(linkWebsite, StringUtils.isNotBlank(getString(R.string.config_website_url)));
        ViewUtils.setVisibility(linkDOne, StringUtils.isNotBlank(getString(R.string.config_done_url)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((App) getApplication()).analyticsSendScreen("Informazioni app...");
    }

    private void openLink(String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        startActivity(intent);
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the recipient is
     * passed separately through EXTRA_EMAIL.
     */
    private void sendEmail(String address) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        emailIntent = Intent.createChooser(emailIntent, null);
        startActivity(emailIntent);
    }

    @OnClick(R.id.link_website)
    void linkWebsite() {
        openLink(getString(R.string.config_website_url));
    }

    @OnClick(R.id.link_licenza)
    void linkLicenza() {
        openLink(getString(R.string.config_license_url));
    }

    @OnClick(R.id.link_privacy)
    void linkPrivacy() {
        openLink(getString(R.string.config_privacy_url));
    }


    @OnClick(R.id.link_d_one)
    void linkDOne() {
        openLink(getString(R.string.config_done_url));
    }

    @OnClick(R.id.link_d_one_email)
    void linkDOneEmail() {
        sendEmail(getString(R.string.config_done_email));
    }

    @OnClick(R.id.close)
    void close() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The fade-out is applied after the back navigation so it replaces the default exit
        // animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    @Override
    protected void notificationGoRequest(PushNotificationReceiverActivity.Callback callback) {
        // The screen finishes before the callback navigates, so it does not stay on the back
        // stack.
        finish();
        callback.go(this);
    }
}
