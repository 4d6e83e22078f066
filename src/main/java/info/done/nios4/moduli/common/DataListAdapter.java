/*
 * Shows the rows of a database table in a RecyclerView, with sticky first-letter headers and an
 * A–Z plus "#" section index. loadTable reads the table's JSON "param" and the module's "param" to
 * decide which columns to query and which are searchable, the ordering, the image field and the
 * colour-label field. It also builds the SQL predicate. loadData, getDataWithAllColumns and
 * getTotaleRiepilogativo then query with that predicate, optionally narrowed by a search string,
 * so loadTable has to run first. onBindViewHolder fills each row from list_layout templates after
 * dropping fields the user may not see, and loads images with Picasso.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.agenda.EventsAdapter;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter, SectionIndexer {

	/**
	 * getItemViewType picks between these two view types using the compact flag.
	 */
	private static final int VIEW_TYPE_DATA = 0;
	private static final int VIEW_TYPE_DATA_COMPACT = 2;

	// Variabili di appoggio per la visualizzazione del contenuto della tabella
	protected LayoutInflater inflater;

	/**
	 * Controls whether letter headers and the section index are produced at all (see hasSections).
	 */
	private boolean showSections = true;
	private boolean compact = false;

	// Modulo di origine
	protected ContentValues modulo;
	private Database database;
	private SynconeFileManager fileManager = null;

	// Struttura dati
	protected ContentValues tableDictionary = null;
	/**
	 * Columns passed to each row query; loadTable rebuilds the set on every call.
	 */
	protected Set<String> requiredFields = new HashSet<>();
	private JSONObject listLayout = new JSONObject();
	/**
	 * Fields used by list_layout whose "displayable" value the user is not allowed to see. They
	 * are removed from each row copy before rendering.
	 */
	private Set<String> hiddenFields = new HashSet<>();
	/**
	 * Format info, keyed by field name, built from the so_fields rows of the allowed layout fields
	 * and handed to the template rendering.
	 */
	private Map<String, Map<String,Object>> listLayoutTypes = new HashMap<>();
	/**
	 * Maps each field to its ascending flag, in insertion order. It serves as the query ordering,
	 * and its first key supplies the section letters.
	 */
	protected ListOrderedMap<String, Boolean> tableOrderingInfos = new ListOrderedMap<>();
	private List<String> searchFields = new ArrayList<>();
	private String predicate = null;
	private String immagineField = null;
	private String etichettaField = null;
	private Map<String, Integer> etichettaColorByValue = new HashMap<>();
	/**
	 * Filled by getSections: the first row index for each of the 27 sections, or -1 when no row
	 * falls in that section.
	 */
	private int[] sectionPositions;

	protected List<ContentValues> data = new ArrayList<>();

	public DataListAdapter(LayoutInflater inflater, ContentValues modulo) {
		this.inflater = inflater;
		this.modulo = modulo;
		this.database = DatabaseManager.getCurrentDatabase(inflater.getContext());
		// Without a current database, fileManager stays null and no row image is loaded.
		if (database != null) this.fileManager = SynconeFileManager.get(inflater.getContext(), database);

	}

	// Setter
	public void setShowSections(boolean showSections) {
		this.showSections = showSections;
		notifyDataSetChanged();
	}

	public void setCompact(boolean compact) {
		// No notify here, so the new view type only takes effect when rows are next bound.
		this.compact = compact;
	}

	public void setModulo(ContentValues modulo) {
		this.modulo = modulo;
	}

	public void loadTable(Syncone syncone, ContentValues tableDictionary, boolean deleted, int archiveId) {
		// Deleted rows, or a syncone without archivi, get no archive filter. Otherwise archiveId 3
		// becomes "arc = 3".
		loadTable(syncone, tableDictionary, deleted, deleted || !syncone.hasArchivi() ? null : "arc = " + archiveId);
	}

	public void loadTable(Syncone syncone, ContentValues tableDictionary, boolean deleted, String extraPredicate) {

		// Example: deleted=false with extra "arc = 3" gives "eli = 0 AND (arc = 3) AND (<module
		// filter>)".
		this.predicate = "eli = " + (deleted ? "1" : "0") + (extraPredicate == null ? "" : " AND (" + extraPredicate + ")");
		this.predicate += " AND (" + ModuloUtils.getModuloFiltroSQL(modulo) + ")";

		loadTable(syncone, tableDictionary);

	}

	/**
	 * Clears every derived structure first, so nothing from a previously loaded table remains if
	 * parsing fails partway.
	 */
	private void loadTable(Syncone syncone, ContentValues tableDictionary) {
		this.tableDictionary = tableDictionary;

		// Reinizializza struttura
		this.requiredFields.clear();
		this.listLayout = new JSONObject();
		this.hiddenFields.clear();
		this.listLayoutTypes.clear();
		this.tableOrderingInfos.clear();
		this.searchFields.clear();
		this.immagineField = null;
		this.etichettaField = null;
		this.etichettaColorByValue.clear();

		try {
			String tableName = this.tableDictionary.getAsString("tablename");
			Map<String, ContentValues> tableInfo = syncone.tableInfo(tableName);
			// A blank param is read as "{}", so a table without one still loads with an empty
			// layout.
			JSONObject table_param = new JSONObject(StringUtils.defaultIfBlank(this.tableDictionary.getAsString("param"), "{}"));

			this.listLayout = table_param.optJSONObject("list_layout");
			// optJSONObject yields null for a missing or non-object list_layout; an empty object
			// keeps later calls such as has, keys and optString working.
			if (this.listLayout == null) this.listLayout = new JSONObject();

			// Carica ordinamento e campi di ricerca della tabella
			loadTableOrderingAndSearchFields(syncone, tableInfo, table_param);

			// Parsing del parametro "image"
			if (this.listLayout.has("image"))
				this.immagineField = Operazionale.nomeCampoInChiaveEspressione(this.listLayout.optString("image"));

			// Parsing del parametro "colore"
			if (modulo != null) {
				// If the module param cannot be parsed or has no "LDATE" key, the JSONException is
				// swallowed, etichettaField stays null and no colour labels are shown.
				try {
					JSONObject modulo_param = new JSONObject(modulo.getAsString("param"));
					this.etichettaField = Operazionale.nomeCampoInChiaveEspressione(modulo_param.getString("LDATE"));
					if (!StringUtils.isBlank(etichettaField)) {
						this.requiredFields.add(this.etichettaField);
						// The label field is queried too, and its value-to-colour map comes from
						// EventsAdapter so both adapters share the same colours.
						this.etichettaColorByValue = EventsAdapter.getColorEtichettaByValue(inflater.getContext(), syncone, tableName, this.etichettaField);
					}
				} catch (JSONException ignored) { }
			}

			// Aggiungi i campi necessari nella query
			this.requiredFields.add("gguid");
			// gguid and ind are queried alongside the search and ordering fields, whether or not
			// the layout uses them.
			this.requiredFields.add("ind");
			this.requiredFields.addAll(searchFields);
			this.requiredFields.addAll(tableOrderingInfos.keySet());
			if (this.listLayout != null) {
				Map<String, ContentValues> listFieldsInfo = new HashMap<>();
				Iterator<String> keys = this.listLayout.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					String spec = listLayout.optString(k);
					if (!StringUtils.isBlank(spec)) {
						// Only the "local" field names referenced by each layout expression count,
						// and names missing from tableInfo are skipped.
						Set<String> fnames = Operazionale.expressionFieldsNames(spec).get("local");
						if (fnames != null) {
							for (String fname : fnames) {
								if (!StringUtils.isBlank(fname) && tableInfo.containsKey(fname)) {
									// Fetches the field's so_fields row. The field name is used as
									// a LIKE pattern, and only the first match is used.
									ContentValues field = Syncone.getFirst(syncone.modelForTable(
										"so_fields",
										new String[] { "fieldname", "fieldtype", "style", "param", "displayable" },
										null,
										"tablename LIKE ? AND fieldname LIKE ?",
										new String[] { tableName, fname }
									));
									if (field != null) {
										// Allowed fields are queried and receive format info; when
										// a field appears in several templates, its first row is
										// kept. Disallowed fields are hidden, so their templates
										// render without them.
										if (syncone.isUserAllowed(field.getAsLong("displayable"))) {
											this.requiredFields.add(fname);
											if (!listFieldsInfo.containsKey(fname)) {
												listFieldsInfo.put(fname, field);
											}
										} else {
											hiddenFields.add(fname);
										}
									}
								}
							}
						}
					}
				}
				listLayoutTypes.putAll(SynconeUtils.buildFormatInfo(listFieldsInfo.values()));
			}

		} catch (JSONException ignored) { }
	}

	/**
	 * Walks fields_data in order. An entry whose field exists in tableInfo becomes a search field
	 * when "src" is truthy, and an ordering field when "asc" is present and non-null, with its
	 * truthiness as the direction. Array order sets ordering priority.
	 */
	protected void loadTableOrderingAndSearchFields(Syncone syncone, Map<String, ContentValues> tableInfo, JSONObject params) {
		JSONArray fieldsData = params.optJSONArray("fields_data");
		if (fieldsData != null) {
			JSONObject fieldData;
			String fieldName;
			for (int i = 0; i < fieldsData.length(); i++) {
				fieldData = fieldsData.optJSONObject(i);
				if (fieldData != null) {
					fieldName = fieldData.optString("field");
					if (!StringUtils.isBlank(fieldName) && tableInfo.containsKey(fieldName)) {
						if (SynconeJSONUtils.optTruthy(fieldData, "src")) this.searchFields.add(fieldName);
						if (!fieldData.isNull("asc"))
							this.tableOrderingInfos.put(fieldName, SynconeJSONUtils.optTruthy(fieldData, "asc"));
					}
				}
			}
		}
	}

	public void loadData(Syncone syncone, String searchValue) {
		// data is cleared before the check, so with no table loaded the list ends up empty and is
		// still refreshed.
		data.clear();
		if (this.tableDictionary != null && this.tableDictionary.size() > 0) {
			String[] fields = this.requiredFields.toArray(new String[0]);
			String predicate = this.predicate;
			// The search clause is added to a local copy, so the stored predicate keeps no earlier
			// search.
			if (!StringUtils.isBlank(searchValue)) predicate += " AND (" + buildSearchPredicate(searchValue) + ")";
			data.addAll(syncone.modelForTable(
				tableDictionary.getAsString("tablename"),
				fields,
				tableOrderingInfos,
				predicate, null));
		}
		notifyDataSetChanged();
	}

	public List<ContentValues> getDataWithAllColumns(Syncone syncone, String searchValue) {
		String predicate = this.predicate;
		if (!StringUtils.isBlank(searchValue)) predicate += " AND (" + buildSearchPredicate(searchValue) + ")";
		// Passes null in place of the column list, and the stored ordering applies.
		return syncone.modelForTable(tableDictionary.getAsString("tablename"), null, tableOrderingInfos, predicate, null);
	}

	/**
	 * Sums summaryField over the rows that match the stored predicate plus the optional search and
	 * extra predicate. groupingField, if given, goes into the ordering slot as ascending.
	 */
	public double getTotaleRiepilogativo(Syncone syncone, String summaryField, String groupingField, String searchValue, String extraPredicate) {
		String predicate = this.predicate;
		ListOrderedMap<String, Boolean> groupingInfos = new ListOrderedMap<>();
		if (StringUtils.isNotBlank(searchValue))
			predicate += " AND (" + buildSearchPredicate(searchValue) + ")";
		if (StringUtils.isNotBlank(extraPredicate))
			predicate += " AND (" + extraPredicate + ")";
		if (StringUtils.isNotBlank(groupingField))
			groupingInfos.put(groupingField, true);
		ContentValues data = Syncone.getFirst(syncone.modelForTable(tableDictionary.getAsString("tablename"), new String[] { "SUM(`" + summaryField + "`) AS v" }, groupingInfos, predicate, null));

		// Yields 0.0 when no row comes back or the SUM is null, as it is with no matching rows.
		return ObjectUtils.firstNonNull(data == null ? null : data.getAsDouble("v"), 0.0);
	}

	/**
	 * Terms are split on whitespace. Each term must match at least one search field, and all terms
	 * must match. Example: "ab cd" with fields name and city gives "((`name` LIKE '%ab%' OR `city`
	 * LIKE '%ab%') AND (`name` LIKE '%cd%' OR `city` LIKE '%cd%'))". With no terms or no search
	 * fields it returns "(0)", which matches nothing.
	 */
	private String buildSearchPredicate(String searchValue) {

		String[] terms = StringUtils.split(searchValue);
		if (terms == null || terms.length == 0 || searchFields.size() == 0) return "(0)";

		String[] clauses = new String[terms.length];
		// This array is reused for every term; it is joined into clauses[i] before the next term
		// overwrites it.
		String[] subClauses = new String[searchFields.size()];
		for (int i = 0; i < terms.length; i++) {
			for (int j = 0; j < searchFields.size(); j++) {
				// sqlEscapeString quotes the term, but % and _ typed by the user still act as LIKE
				// wildcards.
				subClauses[j] = "`" + searchFields.get(j) + "` LIKE " + DatabaseUtils.sqlEscapeString("%" + terms[i] + "%");
			}
			clauses[i] = "(" + StringUtils.join(subClauses, " OR ") + ")";
		}
		return "(" + StringUtils.join(clauses, " AND ") + ")";

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Both layouts use the same ViewHolder; views missing from a layout leave the matching
		// fields null.
		if (viewType == VIEW_TYPE_DATA_COMPACT) {
			View v = inflater.inflate(R.layout.item_data_list_compact, parent, false);
			return new ViewHolder(v);
		} else {
			View v = inflater.inflate(R.layout.item_data_list, parent, false);
			return new ViewHolder(v);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		if (viewType == VIEW_TYPE_DATA || viewType == VIEW_TYPE_DATA_COMPACT) {
			ViewHolder vh = (ViewHolder) holder;
			Context context = inflater.getContext();
			// Works on a copy so that removing hidden fields does not change the stored row.
			ContentValues data = new ContentValues(this.data.get(position));
			for (String hiddenField : hiddenFields) {
				data.remove(hiddenField);
			}
			String title = Operazionale.stringByReplacingVariableDescription(context, listLayout.optString("title"), data, null, listLayoutTypes);
			String subtitle = Operazionale.stringByReplacingVariableDescription(context, listLayout.optString("subtitle"), data, null, listLayoutTypes);
			String value = Operazionale.stringByReplacingVariableDescription(context, listLayout.optString("value"), data, null, listLayoutTypes);
			String etichettaValue = hasColore() ? data.getAsString(etichettaField) : null;
			String immagineValue = hasImmagine() ? data.getAsString(immagineField) : null;

			ViewUtils.setVisibility(vh.subtitle, !StringUtils.isBlank(subtitle));
			ViewUtils.setVisibility(vh.value, !StringUtils.isBlank(value));
			if (vh.indexBarSpacer != null) ViewUtils.setVisibility(vh.indexBarSpacer, hasSections());
			if (vh.colore != null) ViewUtils.setVisibility(vh.colore, hasColore());
			if (vh.immagine != null) ViewUtils.setVisibility(vh.immagine, hasImmagine());

			// A blank title falls back to the UNTITLED string, so a row never shows an empty
			// title.
			vh.title.setText(StringUtils.defaultIfBlank(title, context.getString(R.string.UNTITLED)));
			vh.subtitle.setText(subtitle);
			vh.value.setText(value);

			// Rows without a matching colour are set to transparent so that a recycled view does
			// not keep the previous row's colour.
			if (vh.colore != null)
				if (hasColore() && etichettaValue != null && etichettaColorByValue.containsKey(etichettaValue))
					vh.colore.setBackgroundColor(etichettaColorByValue.get(etichettaValue));
				else
					vh.colore.setBackgroundColor(Color.TRANSPARENT);

			if (vh.immagine != null) {

				// Cancels any pending load and clears the bitmap first, so a recycled holder never
				// shows, even briefly, the image of the row it held before.
				Picasso.with(context).cancelRequest(vh.immagine);
				vh.immagine.setImageBitmap(null);
				if (hasImmagine() && fileManager != null) {
					SynconeCampo campo = new SynconeCampo(immagineField, SynconeCampo.TIPO_IMMAGINE, immagineValue, null, null);
					File file = fileManager.getFileForCampo(campo);
					String url;
					if (file != null) {
						// An existing local file is loaded directly. Otherwise, the image comes
						// from the server URL, but only for a non-local database. In all other
						// cases the image stays empty.
						if (file.exists()) {
							Picasso.with(context)
								.load(file)
								.fit()
								.centerInside()
								.into(vh.immagine);
						} else if (database != null && !database.local) {
							url = fileManager.getServerURLForCampo(context, campo, null, true);
							Picasso.with(context)
								.load(url)
								.fit()
								.centerInside()
								.into(vh.immagine);
						}
					}
				}

			}
		}
	}

	public boolean isDataSearchable() {
		return this.searchFields.size() > 0;
	}

	public void clearData() {
		this.data.clear();
		notifyDataSetChanged();
	}

	public ContentValues getDataItem(int position) {
		// Only the upper bound is checked, so a negative position still throws.
		if (position >= this.data.size()) return null;
		return this.data.get(position);
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every position has the same type, which is chosen by the compact flag.
		return this.compact ? VIEW_TYPE_DATA_COMPACT : VIEW_TYPE_DATA;
	}

	public boolean hasImmagine() {
		return !StringUtils.isBlank(this.immagineField);
	}

	public boolean hasColore() {
		return !StringUtils.isBlank(this.etichettaField);
	}

	public boolean hasSections() {
		// Sections need the flag, at least one ordering field and at least one row.
		return this.showSections && tableOrderingInfos.size() > 0 && data.size() > 0;
	}

	/**
	 * Takes the first character of the first ordering field, strips its accent and uppercases it.
	 * For example, "élan" gives "E", "42" gives "#" and a blank value gives "#". Returns null when
	 * there are no sections.
	 */
	private String getLetterForSection(int position) {
		if (hasSections()) {
			String d = StringUtils.trimToEmpty(data.get(position).getAsString(tableOrderingInfos.firstKey()));
			if (d.length() == 0) return "#";
			String letter = StringUtils.stripAccents(d.substring(0, 1)).toUpperCase();
			return CharUtils.isAsciiAlpha(letter.charAt(0)) ? letter : "#";
		}
		return null;
	}

	@Override
	public long getHeaderId(int position) {
		String letter = getLetterForSection(position);
		// The id is the letter's code point, for example "A" gives 65 and "#" gives 35, so
		// adjacent rows with the same letter share a header. The id is -1 when there are no
		// sections.
		return letter == null ? -1 : letter.codePointAt(0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		View v = inflater.inflate(R.layout.item_data_list_separator, parent, false);
		return new HeaderViewHolder(v);
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		HeaderViewHolder vh = (HeaderViewHolder) holder;
		vh.label.setText(getLetterForSection(position));
	}

	// SectionIndexer

	@Override
	public Object[] getSections() {
		// Builds the 27 section labels and records the first row for each. Example: rows "Anna",
		// "Bruno", "Alba" give A→0 and B→1, and "Alba" at row 2 is not recorded because A already
		// has a row.
		if (hasSections()) {
			int count = getItemCount();
			String[] sections = new String[27];
			for (int i = 0; i < 26; i++) {
				sections[i] = Character.toString((char) ('A' + i));
			}
			sections[26] = "#";
			this.sectionPositions = new int[27];
			Arrays.fill(sectionPositions, -1);
			for (int i = 0; i < count; i++) {
				String letter = getLetterForSection(i);
				// getLetterForSection returns only A–Z or "#", so the index is always between 0
				// and 26.
				int sectionIndex = letter.equals("#") ? 26 : letter.charAt(0) - 'A';
				if (sectionPositions[sectionIndex] == -1) {
					sectionPositions[sectionIndex] = i;
				}
			}
			return sections;
		} else {
			return new String[0];
		}
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Reads the array from the latest getSections call, which has to have run first; the value
		// is -1 for a section with no rows.
		return sectionPositions[sectionIndex];
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/* *****************************************************************************************
	   ************************************* View Holder *************************************
	   ***************************************************************************************** */

	static class ViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.title) TextView title;
		@BindView(R.id.subtitle) TextView subtitle;
		@BindView(R.id.value) TextView value;
		@BindView(R.id.index_bar_spacer) View indexBarSpacer;
		@BindView(R.id.colore) View colore;
		@BindView(R.id.immagine) ImageView immagine;
		public ViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, this.itemView);
			// Starts hidden; onBindViewHolder shows the colour and image views only when the table
			// defines those fields.
			if (this.colore != null) this.colore.setVisibility(View.GONE);
			if (this.immagine != null) this.immagine.setVisibility(View.GONE);
		}
	}

	static class HeaderViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.label) TextView label;
		public HeaderViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, this.itemView);
		}
	}

}
