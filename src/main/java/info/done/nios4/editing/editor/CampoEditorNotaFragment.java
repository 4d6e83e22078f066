/*
 * Edits a note field. It fills the text field with the stored value's string form and, when
 * focusAndSelectOnStart is set, puts the cursor after the last character.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.done.nios4.R;

public class CampoEditorNotaFragment extends CampoEditorTestoFragment {

	@Override
	protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campo_editor_nota, container, false);
		value = v.findViewById(R.id.value);
		value.setText(campo.isEmpty() ? "" : campo.getObj().toString());
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cursor at the end of the note
		if (focusAndSelectOnStart) {
			// Start and end both equal the length, so nothing is selected; a 10-character note
			// gets the cursor at position 10.
			value.setSelection(value.length(), value.length());
		}
	}
}
