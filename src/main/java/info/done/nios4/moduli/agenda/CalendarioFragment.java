package info.done.nios4.moduli.agenda;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;

import java.lang.reflect.Field;

/**
 * Custom version of {@link CaldroidFragment} to bind repository data.
 */
public class CalendarioFragment extends CaldroidFragment {

    private ContentValues moduloInfo;
    private String tableName;
    private boolean eli;
    private int arc;
    private boolean initialized = false;

    /**
     * Initialize the calendar with some custom data.
     *
     * @param table   Table to use.
     * @param infos   Additional modulo infos.
     * @param eli     Record eli.
     * @param arc     Record arc.
     */
    public void initalize(String table, ContentValues infos, boolean eli, int arc) {
        this.tableName = table;
        this.moduloInfo = infos;
        this.eli = eli;
        this.arc = arc;

        initialized = true;
    }

    /**
     * Update modulo infos.
     *
     * @param moduloInfo Infos to use.
     */
    public void setModuloInfo(@NonNull ContentValues moduloInfo) {
        // Only adapters created after this call use the new infos.
        this.moduloInfo = moduloInfo;
    }

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // Caldroid calls this for each month page it builds, so every adapter loads its own month.
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(getContext());
        CalendarioAdapter adapter = new CalendarioAdapter(getContext(), syncone, month, year,
                getCaldroidData(), extraData);

        // Before initalize is called, adapters are created without a table and show no events.
        if (initialized) {
            // openDatabase reports whether this call opened the connection. It is closed only in
            // that case, so a connection opened elsewhere stays open.
            boolean opened = syncone.openDatabase();
            adapter.loadTable(tableName, moduloInfo, eli, arc);
            adapter.loadData();
            if (opened) {
                syncone.closeDatabase();
            }
        }

        return adapter;
    }

    @Override
    public void onDetach() {
        // CaldroidFragment.onDetach nulls mChildFragmentManager, which Fragment.performDetach
        // still uses right after: it is put back.
        FragmentManager children = getChildFragmentManager();
        super.onDetach();
        try {
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, children);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

}
