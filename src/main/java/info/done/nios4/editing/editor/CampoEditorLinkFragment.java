/*
 * Edits a link field by reusing the text editor's view and adding the URI variation to the input
 * type.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CampoEditorLinkFragment extends CampoEditorTestoFragment {

	@Override
	protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent inflates the view and assigns value, which must happen before the input type
		// is changed.
		View v = super.onCreateCampoEditorView(inflater, container, savedInstanceState);
		// Adds the URI variation to the text field input type
		value.setInputType(value.getInputType() | InputType.TYPE_TEXT_VARIATION_URI);
		return v;
	}

}
