package info.done.nios4.reminders;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.home.HomeActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's activities. A tapped push notification reaches HomeActivity, which posts a
 * sticky NotificationEvent; the resumed activity receives it and is asked through
 * notificationGoRequest to make way. One that closes itself and calls go leaves the event to the
 * activity below it, down to HomeActivity, where go consumes it.
 */
public abstract class PushNotificationReceiverActivity extends AppCompatActivity {

    public interface Callback {
        void go(Activity activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PushNotificationService.getNotificationEventBus().register(this);
    }

    @Override
    protected void onPause() {
        PushNotificationService.getNotificationEventBus().unregister(this);
        super.onPause();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(final PushNotificationService.NotificationEvent event) {
        notificationGoRequest(new Callback() {
            @Override
            public void go(Activity activity) {
                if (activity instanceof HomeActivity) {
                    PushNotificationService.getNotificationEventBus().removeStickyEvent(event);
                }
            }
        });
    }

    /**
     * Subclasses close themselves first where they must (saving or discarding pending changes)
     * and then call callback.go. Not calling it keeps the activity open and the event pending.
     */
    protected void notificationGoRequest(Callback callback) {
        callback.go(this);
    }
}
