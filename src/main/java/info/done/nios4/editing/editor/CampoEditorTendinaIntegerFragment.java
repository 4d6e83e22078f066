/*
 * Edits an integer field by picking from fixed options read from the "values" array in the field's
 * JSON parameters, where each option has a "value" and a "label". The options keep their JSON
 * order in a ListOrderedMap, so a list position maps to a key through keyList. Tapping a row
 * stores that key and calls confirmAndGoOn, and no keyboard is requested.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeCampo;

import java.util.AbstractMap;
import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class CampoEditorTendinaIntegerFragment extends CampoEditorFragment implements AdapterView.OnItemClickListener {

	/**
	 * Keys are option values and map values are labels, kept in insertion order so that positions
	 * line up with the list rows.
	 */
	private ListOrderedMap<Integer, String> values = new ListOrderedMap<>();

	private int value = 0;

	@Override
	protected View onCreateCampoEditorView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campo_editor_tendina_integer, container, false);

		// The stored value is converted through objToLong and narrowed to int; it is returned
		// unchanged if the user never taps a row.
		value = (int) SynconeCampo.objToLong(campo.getObj());
		Adapter adapter = new Adapter();

		final ListView list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		JSONArray valuesJson = campo.getJsonParametriOrEmpty().optJSONArray("values");
		if (valuesJson != null) {
			for (int i = 0; i < valuesJson.length(); i++) {
				JSONObject v1 = valuesJson.optJSONObject(i);
				// Non-object entries are skipped; a missing "value" becomes -1 and a missing
				// "label" becomes "?". A repeated value keeps its first position but takes the
				// later label.
				if (v1 != null) values.put(v1.optInt("value", -1), v1.optString("label", "?"));
			}
		}

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Translates the row position into the option's integer value.
		value = values.keyList().get(position);
		confirmAndGoOn();
	}

	@Override
	protected Object getCampoEditorValue() {
		return value;
	}

	@Override
	protected boolean requiresKeyboardOnStart() {
		return false;
	}

	private class Adapter extends BaseAdapter {

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_elenchi_voce, parent, false);
				ViewUtils.setVisibility(view.findViewById(R.id.color_wrapper), false);
			}
			final Map.Entry<Integer, String> item = getItem(position);
			((TextView) view.findViewById(R.id.text)).setText(item.getValue());
			return view;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public Map.Entry<Integer, String> getItem(int position) {
			// Builds a fresh entry on each call from the parallel key and value lists at the same
			// position.
			return new AbstractMap.SimpleEntry<>(values.keyList().get(position), values.valueList().get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
