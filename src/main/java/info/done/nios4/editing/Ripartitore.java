/*
 * Splits a header record's amount across detail grid rows using allocation schemes read from the
 * "SPLIT" array of a table's parameters. When the header's allocator, date or amount changes,
 * elaboraDaModificaDettaglio loads that allocator's entries from so_allocators through
 * getRipartizioni and rebuilds every grid row from them, applying the FROM/TO mappings. The
 * confirmation flag is kept in step in both directions. Header edits are copied down to the rows,
 * and elaboraDaModificaTabella folds the rows back into the header. For records already saved,
 * elaboraDaModificaDettaglioConferma recomputes the stored header flag from all its detail
 * records.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.editing.grid.GridManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Ripartitore {
	
	private String descrizione;
	private boolean attiva;
	private String tabella;
	private String campoRipartitore;
	private String tabellaCampoData;
	private String tabellaCampoValore;
	private String tabellaCampoConferma;
	private String campoData;
	private String campoValore;
	private String campoConferma;
	/**
	 * Header field names whose edit makes this scheme react: the allocator, date, amount and
	 * confirmation fields plus every variable read by either mapping list.
	 */
	private Set<String> campiInteressati = new HashSet<>();
	/**
	 * Detail-side fields watched by callers; it holds only the detail confirmation field.
	 */
	private Set<String> campiTabellaInteressati = new HashSet<>();
	/**
	 * Mappings whose FROM text is resolved and stored as-is in each row; abbinamentiValore below
	 * holds numeric mappings scaled by each row's percentage.
	 */
	private List<Abbinamento> abbinamenti = new ArrayList<>();
	private List<Abbinamento> abbinamentiValore = new ArrayList<>();
	/**
	 * When true, every split amount, including value-mapping results, is negated.
	 */
	private boolean ribaltaValore;
	
	/**
	 * getString throws JSONException for any missing required key, and
	 * getRipartitoriFromParametriTabella then drops the whole scheme. Field keys pass through
	 * nomeCampoInChiaveEspressione so they match the keys of the model maps.
	 */
	private Ripartitore(JSONObject obj) throws JSONException {
		this.descrizione = obj.optString("DES", "");
		JSONObject dati = obj.getJSONObject("DAT");
		this.attiva = SynconeJSONUtils.optTruthy(dati, "A", false);
		this.campoRipartitore= Operazionale.nomeCampoInChiaveEspressione(dati.getString("CRIP"));
		this.campoData = Operazionale.nomeCampoInChiaveEspressione(dati.getString("CDP"));
		this.campoValore = Operazionale.nomeCampoInChiaveEspressione(dati.getString("CVP"));
		this.campoConferma = Operazionale.nomeCampoInChiaveEspressione(dati.getString("PAP"));
		this.tabella = dati.getString("TAA");
		this.tabellaCampoData = Operazionale.nomeCampoInChiaveEspressione(dati.getString("CDA"));
		this.tabellaCampoValore = Operazionale.nomeCampoInChiaveEspressione(dati.getString("CVA"));
		this.tabellaCampoConferma = Operazionale.nomeCampoInChiaveEspressione(dati.getString("PAA"));
		this.ribaltaValore = SynconeJSONUtils.optTruthy(dati, "RIB", false);
		JSONArray abbi = dati.optJSONArray("ABBI");
		if (abbi != null) {
			for (int i = 0; i < abbi.length(); i++) {
				JSONObject o = abbi.optJSONObject(i);
				// Array entries that are not JSON objects are skipped silently.
				if (o != null)
					this.abbinamenti.add(new Abbinamento(o));
			}
		}
		abbi = dati.optJSONArray("ABBIV");
		if (abbi != null) {
			for (int i = 0; i < abbi.length(); i++) {
				JSONObject o = abbi.optJSONObject(i);
				if (o != null)
					this.abbinamentiValore.add(new Abbinamento(o));
			}
		}
		// Built only after both mapping lists are loaded, because it unions their variables.
		this.campiInteressati.add(this.campoRipartitore);
		this.campiInteressati.add(this.campoData);
		this.campiInteressati.add(this.campoValore);
		this.campiInteressati.add(this.campoConferma);
		for (Abbinamento a : this.abbinamenti) {
			this.campiInteressati.addAll(a.campiInteressati);
		}
		for (Abbinamento a : this.abbinamentiValore) {
			this.campiInteressati.addAll(a.campiInteressati);
		}
		this.campiTabellaInteressati.add(this.tabellaCampoConferma);
	}

	public static List<Ripartitore> getRipartitoriFromTabella(SynconeTable tabella) {
		return getRipartitoriFromParametriTabella(tabella.getParametriOrEmpty());
	}
	
	public static List<Ripartitore> getRipartitoriFromParametriTabella(JSONObject params) {
		List<Ripartitore> lista = new ArrayList<>();
		if (params != null) {
			JSONArray splits = params.optJSONArray("SPLIT");
			if (splits != null) {
				for (int i = 0; i < splits.length(); i++) {
					JSONObject obj = splits.optJSONObject(i);
					try {
						Ripartitore rip = new Ripartitore(obj);
						lista.add(rip);
					} catch (JSONException e) {
						Timber.e(e);
					}
				}
			}
		}
		return lista;
	}
	
	public String getDescrizione() {
		return this.descrizione;
	}
	
	public String getTabellaAggiuntiva() {
		return this.tabella;
	}
	
	public String getCampoRipartitore() {
		return campoRipartitore;
	}

	public String getCampoData() {
		return campoData;
	}

	public String getCampoValore() {
		return campoValore;
	}
	
	/**
	 * Returns the internal set itself, so changes made by a caller affect this instance.
	 */
	public Set<String> getCampiInteressati() {
		return this.campiInteressati;
	}
	
	public Set<String> getCampiTabellaInteressati() {
		return this.campiTabellaInteressati;
	}
	
	public void elaboraDaModificaDettaglio(Context context, Syncone syncone, SynconeCampo modifiedField, Map<String, SynconeCampo> tableModel,
			GridManager gridManager, Operazionale.DataSource dataSource) {
		// An inactive scheme ignores every edit.
		if (!this.attiva) return;

		// Three branches by edited field. Editing the allocator, date or amount rebuilds all rows.
		// Editing the confirmation field copies it down to the rows. Editing any other watched
		// field re-runs only the mappings that read it.
		if (StringUtils.equalsAny(modifiedField.getNomeCampo(), this.campoRipartitore, this.campoData, this.campoValore)) {
			SynconeCampo campoRip = tableModel.get(this.campoRipartitore);
			SynconeCampo campoDt = tableModel.get(this.campoData);
			SynconeCampo campoVal = tableModel.get(this.campoValore);
			SynconeCampo campoConf = tableModel.get(this.campoConferma);
			// All four fields must exist and allocator, date and amount must be non-empty; the
			// confirmation value may be empty.
			if (campoRip != null && campoDt != null && campoVal != null && campoConf != null
				&& !campoRip.isEmpty() && !campoDt.isEmpty() && !campoVal.isEmpty()) {

				List<JSONObject> list = getRipartizioni(syncone, campoRip.getObj().toString());

				// An allocator with no entries, or one that is not found, leaves the existing rows
				// untouched.
				if (list.size() > 0) {
					// Rows are cleared first so that row i matches allocator entry i, which the
					// value-mapping branch below relies on.
					gridManager.rowsRemoveAll();
					Date dt = SynconeUtils.getDateFromTid(SynconeCampo.objToLong(campoDt.getObj()));
					// Example: amount 200 and entry P 30 give a row value of 200/100×30 = 60, or
					// −60 when ribaltaValore is set.
					double mult = this.ribaltaValore ? -1D : 1D;
					Double importo = mult * SynconeCampo.objToDouble(campoVal.getObj());
					for (JSONObject ripart : list) {
						try {
							// rowAdd returns the index of the new row, which is used to fetch that
							// row's field map.
							Map<String, SynconeCampo> row = gridManager.getRows().get(gridManager.rowAdd());
							SynconeCampo campo = row.get(this.tabellaCampoValore);
							if (campo != null) campo.setObj((importo / 100D) * ripart.getDouble("P"));
							campo = row.get(this.tabellaCampoData);
							// Row date is the header date plus G days, moved to the end of that
							// month when F is truthy.
							if (campo != null) campo.setObj(SynconeUtils.getTidFromDate(getDataRipartizione(dt, ripart.getInt("G"), SynconeJSONUtils.optTruthy(ripart, "F"))));
							campo = row.get(this.tabellaCampoConferma);
							if (campo != null) campo.setObj(campoConf.getObj());
							for (Abbinamento abbin : this.abbinamenti) {
								eseguiAbbinamento(context, row, abbin, dataSource);
							}
							for (Abbinamento abbin : this.abbinamentiValore) {
								eseguiAbbinamentoValore(row, abbin, ripart.getDouble("P"), dataSource);
							}
						} catch (JSONException e) {
							// An entry missing P or G is logged and the loop continues with the
							// next entry; the row already added for it stays in the grid.
							Timber.e(e);
						}
					}
				}
			}
		} else if (modifiedField.getNomeCampo().equals(this.campoConferma)) {
			SynconeCampo campoConf = tableModel.get(this.campoConferma);
			if (campoConf != null) {
				for (Map<String, SynconeCampo> row : gridManager.getRows()) {
					SynconeCampo campo = row.get(this.tabellaCampoConferma);
					// Writes only when the values differ, so unchanged rows are not touched.
					if (campo != null && !campoConf.getObj().equals(campo.getObj())) {
						campo.setObj(campoConf.getObj());
					}
				}
			}
		} else if (campiInteressati.contains(modifiedField.getNomeCampo())) {
			for (Abbinamento abbin : this.abbinamenti) {
				if (abbin.campiInteressati.contains(modifiedField.getNomeCampo())) {
					for (Map<String, SynconeCampo> row : gridManager.getRows()) {
						eseguiAbbinamento(context, row, abbin, dataSource);
					}
				}
			}
			for (Abbinamento abbin : this.abbinamentiValore) {
				if (abbin.campiInteressati.contains(modifiedField.getNomeCampo())) {
					SynconeCampo campoRip = tableModel.get(this.campoRipartitore);
					if (campoRip != null) {
						// Pairs row i with allocator entry i and stops at the shorter list, so it
						// assumes the rows are still in the order in which the rebuild created
						// them.
						List<JSONObject> list = getRipartizioni(syncone, campoRip.getObj().toString());
						List<Map<String, SynconeCampo>> rows = gridManager.getRows();
						for (int i = 0; i < rows.size() && i < list.size(); i++) {
							try {
								eseguiAbbinamentoValore(rows.get(i), abbin, list.get(i).getDouble("P"), dataSource);
							} catch (JSONException e) {}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets the header confirmation to the long form of the answer to "every row confirmed". A row
	 * lacking the field does not count against it, so an empty grid counts as confirmed.
	 */
	public void elaboraDaModificaTabella(Map<String, SynconeCampo> tableModel, GridManager gridManager) {
		if (!this.attiva) return;
		SynconeCampo campoConf = tableModel.get(this.campoConferma);
		if (campoConf != null) {
			boolean allConfirmed = true;
			for (Map<String, SynconeCampo> row : gridManager.getRows()) {
				SynconeCampo c = row.get(this.tabellaCampoConferma);
				if (c != null && SynconeCampo.objToLong(c.getObj()) == 0) {
					allConfirmed = false;
					break;
				}
			}
			long objToPut = SynconeCampo.objToLong(allConfirmed);
			if (!campoConf.getObj().equals(objToPut)) {
				campoConf.setObj(objToPut);
			}
		}
	}

	/**
	 * Works on stored records. It loads the header table's parameters from so_tables and finds
	 * schemes whose extra table is tabDett. It then derives the header flag from this detail's
	 * flag and its siblings' flags, and writes the header only when the flag changes.
	 */
	public static void elaboraDaModificaDettaglioConferma(Context context, Syncone syncone, String tabDett, String gguidDett, Map<String, SynconeCampo> modelDett,
			String tabCont, String gguidCont) {

		// Without a header table and header id there is nothing to update.
		if (StringUtils.isBlank(tabCont) || StringUtils.isBlank(gguidCont)) return;

		ContentValues tableValues = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"param"}, null, "tablename LIKE ?",
				new String[]{tabCont}));
		if (tableValues != null) {
			try {
				// A blank param column is treated as an empty object, which yields no schemes.
				String parametri = StringUtils.defaultIfBlank(tableValues.getAsString("param"), "{}");
				JSONObject params = new JSONObject(parametri);
				List<Ripartitore> listaRipart = Ripartitore.getRipartitoriFromParametriTabella(params);

				for (Ripartitore rip : listaRipart) {
					if (rip.tabella.equals(tabDett)) {
						SynconeCampo campoConf = modelDett.get(rip.tabellaCampoConferma);
						if (campoConf != null) {
							boolean confVal = false;
							// An unconfirmed detail settles the result as 0, so no sibling query
							// is needed.
							if (SynconeCampo.objToLong(campoConf.getObj()) == 0) confVal = false;
							else {
								confVal = true;
								List<ContentValues> values = syncone.modelForTable(tabDett, new String[]{rip.tabellaCampoConferma}, null,
										"gguidp = ? AND gguid != ?", new String[]{gguidCont, gguidDett});
								for (ContentValues val : values) {
									Long conf = val.getAsLong(rip.tabellaCampoConferma);
									// A sibling with a null flag counts as unconfirmed.
									if (conf == null || conf == 0) {
										confVal = false;
										break;
									}
								}
							}
							ContentValues contModel = syncone.modelForTable(tabCont, gguidCont);
							// Compares as Long so that no update or sync is triggered when the
							// stored value already matches.
							if (contModel != null && !Long.valueOf(confVal ? 1L : 0L).equals(contModel.getAsLong(rip.campoConferma))) {
								contModel.put(rip.campoConferma, confVal ? 1L : 0L);
								syncone.updateRecords(tabCont, Collections.singletonList(contModel));
								syncone.flagAutoSync();
							}
						}
					}
				}
			} catch (JSONException e) {}
		}
	}
	
	/**
	 * Looks up an allocator by name and returns its JSON array entries, each read elsewhere for P
	 * (percentage), G (days) and optional F (month end). It returns an empty list when the name is
	 * not found or the stored value is not a valid array of objects.
	 */
	private static List<JSONObject> getRipartizioni(Syncone syncone, String nomeRip) {
		List<JSONObject> lista = new ArrayList<>();
		ContentValues model = Syncone.getFirst(syncone.modelForTable("so_allocators", new String[]{"allocatorvalue"}, null, "allocatorname = ?", new String[]{nomeRip}));
		if (model != null) {
			try {
				JSONArray array = new JSONArray(model.getAsString("allocatorvalue"));
				for (int i = 0; i < array.length(); i++) {
					lista.add(array.getJSONObject(i));
				}
			} catch (JSONException e) {}
		}
		return lista;
	}

	/**
	 * Resolves the mapping's FROM text against dataSource and stores the resulting string in the
	 * row field named by TO; a row without that field is skipped.
	 */
	private void eseguiAbbinamento(Context context, Map<String, SynconeCampo> rowModel, Abbinamento abbinamento, Operazionale.DataSource dataSource) {
		SynconeCampo campo = rowModel.get(Operazionale.nomeCampoInChiaveEspressione(abbinamento.TO));
		if (campo != null) {
			String expr = Operazionale.stringByReplacingVariableDescription(context, abbinamento.FROM, null,
					dataSource, null);
			campo.setObj(expr);
		}
	}

	/**
	 * Evaluates FROM as a number and stores sign × n / 100 × wrapPerc; for example, n 500 with an
	 * entry of 20 % gives 100. A non-numeric result stores null in the field.
	 */
	private void eseguiAbbinamentoValore(Map<String, SynconeCampo> rowModel, Abbinamento abbinamento, double wrapPerc, Operazionale.DataSource dataSource) {
		SynconeCampo campo = rowModel.get(Operazionale.nomeCampoInChiaveEspressione(abbinamento.TO));
		if (campo != null) {
			Double result = null;
			Operazionale op = Operazionale.build(abbinamento.FROM, null, dataSource);
			Number n = op.computeResult();
			if (n != null) result = (ribaltaValore ? -1D : 1D) * n.doubleValue() / 100D * wrapPerc;
			campo.setObj(result);
		}
	}

	/**
	 * Example: 20 January plus 15 days is 4 February; with isFineMese, it becomes 1 February, then
	 * 1 March, then 28 or 29 February.
	 */
	protected static Date getDataRipartizione(Date dt, int numGiorni, boolean isFineMese) {
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		c.add(Calendar.DAY_OF_MONTH, numGiorni);
		if (isFineMese) {
			// move to the last day of the resulting month
			c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_MONTH));
			// The month is added from day 1, so it cannot be clipped the way it would be when
			// adding a month to, say, 31 January.
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		return c.getTime();
	}

	/**
	 * One FROM/TO mapping; campiInteressati holds the key-form names of the variables read by
	 * FROM, so that an edit to any of them re-runs the mapping.
	 */
	private static class Abbinamento {
		protected String FROM;
		protected String TO;
		protected Set<String> campiInteressati = new HashSet<>();

		public Abbinamento(JSONObject o) {
			// A missing key yields an empty string rather than an exception.
			this.FROM = o.optString("FROM");
			this.TO = o.optString("TO");
			for (String var : Operazionale.variablesInExpression(this.FROM)) {
				this.campiInteressati.add(Operazionale.nomeCampoInChiaveEspressione(var));
			}
		}
	}

}
