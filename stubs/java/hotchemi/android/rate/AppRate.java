// Stand-in for the android-rate fork (not served): counts launches in SharedPreferences and shows the given layout in a dialog when due.
package hotchemi.android.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * In the dialog layout every clickable view with an id is a button: its id goes to the listener; an id named
 * "...rate..." opens the store page, "...later..." asks again after the remind interval, any other stops asking.
 */
public final class AppRate {
    private static final String INSTALL_DATE = "android_rate_install_date";
    private static final String LAUNCH_TIMES = "android_rate_launch_times";
    private static final String REMIND_DATE = "android_rate_remind_interval";
    private static final String AGREE_SHOW = "android_rate_is_agree_show_dialog";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context;
    private final SharedPreferences prefs;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private int viewId;
    private boolean cancelable;
    private OnClickButtonListener listener;

    private AppRate(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new instance on each call, with settings back at their defaults; the library keeps
     * one instance, so its settings carry over between calls.
     */
    public static AppRate with(Context context) {
        return new AppRate(context);
    }

    public AppRate setInstallDays(int days) { installDays = days; return this; }
    public AppRate setLaunchTimes(int times) { launchTimes = times; return this; }
    public AppRate setRemindInterval(int days) { remindInterval = days; return this; }
    /**
     * Ignored here, as is setShowMessage below; in the library they decide whether the dialog
     * shows its title and message.
     */
    public AppRate setShowTitle(boolean show) { return this; }
    public AppRate setShowMessage(boolean show) { return this; }
    public AppRate setView(int layoutId) { viewId = layoutId; return this; }
    public AppRate setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }
    public AppRate setOnClickButtonListener(OnClickButtonListener listener) { this.listener = listener; return this; }

    /** Records the first launch date and counts this launch. */
    public AppRate monitor() {
        SharedPreferences.Editor e = prefs.edit();
        if (prefs.getLong(INSTALL_DATE, 0) == 0) e.putLong(INSTALL_DATE, System.currentTimeMillis());
        e.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).apply();
        return this;
    }

    /** Restarts the counting: launch times and first launch date. */
    public void clearSettingsParam() {
        prefs.edit().remove(INSTALL_DATE).remove(LAUNCH_TIMES).apply();
    }

    public boolean showIfMeetsConditions(Activity activity) {
        long now = System.currentTimeMillis();
        boolean due = prefs.getBoolean(AGREE_SHOW, true)
                && prefs.getInt(LAUNCH_TIMES, 0) >= launchTimes
                && now - prefs.getLong(INSTALL_DATE, now) >= installDays * DAY
                && now - prefs.getLong(REMIND_DATE, 0) >= remindInterval * DAY;
        if (!due || activity.isFinishing()) return false;
        View view = LayoutInflater.from(activity).inflate(viewId, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(cancelable).create();
        bindButtons(view, dialog, activity);
        dialog.show();
        return true;
    }

    private void bindButtons(View view, AlertDialog dialog, Activity activity) {
        if (view.isClickable() && view.getId() != View.NO_ID) {
            view.setOnClickListener(v -> {
                dialog.dismiss();
                String name = activity.getResources().getResourceEntryName(v.getId());
                if (name.contains("later")) {
                    prefs.edit().putLong(REMIND_DATE, System.currentTimeMillis()).apply();
                } else {
                    prefs.edit().putBoolean(AGREE_SHOW, false).apply();
                    if (name.contains("rate")) openStore(activity);
                }
                if (listener != null) listener.onClickButton(v.getId());
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) bindButtons(((ViewGroup) view).getChildAt(i), dialog, activity);
        }
    }

    private static void openStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // No store app: nothing to open.
        }
    }
}
