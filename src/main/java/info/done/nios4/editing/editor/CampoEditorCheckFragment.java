/*
 * Edits a yes/no field with a two-button radio group. The view opens on the yes button when the
 * field's stored value, read as a long, is non-zero. The edited value comes back as a Boolean that
 * is true only when the yes button is checked.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

public class CampoEditorCheckFragment extends CampoEditorFragment {
    protected RadioGroup value;

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campo_editor_check, container, false);
        value = (RadioGroup)view.findViewById(R.id.value);
        // Any non-zero long, such as 1 or -5, selects yes; only 0 selects no.
        value.check(SynconeCampo.objToLong(campo.getObj()) != 0 ? R.id.value_yes : R.id.value_no);
        return view;
    }

    @Override
    protected Object getCampoEditorValue() {
        int radioButtonID = value.getCheckedRadioButtonId();
        // With no button checked the id is -1, which does not match value_yes, so the result is
        // false.
        return radioButtonID == R.id.value_yes;
    }

    @Override
    protected boolean requiresKeyboardOnStart() { return false; }
}
