/*
 * Edits a field as plain text, copying its current value into an EditText and, for non-numeric
 * types, capping the length at the "NCAR" parameter. On a fresh start, with no saved state,
 * onStart selects all the text, focuses it and asks for the soft keyboard. The keyboard's NEXT or
 * DONE action confirms through confirmAndGoOn.
 */
package info.done.nios4.editing.editor;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

import java.util.Arrays;

public class CampoEditorTestoFragment extends CampoEditorFragment implements
		TextView.OnEditorActionListener {

	/**
	 * Set in onViewCreated to true only when there is no saved state, so a restore does not
	 * reselect the text or pop up the keyboard.
	 */
	protected boolean focusAndSelectOnStart = true;

	protected EditText value;

	@Override
	protected View onCreateCampoEditorView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campo_editor_testo, container, false);

		value = (EditText) v.findViewById(R.id.value);
		// An empty field shows "" rather than the text of its stored object.
		value.setText(campo.isEmpty() ? "" : campo.getObj().toString());
		if (!SynconeCampo.isNumber(campo.getTipoCampo())) {
			// A missing or zero NCAR means no length limit.
			final int ncar = campo.getJsonParametriOrEmpty().optInt("NCAR", 0);
			if (ncar > 0) {
				final InputFilter[] filters = value.getFilters();
				// The existing filters are kept and the length filter is appended to them; e.g.
				// NCAR 20 adds a LengthFilter(20) after whatever filters were already there.
				InputFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
				newFilters[newFilters.length - 1] = new InputFilter.LengthFilter(ncar);
				value.setFilters(newFilters);
			}
		}

		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (campo == null) return;

		focusAndSelectOnStart = savedInstanceState == null;

		value.setImeOptions((campoNext != null) ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		value.setOnEditorActionListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (campo == null) return;

		if (focusAndSelectOnStart) {
			value.selectAll();
			value.requestFocus();
			if (getActivity() != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_IMPLICIT asks for the keyboard without forcing it; this step is skipped if
				// there is no input manager.
				if (imm != null) imm.showSoftInput(value, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Other actions or views return false so the default handling still applies.
		if (v == value) if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
			confirmAndGoOn();
			return true;
		}
		return false;
	}

	@Override
	protected Object getCampoEditorValue() {
		return value.getText().toString();
	}

	@Override
	protected boolean requiresKeyboardOnStart() {
		return true;
	}
}
