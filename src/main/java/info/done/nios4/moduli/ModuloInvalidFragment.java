package info.done.nios4.moduli;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.moduli.common.ModuloFragment;

/**
 * Stands in for a module whose formtype this app does not know: it only says that the module
 * cannot be shown.
 */
public class ModuloInvalidFragment extends ModuloFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView message = new TextView(inflater.getContext());
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.UNABLE_TO_COMPLETE_OPERATION);
        return message;
    }

    @Override
    public void load() {
        // Nothing to load
    }

    @Override
    public void clear() {
        // Nothing to clear
    }

    @Override
    public void refreshScriptsAzioneProgrammaUI() {
        // Intentionally empty
    }
}
