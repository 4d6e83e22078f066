/*
 * Keeps one process-wide "sync requested" flag. flag() sets it, reset() clears it, and run() syncs
 * while it is set and the database is remote, auto sync is enabled and the device is online. Every
 * read and write of the flag happens while synchronized on it. After a sync the flag stays set, so
 * each later run syncs again until reset() is called or a local database clears it.
 */
package info.done.syncone;

import android.content.Context;
import android.content.SharedPreferences;

import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.network.NetworkUtils;

import org.apache.commons.lang3.mutable.MutableBoolean;

import timber.log.Timber;

public class SynconeAutoSync {
    /**
     * The final MutableBoolean serves as both the state and the lock, so every method shares one
     * monitor.
     */
    private static final MutableBoolean flag = new MutableBoolean(false);

    private static final String SP_NAME = "auto_sync";
    private static final String SP_KEY_ENABLE = "enable";

    public static void run(Context context) {
        if(context != null)
            run(DatabaseManager.getCurrentSyncone(context));
    }

    private static void run(Syncone syncone) {
        if(syncone != null) {
            synchronized(flag) {
                if(flag.isTrue()) {
                    // Local database
                    if(syncone.getDatabase().local)
                        flag.setFalse();
                    // Disabled
                    else if(!isEnabled(syncone.getContext())) {
                        Timber.w("Sincronizzazione automatica disabilitata");
                    }
                    // Online
                    else if(NetworkUtils.isConnected(syncone.getContext())) {
                        Timber.i("Avvio sincronizzazione automatica...");

                        // sync() runs while the flag lock is held, so flag() and reset() wait for
                        // it to return.
                        syncone.sync();
                    }
                    else {
                        Timber.w("Avvio sincronizzazione automatica, ma il dispositivo è offline");
                    }
                }
            }
        }
    }

    public static void flag() {
        synchronized(flag) {
            if(!flag.isTrue()) {
                Timber.i("Richiesta sincronizzazione automatica");
                flag.setTrue();
            }
        }
    }

    public synchronized static void reset() {
        synchronized(flag) {
            if(flag.isTrue()) {
                Timber.i("Annullata richiesta di sincronizzazione automatica");
                flag.setFalse();
            }
        }
    }

    public static boolean isEnabled(Context context) {
        // A missing preference counts as enabled.
        return getSharedPreferences(context).getBoolean(SP_KEY_ENABLE, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        getSharedPreferences(context).edit().putBoolean(SP_KEY_ENABLE, enabled).apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
