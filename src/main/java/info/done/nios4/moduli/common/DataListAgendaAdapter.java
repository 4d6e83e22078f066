/*
 * Adapts the shared data list to an agenda: records are ordered by the start-date and all-day
 * fields named in the module's param JSON, and grouped under headers keyed on the start value.
 * loadTableOrderingAndSearchFields must run first, since it sets campoDataInizio, which
 * getHeaderId, onBindHeaderViewHolder and getTodayPosition all read from each record.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataListAgendaAdapter extends DataListAdapter {
	/**
	 * Record key of the start value; stays null if the module is null or its DSTART/ADAY params
	 * are missing or unreadable.
	 */
	private String campoDataInizio = null;

	public DataListAgendaAdapter(LayoutInflater inflater, ContentValues modulo) {
		super(inflater, modulo);
	}

	@Override
	protected void loadTableOrderingAndSearchFields(Syncone syncone, Map<String, ContentValues> moduliData, JSONObject moduloParam) {
		if (modulo != null) {
			try {
				JSONObject param = new JSONObject(modulo.getAsString("param"));
				campoDataInizio = Operazionale.nomeCampoInChiaveEspressione(param.getString("DSTART"));
				String campoAllDay = Operazionale.nomeCampoInChiaveEspressione(param.getString("ADAY"));

				// Both ordering entries are added before delegating to the base class; a JSON
				// error skips both.
				tableOrderingInfos.put(campoAllDay, false);
				tableOrderingInfos.put(campoDataInizio, true);
			} catch (JSONException e) {
				/* ignora */
			}
		}

		super.loadTableOrderingAndSearchFields(syncone, moduliData, moduloParam);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new DataListAdapter.ViewHolder(inflater.inflate(R.layout.item_data_list, parent, false));
	}

	@Override
	public boolean hasSections() {
		return false;
	}

	@Override
	public long getHeaderId(int position) {
		long id;
		Long millis = data.get(position).getAsLong(campoDataInizio);
		if (millis != null) {
			// Records whose start values give the same quotient by one million share a header,
			// e.g. 1234567890 and 1234000000 both give 1234.
			id = millis / 1000 / 1000;
		} else {
			// Records without a start value all share the single id -1.
			id = -1;
		}

		return id;
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		DataListAdapter.HeaderViewHolder headerHolder = (DataListAdapter.HeaderViewHolder) holder;

		DateFormat titleFormatter = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false);

		Long millis = data.get(position).getAsLong(campoDataInizio);
		Date date = SynconeUtils.getDateFromTid(millis);
		headerHolder.label.setText(titleFormatter.format(date));
	}

	/**
	 * Restituisce la posizione "oggi" nell'ordine corrente dell'agenda
	 * o -1 se non c'è
	 */
	public int getTodayPosition() {
		// Scanning from the end, pos moves down to each entry at or after today; if the last dated
		// entry is already before today, its index is returned at once. With today 4, starts [5,
		// 3, 9] give 0 and [9, 5, 3] give 2. Undated records are skipped; an empty list gives -1.
		int pos = -1;
		long today = SynconeUtils.getTidFromDate(new Date());
		int count = data.size();
		for (int i = count - 1; i >= 0; i--) {
			ContentValues cv = data.get(i);
			Long millis;
			if ((millis = cv.getAsLong(campoDataInizio)) != null) {
				if (millis >= today) {
					pos = i;
				} else if (pos == -1) {
					return i;
				}
			}
		}

		return pos;
	}
}
