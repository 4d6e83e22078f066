package info.done.nios4.editing;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/* Classe base per quei fragment che hanno la gestione del salvataggio ma anche la gestione dei
   cambiamenti a partire dall'ultimo salvataggio. */

public abstract class FragmentSaveableWithChanges extends Fragment {

    /**
     * The callback may be null. onSaved is called once saving completes.
     */
    public abstract void save(@Nullable SaveCallback callback);
    /**
     * True when there are unsaved changes since the last save.
     */
    public abstract boolean hasChanges();

    public interface SaveCallback {
        void onSaved();
    }

}
