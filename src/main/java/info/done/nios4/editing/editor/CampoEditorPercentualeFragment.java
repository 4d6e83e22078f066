package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

/**
 * Edits a percentage field. Only the layout differs from the real-number editor;
 * createNumberFormat and the text watcher come from CampoEditorRealFragment.
 */
public class CampoEditorPercentualeFragment extends CampoEditorRealFragment {

	@Nullable
	@Override
	protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campo_editor_percentuale, container, false);
		value = v.findViewById(R.id.value);
		// An empty field shows blank text rather than a formatted zero.
		value.setText(campo.isEmpty() ? "" : createNumberFormat().format(SynconeCampo.objToDouble(campo.getObj())));
		value.addTextChangedListener(this);
		return v;
	}

}
