/*
 * Edits a text field by listing the strings of the "choices" array in the field's JSON parameters.
 * Tapping a row stores that string as the value and confirms at once through confirmAndGoOn, so
 * one tap ends the edit. Until a tap, the value is the field's current object turned into text.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CampoEditorCustomTendinaFragment extends CampoEditorFragment implements AdapterView.OnItemClickListener {
    private String value = "";
    private List<String> choices = new ArrayList<>();

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campo_editor_custom_tendina, container, false);
        // String.valueOf with an Object argument gives the text "null" for a null object instead
        // of throwing.
        value = String.valueOf(campo.getObj());
        CampoEditorCustomTendinaFragment.Adapter adapter = new CampoEditorCustomTendinaFragment.Adapter();
        ListView list = view.findViewById(R.id.list);
        // The adapter is attached before the choices are loaded; it reads the shared list when
        // rows are drawn, so the entries added below still appear.
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        JSONArray array = campo.getJsonParametriOrEmpty().optJSONArray("choices");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString turns non-string entries, such as numbers, into their text form.
                String choice = array.optString(i);
                if (choice != null) {
                    choices.add(choice);
                }
            }
        }

        return view;
    }

    // Item selected in list
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes choices directly because the adapter shows that list in the same
        // order.
        value = choices.get(position);
        confirmAndGoOn();
    }

    protected Object getCampoEditorValue() {
        return value;
    }

    // Own adapter
    private class Adapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_elenchi_voce, parent, false);
                // The colour swatch is hidden only when a row is first inflated; recycled rows
                // come from this same adapter, so they stay hidden.
                View wrapper = view.findViewById(R.id.color_wrapper);
                ViewUtils.setVisibility(wrapper, false);
            }
            String item = getItem(position);
            TextView text = view.findViewById(R.id.text);
            text.setText(item);
            return view;
        }

        @Override
        public int getCount() {
            return choices.size();
        }

        @Override
        public String getItem(int position) {
            return choices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions in choices.
            return position;
        }
    }

    @Override
    protected boolean requiresKeyboardOnStart() { return false; }
}
