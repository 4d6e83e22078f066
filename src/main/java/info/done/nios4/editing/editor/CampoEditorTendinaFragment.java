/*
 * Edits a field by picking one entry from a list looked up by the field's column and table names;
 * the text box is read-only, so the value changes only through a pick. The whole list is loaded
 * into values when the view is built and again on each onStart. It is then filtered into
 * valuesFiltered by a case-insensitive substring search, and the adapter reads only
 * valuesFiltered, so click positions index that list. Picking a row writes its value and colour
 * and calls confirmAndGoOn.
 */
package info.done.nios4.editing.editor;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.settaggi.ElenchiEditorActivity;
import info.done.nios4.utils.ui.SearchView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeElencoProvider;
import info.done.syncone.SynconeElencoProvider.Item;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CampoEditorTendinaFragment extends CampoEditorFragment implements
		SearchView.OnSearchListener,
		TextView.OnEditorActionListener,
		AdapterView.OnItemClickListener {

	/**
	 * Null when no list is linked to this field: the edit button is then hidden, the list stays
	 * empty and the swatch stays transparent.
	 */
	private String elencoGGUID;
	/**
	 * Holds every entry of the list; valuesFiltered holds the entries matching the current query,
	 * in the same order.
	 */
	protected List<Item> values = new ArrayList<>();
	protected List<Item> valuesFiltered = new ArrayList<>();

	protected EditText value;
	private SearchView search;
	protected AdapterElenco adapter;
	private View color;

	@Override
	protected View onCreateCampoEditorView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campo_editor_tendina, container, false);

		Context context = v.getContext();
		elencoGGUID = SynconeElencoProvider.get().elencoGguidForNomeCampo(context, campo.getNomeCampo(), campo.getNomeTabella());

		value = (EditText) v.findViewById(R.id.value);
		// With no key listener the user cannot type here, so the value can only come from a list
		// pick or from the field's stored value.
		value.setKeyListener(null);
		color = v.findViewById(R.id.color);
		// Field type 27 shows the colour swatch
		v.findViewById(R.id.color_wrapper).setVisibility(campo.getTipoCampo() == SynconeCampo.TIPO_ELENCO_STATI ? View.VISIBLE : View.GONE);
		View edit = v.findViewById(R.id.edit);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				modificaElenco();
			}
		});
		// Opening the list editor only makes sense when a list exists, as modificaElenco also
		// returns early on null.
		edit.setVisibility(elencoGGUID == null ? View.GONE : View.VISIBLE);
		search = (SearchView) v.findViewById(R.id.search);
		search.setSearchWhileTyping(true);
		search.setSearchWhileTypingDelay(50);
		search.setOnSearchListener(this);

		// The adapter must exist before loadElenco, which calls search and notifyDataSetChanged on
		// it.
		adapter = createAdapter();
		final ListView list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// onStart loads the list again, so entries changed in the editor opened by modificaElenco
		// show up when the fragment starts again.
		loadElenco();

		return v;
	}

	/**
	 * Subclasses can override this to supply their own adapter; it is called once, while the view
	 * is built.
	 */
	protected AdapterElenco createAdapter() {
		return new AdapterElenco();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (campo == null) return;

		// Both actions end up in onEditorAction, which confirms the value; NEXT is offered only
		// when another field follows.
		value.setImeOptions((campoNext != null) ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		value.setOnEditorActionListener(this);
		search.setCustomImeOptions((campoNext == null) ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT, this);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (campo == null) return;

		// The field's value is copied in only on a fresh start; after a restore the text already
		// in the box is kept. The swatch colour comes from an exact match of that text, and it is
		// transparent when nothing matches.
		if (savedInstanceState == null) value.setText(campo.getObj().toString());
		if (elencoGGUID != null) {
			final SynconeElencoProvider.Item item = SynconeElencoProvider.get().itemForElencoByValore(getContext(), elencoGGUID, value.getText().toString());
			color.setBackgroundColor((item == null) ? Color.TRANSPARENT : item.getColor());
		} else {
			color.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (campo == null) return;

		loadElenco();
	}

	/**
	 * Rebuilds values from the provider, then reapplies the current query so valuesFiltered stays
	 * in step; a null result leaves both lists empty.
	 */
	protected void loadElenco() {
		values.clear();

		if (elencoGGUID != null) {
			final List<Item> v = SynconeElencoProvider.get().listForElenco(getContext(), elencoGGUID);
			if (v != null) values.addAll(v);
		}

		search(search.getQuery());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position comes from the adapter, which indexes valuesFiltered, not values.
		final Item item = valuesFiltered.get(position);
		value.setText(item.getValue());
		color.setBackgroundColor(item.getColor());
		confirmAndGoOn();
	}

	@Override
	public void search(@NonNull String q) {
		valuesFiltered.clear();
		if (StringUtils.isBlank(q)) {
			valuesFiltered.addAll(values);
		} else {
			for (Item i : values)
				if (StringUtils.containsIgnoreCase(i.getValue(), q))
					valuesFiltered.add(i);
		}
		adapter.notifyDataSetChanged();
	}

	public void modificaElenco() {
		if (elencoGGUID == null) return;
		ElenchiEditorActivity.startActivity(getContext(), elencoGGUID);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The value box and the search box share this listener, so the source view picks the
		// branch.
		if (v == value) {
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
				confirmAndGoOn();
				return true;
			}
		} else if (v == search.getTextView()) {
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
				// Outcomes: exactly one match picks it; otherwise a non-blank current value or an
				// empty list confirms as is; otherwise a toast says "not found" (0 matches) or
				// "pick one" (2 or more).
				final int count = adapter.getCount();
				// onItemClick reads only position, so a null parent and view are passed.
				if (count == 1) onItemClick(null, null, 0, adapter.getItemId(0));
				else if (StringUtils.isNotBlank(getCampoEditorValue().toString())) confirmAndGoOn();
				else if (values.size() == 0) confirmAndGoOn();
				else ToastQueue.enqueue(getContext(), count == 0 ? R.string.EDITOR_SEARCH_NOT_FOUND : R.string.EDITOR_SEARCH_PICK_ONE, Toast.LENGTH_SHORT);
				return true;
			}
		}
		return false;
	}

	@Override
	protected Object getCampoEditorValue() {
		return value.getText().toString();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Icepick.saveInstanceState(this, outState);
	}

	@Override
	protected boolean requiresKeyboardOnStart() {
		return true;
	}

	/**
	 * Rows bind from valuesFiltered; the colour-wrapper visibility is set only when a row is first
	 * inflated, and recycled rows keep it.
	 */
	protected class AdapterElenco extends BaseAdapter {

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_elenchi_voce, parent, false);
				ViewUtils.setVisibility(view.findViewById(R.id.color_wrapper), campo.getTipoCampo() == SynconeCampo.TIPO_ELENCO_STATI);
			}
			final Item item = getItem(position);
			view.findViewById(R.id.color).setBackgroundColor(item.getColor());
			((TextView) view.findViewById(R.id.text)).setText(item.getValue());
			return view;
		}

		@Override
		public int getCount() {
			return valuesFiltered.size();
		}

		@Override
		public Item getItem(int position) {
			return valuesFiltered.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, matching onItemClick's use of position.
			return position;
		}
	}
}
