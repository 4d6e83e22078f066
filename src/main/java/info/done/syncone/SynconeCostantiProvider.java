/*
 * Caches the so_constant table as a key-to-value map behind a lazily created singleton. The
 * instance registers on EventBus when it is built. An update to so_constant empties the cache so
 * the next lookup reloads it. A change of current database unregisters the instance and drops it,
 * so the next get() builds a fresh one.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.master.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class SynconeCostantiProvider {
    private static final String K_KEY_MONTHNAME = "monthname";

    private Map<String, String> mappaCostanti;

    private static SynconeCostantiProvider instance;

    private SynconeCostantiProvider() {
        mappaCostanti = null;

        // Attaching events
        EventBus.getDefault().register(this);
    }

    public static SynconeCostantiProvider get() {
        if(instance == null)
            instance = new SynconeCostantiProvider();

        return instance;
    }

    /* Events */

    @SuppressWarnings("unused")
    @Subscribe
    public void onDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event) {
        Timber.i("Instance disposed.");
        EventBus.getDefault().unregister(this);

        // An older instance that receives the event does not clear a newer singleton.
        if(this == instance)
            instance = null;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSynconeDidUpdate(SynconeEvents.DidUpdate event) {
        if(event.didUpdateTable("so_constant")) {
            Timber.i("Lists buffer cleared.");
            mappaCostanti = null;
        }
    }

    public String getValoreCostante(Context context, String codice) {
        Syncone syncone = DatabaseManager.getCurrentSyncone(context);

        if(syncone != null)
            return getValoreCostante(syncone, codice);

        // Returns null when no database is current.
        return null;
    }

    public String getValoreCostante(Syncone syncone, String codice) {
        if(mappaCostanti == null) {
            Timber.i("Loading constants from: %s", "so_constant");

            // The database is closed afterwards only if openDatabase returned true.
            boolean didOpen = syncone.openDatabase();

            mappaCostanti = new HashMap<>();

            // If keys repeat, the last row read wins.
            for(ContentValues values : syncone.modelForTable("so_constant", null, null, null, null))
                mappaCostanti.put(values.getAsString("constantkey"), values.getAsString("constantvalue"));

            if(didOpen)
                syncone.closeDatabase();
        }

        // A stored constant takes priority, so a row keyed "monthname" overrides the computed
        // month. A null codice that is not stored as a key throws NullPointerException at
        // equalsIgnoreCase.
        if(mappaCostanti.containsKey(codice))
            return mappaCostanti.get(codice);
        else if(codice.equalsIgnoreCase(K_KEY_MONTHNAME))
            return new SimpleDateFormat("MMMM", Locale.getDefault()).format(new Date()).toLowerCase();

        return null;
    }
}
