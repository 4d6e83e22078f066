/*
 * Reuses the text-field editor for an e-mail field, adding the e-mail address variation to the
 * parent's input type.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CampoEditorEmailFragment extends CampoEditorTestoFragment {
    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateCampoEditorView(inflater, container, savedInstanceState);
        // OR-ing onto the parent's input type keeps its class bits, such as TYPE_CLASS_TEXT, while
        // adding the e-mail variation.
        value.setInputType(value.getInputType() | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return view;
    }
}
