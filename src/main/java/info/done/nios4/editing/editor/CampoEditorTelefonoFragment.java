/*
 * Text field editor that reuses the plain-text editor's layout and switches its input to a phone
 * keypad.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CampoEditorTelefonoFragment extends CampoEditorTestoFragment {
    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateCampoEditorView(inflater, container, savedInstanceState);
        // Set after super has created the value field, so the phone input type replaces whatever
        // type it had.
        value.setInputType(InputType.TYPE_CLASS_PHONE);
        return v;
    }
}
