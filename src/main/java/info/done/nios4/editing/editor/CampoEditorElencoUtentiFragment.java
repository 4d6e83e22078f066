/*
 * Lets the user pick a username for a field from the current database's user table. Only rows with
 * eli = 0 are listed, ordered by username, and a non-admin sees only rows with their own username.
 * Tapping a name stores it and confirms at once through confirmAndGoOn. Until then the value is
 * the field's current object as text.
 */
package info.done.nios4.editing.editor;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.List;

public class CampoEditorElencoUtentiFragment extends CampoEditorFragment implements AdapterView.OnItemClickListener {
    private String value = "";
    private List<String> values = new ArrayList<>();

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campo_editor_elenco_utenti, container, false);
        // toString needs the field's object to be non-null here.
        value = campo.getObj().toString();
        CampoEditorElencoUtentiFragment.Adapter adapter = new CampoEditorElencoUtentiFragment.Adapter();
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        Database db  = DatabaseManager.getCurrentDatabaseNN(requireContext());
        Syncone so = DatabaseManager.getCurrentSynconeNN(requireContext());

        // Local databases read users from so_local_users, others from so_users.
        String tab = db.local ? "so_local_users" : "so_users";
        String filter = "eli = 0";
        List<String> filterArgs = new ArrayList<>();
        // For non-admins the filter becomes "eli = 0 AND username = ?", bound to the signed-in
        // user's username.
        if(!so.isUserAdmin()) {
            filter += " AND username = ?";
            filterArgs.add(so.getUserInfo().getAsString("username"));
        }

        String[] cols = {"username", "id"};
        List<ContentValues> utenti = so.modelForTable(tab, cols, "username", true, filter, filterArgs.toArray(new String[0]));
        // Clearing first keeps names from being added twice when the view is rebuilt for the same
        // fragment.
        values.clear();
        // Each returned row is one ContentValues, and its username is copied into values in the
        // order the query returned.
        for(ContentValues utente: utenti) {
            values.add(utente.getAsString("username"));
        }

        return view;
    }

    // Item selected in list
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes values directly because the adapter shows that list in the same
        // order.
        value = values.get(position);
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
            return values.size();
        }

        @Override
        public String getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions in values.
            return position;
        }
    }

    @Override
    protected boolean requiresKeyboardOnStart() { return false; }
}
