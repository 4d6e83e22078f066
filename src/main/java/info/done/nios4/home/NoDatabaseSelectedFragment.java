/*
 * Inflates one fixed layout and holds no arguments, state or listeners.
 */
package info.done.nios4.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import info.done.nios4.R;

/**
 * Fragment per indicare che non è selezionato alcun database.
 */
public class NoDatabaseSelectedFragment extends Fragment {

    public static NoDatabaseSelectedFragment newInstance() {
        return new NoDatabaseSelectedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false to inflate because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_no_database_selected, container, false);
    }

}
