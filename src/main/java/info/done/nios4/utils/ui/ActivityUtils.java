package info.done.nios4.utils.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public final class ActivityUtils {

    /**
     * Keeps the orientation the screen has now, so a rotation cannot recreate the activity while
     * a flow is running.
     */
    public static void lockCurrentOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
