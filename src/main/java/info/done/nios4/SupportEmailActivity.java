package info.done.nios4;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import info.done.nios4.utils.ui.EmailUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * No screen of its own: opens a support e-mail to the configured address, with the app version,
 * device and locale below the space for the message, and closes.
 */
public class SupportEmailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> info = new ArrayList<>();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            info.add(getString(R.string.VERSION_s, pInfo.versionName + "." + pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
        info.add(App.getDeviceName());
        info.add("Android " + Build.VERSION.RELEASE);
        info.add(Locale.getDefault().getDisplayName());

        EmailUtils.composeEmail(this,
                getString(R.string.config_nios_email),
                getString(R.string.HELP_MENU_ASSISTENZA) + ": " + getString(R.string.app_name),
                "\n\n\n" + StringUtils.join(info, " / "));
        finish();
    }
}
