/*
 * Editor for a document-state field: it lists the states from
 * SynconeElencoProvider.listForStatoDocumento with their colours. A tap writes the chosen value
 * into a read-only text box, paints the colour swatch and confirms at once. On restore, the swatch
 * colour is looked up from the text shown, so text and colour match after recreation. The inner
 * adapter and the tap handler both index the same values list.
 */
package info.done.nios4.editing.editor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeElencoProvider;

import java.util.ArrayList;
import java.util.List;

public class CampoEditorStatoDocumentoFragment extends CampoEditorFragment {
    private EditText value;
    private View color;
    /**
     * Filled in onCreateCampoEditorView. List positions index straight into it, in both the
     * adapter and the tap handler.
     */
    private List<SynconeElencoProvider.Item> values = new ArrayList<>();

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_campo_editor_stato_documento, container, false);
        value = v.findViewById(R.id.value);
        // Typing is disabled; the value can only come from the list.
        value.setKeyListener(null);

        // color
        color = v.findViewById(R.id.color);

        // select stato
        values.clear();
        values.addAll(SynconeElencoProvider.listForStatoDocumento(campo));
        Adapter adapterValues = new Adapter();
        ListView listValues = v.findViewById(R.id.list);
        listValues.setAdapter(adapterValues);
        listValues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SynconeElencoProvider.Item item = values.get(position);
                value.setText(item.getValue());
                color.setBackgroundColor(item.getColor());
                // A tap both chooses and confirms, with no separate confirm step.
                confirmAndGoOn();
            }
        });

        return v;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after the views have restored their state, so the text keeps the user's earlier
        // choice after recreation and shows the stored value only on first open.
        super.onViewStateRestored(savedInstanceState);

        if (campo == null) {
            return;
        }

        if (savedInstanceState == null) {
            value.setText(campo.getObj().toString());
        }
        SynconeElencoProvider.Item item = SynconeElencoProvider.itemForElencoByValore(values, value.getText().toString());
        // A value not found among the states leaves the swatch transparent.
        color.setBackgroundColor(item != null ? item.getColor() : Color.TRANSPARENT);
    }

    @Override
    protected Object getCampoEditorValue() {
        return value.getText().toString();
    }

    @Override
    protected boolean requiresKeyboardOnStart() {
        // No keyboard is shown, since the value is picked from a list.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    private class Adapter extends BaseAdapter {
        private Adapter() {
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public SynconeElencoProvider.Item getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because the rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_elenchi_voce, parent, false);
                // The colour area is made visible only when a row is inflated; a recycled row was
                // already set up this way.
                ViewUtils.setVisibility(v.findViewById(R.id.color_wrapper), true);
            }

            SynconeElencoProvider.Item item = getItem(position);

            // color
            View color = v.findViewById(R.id.color);
            color.setBackgroundColor(item.getColor());

            // value
            TextView value = v.findViewById(R.id.text);
            value.setText(item.getValue());

            return v;
        }
    }
}
