/*
 * Shows the so_constant table in a grid editor without toolbar or selection checkboxes. Before the
 * superclass call, it rewrites that table's so_fields records so constantkey is hidden and
 * constantvalue and constantdescription are shown.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.os.Bundle;

import androidx.annotation.Nullable;

import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;

import java.util.Collections;

public class CostantiEditorFragment extends GridFragment {

    public static CostantiEditorFragment newInstance() {

        CostantiEditorFragment fragment = new CostantiEditorFragment();

        Bundle arguments = new Bundle();
        arguments.putString("tablename", "so_constant");
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        // Sistemiamo le colonne visibili: nascondiamo constantkey, mostriamo constantvalue e constantdescription
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(getContext());

        // The connection is closed at the end only when this call returned true.
        boolean opened = syncone.openDatabase();
        // The LIKE pattern has no wildcards, so it selects the field definitions whose tablename
        // matches so_constant.
        for (ContentValues field : syncone.modelForTable("so_fields", null, null, "tablename LIKE ?", new String[] {"so_constant"})) {
            // Each field is written alone, and only when its flag disagrees, so once the columns
            // are set later runs write nothing.
            if (field.getAsString("fieldname").equals("constantkey") && field.getAsBoolean("viewcolumn")) {
                field.put("viewcolumn", 0);
                syncone.updateRecords("so_fields", Collections.singletonList(field));
            }
            if (field.getAsString("fieldname").equals("constantvalue") && !field.getAsBoolean("viewcolumn")) {
                field.put("viewcolumn", 1);
                syncone.updateRecords("so_fields", Collections.singletonList(field));
            }
            if (field.getAsString("fieldname").equals("constantdescription") && !field.getAsBoolean("viewcolumn")) {
                field.put("viewcolumn", 1);
                syncone.updateRecords("so_fields", Collections.singletonList(field));
            }
        }
        if (opened)
            syncone.closeDatabase();

        // so_fields is updated before this call, and viewManager is used only after it.
        super.onActivityCreated(savedInstanceState);

        viewManager.setToolbarVisibility(false);
        viewManager.setShowSelectCheckboxes(false);
    }
}
