/*
 * Hosts the add-ons web page for the current database and reacts to package events from the event
 * bus. onCreate passes the database's seed to the web fragment, and installAddon records that an
 * install was started here before asking the current syncone to load the package URL. A
 * PackageLoading event shows a spinner only while an install is running, and Complete removes it.
 * PackageLoaded reports success and closes the screen, while Error shows a dialog only for an
 * install started here. The subscription lasts from onStart to onStop, so events posted while the
 * screen is stopped are not delivered.
 */
package info.done.nios4.addons;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sellavo.utils.ProgressOverlay;
import com.sellavo.utils.ToastQueue;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.syncone.SynconeEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Add-ons catalogue for the current database. An add-on installed from the page is loaded as a
 * package into the current database; on success the screen closes.
 */
public class AddonsActivity extends PushNotificationReceiverActivity {

    /**
     * Set by installAddon and cleared by PackageLoaded or Error. It gates the spinner and the
     * error dialog, so package events that no install from this screen started are ignored there.
     */
    private boolean installing = false;
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation: after recreation the fragment manager restores the web
        // fragment itself, and the opening transition is not played again.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
            Database db = DatabaseManager.getCurrentDatabase(this);
            // No current database gives a null seed. A local one reads SEED from its sync
            // settings, and a cloud one uses cloudSeed.
            String seed = db == null ? null : (db.local ? db.syncone(this).getSynconeSettings().optString("SEED") : db.cloudSeed);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AddonsWebViewFragment.newInstance(seed, null))
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void installAddon(String category, String url) {
        ((App) getApplication()).analyticsSendEvent("Add-ons", "Install", category);
        installing = true;
        DatabaseManager.getCurrentSynconeNN(this).loadPackage(url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.PackageLoading event) {
        // The null check keeps a repeated PackageLoading from stacking a second spinner.
        if (installing && progress == null) progress = ProgressOverlay.show(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.Complete event) {
        // Dismisses any spinner that is showing, whether or not an install is still marked as
        // running.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.PackageLoaded event) {
        installing = false;
        ToastQueue.enqueue(this, R.string.PACKAGE_SUCCESS, Toast.LENGTH_LONG);
        // As HomeActivity does: a cloud database is synced after a package
        if (!event.getDatabase().local) event.getDatabase().syncone(this).sync();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.Error event) {
        // An error from a package load not started here is not shown.
        if (!installing) return;
        installing = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(event.getErrorMessage(this));
        builder.setPositiveButton(R.string.CLOSE, null);
        builder.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so this fade-out replaces the default exit animation.
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    @Override
    protected void notificationGoRequest(Callback callback) {
        finish();
        callback.go(this);
    }
}
