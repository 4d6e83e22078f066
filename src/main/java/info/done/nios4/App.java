/*
 * Application entry point that installs crash reporting and ads at startup and keeps this device's
 * push token registered on the server. The token is re-sent whenever the login state changes. A
 * logged-in user gets a set request, otherwise an unset request. Only the latest request is kept,
 * so a new attempt cancels the previous one. A single analytics tracker is created lazily and
 * shared by the screen and event reporting methods.
 */
package info.done.nios4;

import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class App extends MultiDexApplication {

    private static Tracker analyticsTracker;
    private MasterWS pnUpdateDeviceTokenOnServerRequest = null;

    @Override
    public void onCreate() {

        super.onCreate();

        try {
            // Updates the security provider when needed. A failure, for example without Play
            // Services, is only logged and startup continues.
            ProviderInstaller.installIfNeeded(this);
        }
        catch (Exception e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

        // Crash reporting is disabled in debug builds, and the device locale is attached to
        // reports.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(BuildConfig.DEBUG).build()).build());
        Crashlytics.setString("LOCALE", Locale.getDefault().toString());
        Crashlytics.setString("LOCALE_LABEL", Locale.getDefault().getDisplayName());

        Ads.initialize(this);

        Timber.i("App started: %s", getString(R.string.app_name));
        Timber.i("PocketSell system: %s", getString(R.string.config_system));
        Timber.i("Analytics tracking ID: %s", getString(R.string.config_ga_tracking_id));
        Timber.i("Uses assets template: %s", getResources().getBoolean(R.bool.config_template_from_assets) ? "yes" : "no");

        // The initial token update runs before registering for login events. Registration is
        // needed for OnUserLoginChanged to be called.
        pnUpdateDeviceTokenOnServer();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUserLoginChanged(UserLoginManager.UserLoginChanged userLoginChanged) {
        pnUpdateDeviceTokenOnServer();
    }

    public void pnUpdateDeviceTokenOnServer() {

        // Any pending token request is cancelled so an older login state cannot finish after a
        // newer one.
        if (pnUpdateDeviceTokenOnServerRequest != null) {
            pnUpdateDeviceTokenOnServerRequest.cancel();
            pnUpdateDeviceTokenOnServerRequest = null;
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {

                if (!task.isSuccessful()) {
                    Timber.w("Failed getting PN token");
                    Timber.w(task.getException());
                }
                else {

                    // The login state is read when the token arrives rather than when the update
                    // was requested, so the request matches the current state.
                    boolean userLogged = UserLoginManager.isLogged(App.this);
                    InstanceIdResult result = task.getResult();
                    if (result != null) {

                        String token = result.getToken();
                        Timber.i("%s PN token on server: %s", userLogged ? "Updating" : "Deleting", token);

                        try {
                            MasterWS ws = new MasterWS(App.this, false, false, false);
                            JSONObject params = new JSONObject();
                            params.put("token", token);
                            params.put("system", getString(R.string.config_system));
                            params.put("dos", "Android");
                            params.put("dmodel", getDeviceName());
                            ws.request(userLogged ? "pn_token_set" : "pn_token_unset", null, params);
                            // The request is stored only after it is sent, so the next update can
                            // cancel it. A JSON error leaves no request stored.
                            pnUpdateDeviceTokenOnServerRequest = ws;
                        }
                        catch (JSONException e) {
                            Timber.e(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * The tracker is static and built once. Advertising id collection, automatic activity tracking
     * and exception reporting are turned off, and the session timeout comes from an integer
     * resource.
     */
    private synchronized Tracker getAnalyticsTracker() {

        if (analyticsTracker == null) {

            analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.config_ga_tracking_id));
            analyticsTracker.enableAdvertisingIdCollection(false);
            analyticsTracker.enableAutoActivityTracking(false);
            analyticsTracker.enableExceptionReporting(false);
            analyticsTracker.setSessionTimeout(getResources().getInteger(R.integer.config_ga_session_timeout));
        }

        return analyticsTracker;
    }

    public void analyticsSendScreen(String screenName) {
        getAnalyticsTracker().setScreenName(screenName);
        getAnalyticsTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The label is optional, and a null label leaves it unset on the event.
     */
    public void analyticsSendEvent(String category, String action, String label) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(category);
        event.setAction(action);
        if (label != null) {
            event.setLabel(label);
        }
        getAnalyticsTracker().send(event.build());
    }

    public static String getDeviceName() {

        String manufacturer = Build.MANUFACTURER.trim();
        String model = Build.MODEL.trim();

        // Avoids repeating the manufacturer. Manufacturer "Maker" with model "Maker Z1" gives
        // "Maker Z1", while model "Z1" gives "Maker Z1" too. An "unknown" manufacturer yields just
        // the model.
        if (StringUtils.startsWithIgnoreCase(model, manufacturer) || manufacturer.equalsIgnoreCase("unknown")) {
            return model;
        }

        return manufacturer + " " + model;
    }
}
