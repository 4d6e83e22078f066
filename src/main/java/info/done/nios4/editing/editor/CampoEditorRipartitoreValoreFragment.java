/*
 * Editor that fills a field by choosing one name from the rows of table so_allocators with eli =
 * 0, sorted by ind. The text field takes no keystrokes. A search box narrows the list
 * case-insensitively, and tapping an item or pressing Enter confirms through confirmAndGoOn. The
 * list is reloaded from the database on each onStart and then refiltered with the current query.
 */
package info.done.nios4.editing.editor;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.SearchView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeElencoProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CampoEditorRipartitoreValoreFragment extends CampoEditorFragment implements
        SearchView.OnSearchListener, // ChangeListener
        TextView.OnEditorActionListener, // IME Enter
        AdapterView.OnItemClickListener // ListView selection
{

    private EditText value;
    private SearchView search;

    /**
     * values holds every loaded row and valuesFiltered holds the subset shown; adapter positions
     * index valuesFiltered.
     */
    private List<SynconeElencoProvider.Item> values = new ArrayList<>();
    private List<SynconeElencoProvider.Item> valuesFiltered = new ArrayList<>();
    private Adapter adapter;

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campo_editor_ripartitore_valore, container, false);

        // Value
        value = view.findViewById(R.id.value);
        // A null key listener blocks typing, so the text changes only by list selection or by
        // restoring the field's value.
        value.setKeyListener(null);

        // Search
        search = view.findViewById(R.id.search);
        search.setSearchWhileTyping(true);
        // The search runs 50 ms after the user stops typing, not only on submit.
        search.setSearchWhileTypingDelay(50);
        search.setOnSearchListener(this);

        // Elenco valori
        adapter = new Adapter();
        ListView listValori = view.findViewById(R.id.list);
        listValori.setAdapter(adapter);
        listValori.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a field to edit, no IME setup is done.
        if (campo == null)
            return;
        // Personalizza UI.
        value.setImeOptions(campoNext != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        // Ascolta pressione di Enter per validare il campo.
        value.setOnEditorActionListener(this);
        search.setCustomImeOptions(campoNext == null ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT, this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (campo == null)
            return;
        // Imposta il testo nel caso di edit.
        if (savedInstanceState == null) {
            // Only on first creation; on recreation the widget's own restored text is kept.
            value.setText(campo.getObj().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start, so rows changed elsewhere appear when the editor becomes
        // visible again.
        loadValori();
    }

    private void loadValori() {

        values.clear();

        final String table = "so_allocators";
        final String titleColumn = "allocatorname";
        final String sortColumn = "ind";
        String valueString;
        // The loop variable shadows the list field, hence this.values inside the loop.
        for (ContentValues values : DatabaseManager.getCurrentSynconeNN(getContext())
                .modelForTable(table, null, sortColumn, true, "eli = 0", null)) {
            valueString = values.getAsString(titleColumn);
            this.values.add(new SynconeElencoProvider.Item(valueString, null));
        }
        // Reapplying the current query keeps the shown subset in step with the reloaded rows.
        search(search.getQuery());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void search(String query) {
        valuesFiltered.clear();
        // A blank query shows every row; otherwise an item is kept when its text contains the
        // query in any letter case.
        if (StringUtils.isBlank(query)) {
            valuesFiltered.addAll(values);
        } else {
            for (SynconeElencoProvider.Item valueObj : values) {
                if (StringUtils.containsIgnoreCase(valueObj.getValue(), query))
                    valuesFiltered.add(valueObj);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Seleziona il valore.
        SynconeElencoProvider.Item valueObj = valuesFiltered.get(position);
        value.setText(valueObj.getValue());

        confirmAndGoOn();
    }

    // TextView.OnEditorActionListener
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter on the value field confirms whatever it holds, even if empty.
        if (v == value && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)) {
            confirmAndGoOn();
            return true;
        } else if (v == search.getTextView() && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)) {
            // With one match, that item is chosen. Otherwise the editor confirms when the field
            // already has text or the table has no rows. Failing both, a toast says "not found"
            // for 0 matches or "pick one" for several.
            int count = adapter.getCount();
            if (count == 1) {
                // Premendo ENTER con solo un risultato, si conferma quello.
                onItemClick(null, null, 0, adapter.getItemId(0));
            } else {
                if (StringUtils.isNotBlank(getCampoEditorValue().toString())) {
                    confirmAndGoOn();
                } else if (values.size() == 0) {
                    confirmAndGoOn();
                } else {
                    ToastQueue.enqueue(getContext(), count == 0 ? R.string.EDITOR_SEARCH_NOT_FOUND : R.string.EDITOR_SEARCH_PICK_ONE, 0);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected Object getCampoEditorValue() {
        return value.getText().toString();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected boolean requiresKeyboardOnStart() {
        // True makes the keyboard open at start, which is what lets the user type in the search
        // box.
        return true;
    }

    // Listview

    private class Adapter extends BaseAdapter {

        /**
         * Recycled rows are reused as they are; only new rows are inflated and get their color
         * area hidden, since these items have no color.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Item già esistente (riciclato), oppure nuovo da creare.
            if (convertView == null) {
                // Crea view.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_elenchi_voce, parent, false);
                // Nasconde colore.
                ViewUtils.setVisibility(convertView.findViewById(R.id.color_wrapper), false);
            }
            // Valore.
            SynconeElencoProvider.Item item = getItem(position);
            // Testo.
            TextView text = convertView.findViewById(R.id.text);
            text.setText(item.getValue());
            // Ritorna view aggiornata.
            return convertView;
        }

        @Override
        public int getCount() {
            return valuesFiltered.size();
        }

        @Override
        public SynconeElencoProvider.Item getItem(int position) {
            return valuesFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the filtered list, so it changes whenever the filter
            // changes.
            return position;
        }
    }
}
