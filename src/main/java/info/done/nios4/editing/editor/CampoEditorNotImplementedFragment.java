package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import info.done.nios4.R;

/**
 * Placeholder editor for field types with no editor on this device. It shows a fixed layout and
 * never opens the keyboard.
 */
public class CampoEditorNotImplementedFragment extends CampoEditorFragment {

	@Override
	protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_campo_editor_not_implemented, container, false);
	}

	@Nullable
	@Override
	protected Object getCampoEditorValue() {
		// If the value is not modifiable on this device, we just want to keep the value that was
		// set before.
		return campo.getObj();
	}

	@Override
	protected boolean requiresKeyboardOnStart() {
		return false;
	}

}
