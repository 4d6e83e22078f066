/*
 * Copies the grid manager's moved flag and row snapshot collections into and out of an Android
 * Bundle through the icepick Injector helper, so the manager can be rebuilt after its host is
 * recreated. The helper prefixes every key with this class's qualified name, and the four row
 * collections travel as Serializable values.
 */
package info.done.nios4.editing.grid;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GridManager$$Icepick<T extends GridManager> extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.grid.GridManager$$Icepick.", BUNDLERS);



    /**
     * A null bundle means there is nothing to restore, so the target keeps its current field
     * values; the superclass restore runs only after this class's fields are set.
     */
    @Override public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        target.rowsMoved = H.getBoolean(state, "rowsMoved");
        target.instanceStateRows = (ArrayList) H.getSerializable(state, "instanceStateRows");
        target.instanceStateRowsOriginal = (ArrayList) H.getSerializable(state, "instanceStateRowsOriginal");
        target.instanceStateRowsAddedIndexes = (HashSet) H.getSerializable(state, "instanceStateRowsAddedIndexes");
        target.instanceStateRowsDeleted = (HashSet) H.getSerializable(state, "instanceStateRowsDeleted");
        super.restore(target, state);
    }


    @Override public void save(T target, Bundle state) {
        // Superclass state is written first, then the moved flag and the four snapshot
        // collections, under the same keys that restore reads back.
        super.save(target, state);
        H.putBoolean(state, "rowsMoved", target.rowsMoved);
        H.putSerializable(state, "instanceStateRows", target.instanceStateRows);
        H.putSerializable(state, "instanceStateRowsOriginal", target.instanceStateRowsOriginal);
        H.putSerializable(state, "instanceStateRowsAddedIndexes", target.instanceStateRowsAddedIndexes);
        H.putSerializable(state, "instanceStateRowsDeleted", target.instanceStateRowsDeleted);
    }

}
