/*
 * Multiple-choice list editor: the value is the checked item values joined with commas, for
 * example "A,C" when A and C are checked. loadElenco reads the field's value into valuesChecked.
 * Each tap toggles one item, rebuilds the checked list in list order, rewrites the display text
 * and refreshes the rows, whose tick follows valuesChecked.
 */
package info.done.nios4.editing.editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeElencoProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class CampoEditorTendinaCheckFragment extends CampoEditorTendinaFragment {
    private static final char SEPARATOR = ',';

    /**
     * Checked items, kept in the order of values, because both places that fill it walk that list.
     */
    protected List<SynconeElencoProvider.Item> valuesChecked = new ArrayList<>();

    @Override
    protected AdapterElenco createAdapter() {
        return new AdapterElencoCheck();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes valuesFiltered, the list shown, while the toggle below walks the
        // full values list.
        SynconeElencoProvider.Item item = valuesFiltered.get(position);

        // build new checked list
        List<SynconeElencoProvider.Item> valuesChecked = new ArrayList<>();
        for (SynconeElencoProvider.Item i : values) {
            // An item stays or becomes checked when exactly one holds: it is the tapped item, or
            // it was checked before. Example: with {A,C} checked, tapping B gives {A,B,C}, and
            // tapping C gives {A}.
            if ((i == item) != this.valuesChecked.contains(i)) {
                valuesChecked.add(i);
            }
        }

        // store new checked values and render them to field
        this.valuesChecked.clear();
        this.valuesChecked.addAll(valuesChecked);
        value.setText(SynconeCampoView.valueDescriptionForTipoCampo(v.getContext(), campo.getTipoCampo(), getCampoEditorValue(), null, null));

        // re-render ui
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadElenco() {
        super.loadElenco();

        this.valuesChecked.clear();

        // The comma list is split into values; values that match no item are ignored, and
        // StringUtils.split drops empty tokens.
        String rawChecked = StringUtils.defaultIfBlank(getCampoEditorValue().toString(), campo.getObj().toString());
        String[] checked = StringUtils.split(rawChecked, SEPARATOR);
        for (SynconeElencoProvider.Item item : values) {
            if (ArrayUtils.contains(checked, item.getValue())) {
                this.valuesChecked.add(item);
            }
        }
    }

    @Override
    protected Object getCampoEditorValue() {
        List<String> values = new ArrayList<>();
        for (SynconeElencoProvider.Item item : valuesChecked) values.add(item.getValue());
        // Joined in valuesChecked order, for example "A,C"; nothing checked joins to an empty
        // string.
        return StringUtils.join(values, SEPARATOR);
    }

    @Override
    protected boolean requiresKeyboardOnStart() {
        return false;
    }

    private class AdapterElencoCheck extends AdapterElenco {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_elenchi_check_voce, parent, false);
            }

            SynconeElencoProvider.Item item = getItem(position);

            // value
            TextView text = v.findViewById(R.id.text);
            text.setText(item.getValue());

            // check
            ImageView check = v.findViewById(R.id.check);
            // The tick shows only for checked items, and the image is cleared otherwise, because
            // rows are recycled.
            if (valuesChecked.contains(item)) {
                check.setImageResource(R.drawable.tick_check);
            } else {
                check.setImageBitmap(null);
            }

            return v;
        }
    }
}
