/*
 * Lists the accessory tables the current user may view and opens a grid screen for the one tapped.
 * getTabelleAccessorie queries the non-deleted so_tables rows, sorted by label then name. It keeps
 * those that pass the permission check and whose parameters have TACC equal to 1. The adapter is
 * built on the same list object the fragment stores, so the list must be assigned before the
 * adapter is created.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import info.done.nios4.R;
import info.done.nios4.editing.grid.GridActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.map.ListOrderedMap;

public class TabelleAccessorieFragment extends Fragment {
	
	@BindView(R.id.list)
	ListView list;
	
	private Unbinder unbinder;
	
	/**
	 * Shared with the adapter as its backing list and indexed by click position.
	 */
	private List<SynconeTable> tabelleAccessorie = new ArrayList<>();
	
	public static TabelleAccessorieFragment newInstance() {
		return new TabelleAccessorieFragment();
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tabelle_accessorie, container, false);
		unbinder = ButterKnife.bind(this, view);
		
		final Syncone sync = DatabaseManager.getCurrentSynconeNN(requireContext());
		// Assigned before new Adapter() because the adapter captures whichever list object the
		// field holds at that moment.
		tabelleAccessorie = getTabelleAccessorie(sync);
		
		Adapter adapter = new Adapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list the adapter shows, so the tapped row and the
				// opened table agree.
				GridActivity.startActivity(requireContext(), tabelleAccessorie.get(position).getNomeTabella());
			}
		});
		
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}
	
	public static List<SynconeTable> getTabelleAccessorie(Syncone sync) {
		List<SynconeTable> tabelleAccessorie = new ArrayList<>();
		
		// ListOrderedMap keeps insertion order, so tablelabel is the first sort key and tablename
		// breaks ties.
		ListOrderedMap<String, Boolean> order = new ListOrderedMap<>();
		order.put("tablelabel", true);
		order.put("tablename", true);
		List<ContentValues> models = sync.modelForTable("so_tables", null, order, "eli = 0", null);
		for(ContentValues model: models) {
			SynconeTable table = new SynconeTable(model);
			
			// optInt returns 0 when TACC is absent or not numeric, so such tables are left out.
			if(sync.isUserAllowed(table.getPermessiVisualizzazione()) && table.getParametriOrEmpty().optInt("TACC") == 1) {
				tabelleAccessorie.add(table);
			}
		}
		
		return tabelleAccessorie;
	}
	
	private class Adapter extends ArrayAdapter<SynconeTable> {
		public Adapter() {
			super(TabelleAccessorieFragment.this.getContext(), R.layout.item_tabelle_accessorie, R.id.text, TabelleAccessorieFragment.this.tabelleAccessorie);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass inflates or reuses the row; the text is then replaced with
			// getEtichetta() instead of the item's toString().
			View rowView = super.getView(position, convertView, parent);
			
			TextView textView = rowView.findViewById(R.id.text);
			
			SynconeTable table = getItem(position);
			
			textView.setText(table.getEtichetta());
			
			return rowView;
		}
	}
}
