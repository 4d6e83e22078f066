/*
 * Currency variant of the real-number editor: it fills the inherited EditText with the value
 * formatted by createNumberFormat and watches it with the inherited TextWatcher. It also sets a
 * label to the symbol of the currency code in the "CU2" parameter, defaulting to EUR.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

import java.util.Currency;

import org.json.JSONObject;

public class CampoEditorValutaFragment extends CampoEditorRealFragment {

	@Override
	protected View onCreateCampoEditorView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campo_editor_valuta, container, false);

		value = (EditText) v.findViewById(R.id.value);

		// An empty field shows ""; otherwise the value is converted to double and formatted,
		// before this is registered as the text watcher.
		value.setText(campo.isEmpty() ? "" : createNumberFormat().format(SynconeCampo.objToDouble(campo.getObj())));
		value.addTextChangedListener(this);

		// Null parameters or a missing CU2 give EUR; a code that Currency does not recognise
		// throws IllegalArgumentException, and the label falls back to the EUR symbol.
		try {
			final JSONObject parametri = campo.getJsonParametri();
			String c = parametri != null ? parametri.optString("CU2", "EUR") : "EUR";
			((TextView) v.findViewById(R.id.currency)).setText(Currency.getInstance(c).getSymbol());
		} catch (IllegalArgumentException e) {
			((TextView) v.findViewById(R.id.currency)).setText(Currency.getInstance("EUR").getSymbol());
		}

		return v;
	}
}
