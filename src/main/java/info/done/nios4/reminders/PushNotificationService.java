package info.done.nios4.reminders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows each push message as a notification; its tap opens HomeActivity with the message's data
 * as extras, as the system does for the messages it shows itself.
 */
public class PushNotificationService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "push";

    private static final EventBus notificationEventBus = EventBus.builder().build();

    public static EventBus getNotificationEventBus() {
        return notificationEventBus;
    }

    public static class NotificationEvent {
        /** Name of the database the notification belongs to. */
        public String db;

        public static NotificationEvent fromIntentExtras(Bundle extras) {
            NotificationEvent event = new NotificationEvent();
            event.db = extras.getString("db");
            return event;
        }
    }

    @Override
    public void onNewToken(String token) {
        // Sent to the master server as at start; App works on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> ((App) getApplication()).pnUpdateDeviceTokenOnServer());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, String> data : message.getData().entrySet()) {
            intent.putExtra(data.getKey(), data.getValue());
        }
        // HomeActivity handles an intent carrying this key as a tapped notification.
        intent.putExtra("google.message_id", message.getMessageId());
        int id = (int) System.currentTimeMillis();
        PendingIntent tap = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        RemoteMessage.Notification notification = message.getNotification();
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.bell)
                .setContentTitle(notification != null ? notification.getTitle() : message.getData().get("title"))
                .setContentText(notification != null ? notification.getBody() : message.getData().get("body"))
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build());
    }
}
