/*
 * Edits a colour field with a colour picker that starts from the field's colour and returns the
 * chosen colour as the decimal text of its packed int.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

import info.done.nios4.R;

public class CampoEditorColoreFragment extends CampoEditorFragment {
    private ColorPickerView value;

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campo_editor_colore, container, false);
        value = view.findViewById(R.id.value);
        value.setColor(campo.getObjColore());
        return view;
    }

    @Override
    protected Object getCampoEditorValue() {
        int colore = value.getColor();
        // The packed ARGB int is kept as signed decimal text, so opaque colours, whose top alpha
        // byte is set, come out negative: opaque black is "-16777216".
        return String.valueOf(colore);
    }

    @Override
    protected boolean requiresKeyboardOnStart() { return false; }
}
