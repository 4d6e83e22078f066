/*
 * Hosts the user-invitation step of the database wizard as a popup-style activity. On first
 * creation it reads the "pulsante" extra, passes it to a new CreateDatabaseSettaggiUtentiFragment
 * in the container and fades in. Leaving by back or by finish fades out.
 */
package info.done.nios4.welcome;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import info.done.nios4.R;
import info.done.nios4.reminders.PushNotificationReceiverActivity;

public class CreateDatabaseSettaggiUtentiActivity extends PushNotificationReceiverActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_database_settaggi_utente);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only when there is no saved state.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);

            // Defaults to false when the extra is absent.
            boolean fromButton = getIntent().getBooleanExtra("pulsante", false);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            CreateDatabaseSettaggiUtentiFragment fragment = CreateDatabaseSettaggiUtentiFragment.newInstance(fromButton);
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both exit paths set the fade-out, so it plays whichever way the activity closes.
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    @Override
    protected void notificationGoRequest(Callback callback) {
        // Closes this popup before the callback acts on the notification, passing this activity to
        // it.
        finish();
        callback.go(this);
    }
}
