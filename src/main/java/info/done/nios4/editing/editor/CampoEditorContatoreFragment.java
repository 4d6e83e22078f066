/*
 * Reuses the text-field editor for a counter field, adding a hint string and turning off keyboard
 * suggestions; the value itself is read and returned by the parent editor.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.done.nios4.R;

public class CampoEditorContatoreFragment extends CampoEditorTestoFragment {
    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateCampoEditorView(inflater, container, savedInstanceState);
        value.setHint(R.string.EDITOR_COUNTER_AUTO_FILLED);
        // OR-ing keeps the input class and flags already set by the parent while adding the
        // no-suggestions flag.
        value.setInputType(value.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return view;
    }
}
