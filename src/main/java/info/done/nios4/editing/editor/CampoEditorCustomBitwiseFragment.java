/*
 * Edits a field that holds a set of flags packed into one long. Each choice in the field's JSON
 * parameters carries a bit value and a label, and the list ticks every choice whose bits overlap
 * the current value. Tapping a row toggles its bits in that shared value and redraws the list. A
 * choice with value 0 acts as the empty entry: it is ticked only when no bit is set, and choosing
 * it clears every bit. The editor returns the long as it stands.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampoEditorCustomBitwiseFragment extends CampoEditorFragment implements AdapterView.OnItemClickListener {
    private Adapter adapter;
    /**
     * Current bit mask, loaded from the field when the view is built and changed only by row taps.
     */
    private long value = 0L;
    /**
     * Choices in JSON order as (bit value, label) pairs; the adapter reads this list directly at
     * draw time.
     */
    private List<Pair<Long, String>> choices = new ArrayList<>();

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campo_editor_custom_bitwise, container, false);
        value = SynconeCampo.objToLong(campo.getObj());

        ListView list = view.findViewById(R.id.list);
        // The adapter is kept in a field so row taps can look up their choice and trigger a
        // redraw.
        list.setAdapter(adapter = new Adapter());
        list.setOnItemClickListener(this);

        // A missing "choices" array leaves the list empty, and array entries that are not JSON
        // objects are skipped.
        JSONArray array = campo.getJsonParametriOrEmpty().optJSONArray("choices");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject choice = array.optJSONObject(i);
                if (choice != null) {
                    // optLong gives 0 when "value" is absent, so such an entry behaves as the
                    // empty choice; a missing label becomes an empty string.
                    long key = choice.optLong("value");
                    String label = choice.optString("label");
                    choices.add(new Pair<>(key, label));
                }
            }
        }
        return view;
    }

    private boolean isChoiceChecked(long choice) {
        if (choice == 0) // it's the empty entry
            return value == 0;

        // Any shared bit counts as checked: with value 5 (binary 101), choice 4 is ticked and
        // choice 2 is not, and a two-bit choice such as 6 is ticked because bit 4 is set.
        return (choice & value) != 0;
    }

    // Item selected in list
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long choice = adapter.getItem(position).first;
        boolean currentlyChecked = isChoiceChecked(choice);

        // Worked example: from value 5, tapping choice 2 gives 5 | 2 = 7, then tapping the ticked
        // choice 4 gives 7 & ~4 = 3. Tapping the empty entry while it is ticked leaves the value
        // unchanged, since value & ~0 is value.
        if (!currentlyChecked) {
            // This choice is currently not checked, so we check it
            if (choice != 0)
                value = value | choice;

            // If the use clicked the "empty" line, deselect all other entries
            if (choice == 0)
                value = 0;
        } else {
            // This choice is currently checked, so we uncheck it
            value = value & ~choice;
        }

        // Every row's tick depends on the shared mask, so the whole list is redrawn, not just the
        // tapped row.
        adapter.notifyDataSetChanged();
    }

    protected Object getCampoEditorValue() {
        return value;
    }

    // Own adapter
    private class Adapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_elenchi_check_voce, parent, false);

            Pair<Long, String> item = getItem(position);
            TextView text = view.findViewById(R.id.text);
            text.setText(item.second);
            ImageView check = view.findViewById(R.id.check);
            // Rows are recycled, so the unticked branch must clear the image, or a tick left over
            // from an earlier position would still show.
            if (isChoiceChecked(item.first)) {
                check.setImageResource(R.drawable.tick_check);
                check.setAlpha(item.first == 0 ? 0.4f : 1f); // item.first == 0 = empty option
            } else {
                check.setImageBitmap(null);
            }

            return view;
        }

        @Override
        public int getCount() {
            return choices.size();
        }

        @Override
        public Pair<Long, String> getItem(int position) {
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
