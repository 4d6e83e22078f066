/*
 * Shows a note widget by inflating the note layout, putting the widget's BODY text into its
 * EditText (empty when BODY is missing) and adding it to fill the frame. The EditText is returned
 * so the caller can read what the user later types.
 */
package info.done.nios4.moduli.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import info.done.nios4.R;
import info.done.syncone.Syncone;

import org.json.JSONObject;

public final class WidgetNote {
    public static EditText fill(Syncone syncone, JSONObject widget, FrameLayout frame) {
        boolean openedDatabase = syncone.openDatabase();

        Context ctx = frame.getContext();

        // Inflate della nota
        View parentView = LayoutInflater.from(ctx).inflate(R.layout.item_dashboard_widget_note, frame, false);
        EditText editText = parentView.findViewById(R.id.edit_text);

        // Testo
        String text = widget.optString("BODY", "");
        editText.setText(text);

        // Aggiungi la view
        FrameLayout.LayoutParams iv_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view was inflated without being attached, so this call attaches it with full-size
        // params and the dashboard padding is not applied here.
        frame.addView(parentView, iv_params);

        if(openedDatabase) {
            syncone.closeDatabase();
        }

        return editText;
    }
}
