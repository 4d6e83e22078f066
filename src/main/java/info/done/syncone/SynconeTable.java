/*
 * A read-only view of one so_tables row. The constructor copies columns from ContentValues into
 * fields, parses "param" as a JSON object, and parses "expressions" as a JSON array of {key, exp}
 * objects into Espressione pairs. A parse failure leaves the matching field null, and the OrEmpty
 * getters replace that null with a fresh empty object or list. The label getters fall back when
 * the stored text is blank.
 */
package info.done.syncone;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for Table Setup management
 */
public class SynconeTable {

	// -------------------------------------------------------------------------------
	// SQLITE - table: so_tables
	// -------------------------------------------------------------------------------
	private String tablename;
	private String etichetta;
	private String etichettaNuovo;
	private String limitGroup;
	private long permessiVisualizzazione;
	private long permessiEditazione;
	private long permessiEliminazione;
	private long permessiScaricoSelettivo;
	private JSONObject parametri;
	private List<Espressione> espressioni;

	// -------------------------------------------------------------------------------
	// COSTRUTTORI
	// -------------------------------------------------------------------------------
	public SynconeTable(ContentValues values) {

		tablename = values.getAsString("tablename");
		etichetta = values.getAsString("tablelabel");
		etichettaNuovo = values.getAsString("newlabel");
		limitGroup = values.getAsString("lgroup");
		// These four columns must be present and non-null, because the Long returned by getAsLong
		// is unboxed into a primitive field and a null would throw.
		permessiVisualizzazione = values.getAsLong("displayable");
		permessiEditazione = values.getAsLong("editable");
		permessiEliminazione = values.getAsLong("eliminable");
		permessiScaricoSelettivo = values.getAsLong("syncsel");
		try {
			// A missing or malformed param is caught and stored as null instead of failing
			// construction.
			parametri = new JSONObject(values.getAsString("param"));
		} catch (Exception e) {
			parametri = null;
		}
		try {
			// Any bad element discards the whole list: if the second object lacks "exp",
			// espressioni becomes null rather than keeping the first pair.
			espressioni = new ArrayList<Espressione>();

			JSONArray expressionRows = new JSONArray(values.getAsString("expressions"));
			for (int i = 0; i < expressionRows.length(); i++) {
				JSONObject anEspressione = expressionRows.getJSONObject(i);
				espressioni.add(new Espressione(anEspressione.getString("key"),
						anEspressione.getString("exp")));
			}
		} catch (Exception e) {
			espressioni = null;
		}
	}

	// -------------------------------------------------------------------------------
	// METODI PUBLIC
	// -------------------------------------------------------------------------------
	/**
	 * Nome della tabella (robot)
	 * 
	 * @return
	 */
	public String getNomeTabella() {
		return tablename;
	}

	/**
	 * Etichetta da visualizzare
	 * 
	 * @return
	 */
	public String getEtichetta() {
		// A blank label falls back to the table name, so the result is null only when both are
		// missing.
		return StringUtils.defaultIfBlank(etichetta, tablename);
	}

    /**
     * Etichetta del titolo della scheda quando è in visualizzazione
     *
     * @return
     */
    public String getEtichettaNuovo() {
        // Never null: a blank or missing value becomes "".
        return StringUtils.defaultIfBlank(etichettaNuovo, "");
    }

	/**
	 * Group di limitazione
	 * 
	 * @return
	 */
	public String getLimitGroup() {
		return limitGroup;
	}

	/**
	 * Bit di visibilità nel gruppo specificato dal limit-group 1 = visibile
	 * 
	 * @return
	 */
	public long getPermessiVisualizzazione() {
		return permessiVisualizzazione;
	}

	/**
	 * Bit di editabilità nel gruppo specificato dal limit-group 1 = editabile
	 * 
	 * @return
	 */
	public long getPermessiEditazione() {
		return permessiEditazione;
	}

	/**
	 * Bit di eliminazione nel gruppo specificato dal limit-group 1 =
	 * cancellabile
	 * 
	 * @return
	 */
	public long getPermessiEliminazione() {
		return permessiEliminazione;
	}

	/**
	 * Bit di scarico selettivo 1 = ON
	 * 
	 * @return
	 */
	public long getPermessiScaricoSelettivo() {
		return permessiScaricoSelettivo;
	}

	/**
	 * Parametri
	 * 
	 * @return
	 */
	public JSONObject getParametri() {
		return parametri;
	}

	public JSONObject getParametriOrEmpty() {
		// Returns a new object on each call when param failed to parse, so anything put into it is
		// not kept.
		if (parametri == null) return new JSONObject();
		return parametri;
	}

	/**
	 * Espressioni
	 * 
	 * @return
	 */
	public List<Espressione> getEspressioni() {
		return espressioni;
	}

	public List<Espressione> getEspressioniOrEmpty() {
		// Returns a new list on each call when parsing failed, so additions to it are not kept.
		if (espressioni == null) return new ArrayList<Espressione>();
		return espressioni;
	}

	// -------------------------------------------------------------------------------
	// OPERAZIONI CONDIZIONATE PER LE ESPRESSIONI
	// -------------------------------------------------------------------------------
	public static class Espressione {

		/**
		 * Raw strings taken from the "key" and "exp" members of one expressions entry.
		 */
		private String key;
		private String exp;

		public Espressione(String key, String exp) {
			this.key = key;
			this.exp = exp;
		}

		public String getKey() {
			return key;
		}

		public String getExp() {
			return exp;
		}
	}
}
