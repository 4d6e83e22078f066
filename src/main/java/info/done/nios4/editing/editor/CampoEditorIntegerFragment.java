/*
 * Edits an integer field. It shows the stored value as a whole number and turns the text back into
 * a long with SynconeCampo.objToLong. A text watcher lets a minus typed after the first character
 * flip the sign of the number.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

public class CampoEditorIntegerFragment extends CampoEditorTestoFragment  implements TextWatcher {

	// Avoids re-entering afterTextChanged while the text is being fixed
    private boolean fixingValue = false;

    @Override
	protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campo_editor_integer, container, false);
		value = v.findViewById(R.id.value);
		value.setText(campo.isEmpty() ? "" : String.valueOf(SynconeCampo.objToLong(campo.getObj())));
        value.addTextChangedListener(this);
		return v;
	}

	@Nullable
	@Override
	protected Object getCampoEditorValue() {
		return SynconeCampo.objToLong(value.getText().toString());
	}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    // Makes possible to change the sign in integer numbers by adding or removing the second minus (-).
    @Override
    public void afterTextChanged(Editable s) {
        if (fixingValue) return;
        // Editing s inside afterTextChanged fires the listener again; the flag turns those nested
        // calls into no-ops.
        fixingValue = true;
        // The minus after the first character is removed first and then the leading sign is
        // toggled. Example: "12-3" becomes "123" and then "-123". Example: "-12-" becomes "-12"
        // and then "12".
        if (s.length() > 1 && s.toString().substring(1).contains("-")) {
            int idx = s.toString().substring(1).indexOf("-");
            s.delete(idx + 1, idx + 2);
            if (s.toString().substring(0, 1).equals("-")) {
                s.delete(0, 1);
            } else {
                s.insert(0, "-");
            }
        }
        fixingValue = false;
    }
}
