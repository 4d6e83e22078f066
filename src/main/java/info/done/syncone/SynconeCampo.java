/*
 * Models one field of a record: its schema metadata (name, table, labels, panel and column
 * placement, permission masks, JSON parameters and style), its current value and the value it
 * started from. Metadata arrives from a ContentValues row or is copied from another instance, and
 * toContentValues writes it back under the same keys. Every value passed to setObj or
 * setOriginalObj is first coerced by getAppropriateObj according to tipocampo, so isChanged and
 * isEmpty see Long, Double or String values. setObj then notifies registered observers and the
 * owner. Constructors set a per-type action tip, and static tables and helpers classify type codes
 * into groups, composite column prefixes, default values and SQL column definitions.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import info.done.nios4.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SynconeCampo implements Comparable<SynconeCampo> {

    /**
     * Internal listener told after setObj and after any setActionTip call that actually changes
     * the tip; it takes no arguments, so it must read the new state back from the field.
     */
    protected static interface ObjObserver {
        public void objChanged();
    };

    /**
     * Receives didChangeObject from setObj with the coerced value held before the change; the
     * owner passed to a constructor is not called for the initial value, because setObj runs
     * before the owner field is assigned.
     */
    public static interface Owner {
        public void didChangeObject(SynconeCampo campo, Object oldObj);
        public void shouldOpenAsDocument(SynconeCampo campo);
    };

    // If you add a field here, add it also to toContentValues
    private String nomecampo;
    private String nometabella;
    private String gguid;
    private String etichetta;
    private String etichetta2;
    private String pannello;
    private int indice;
    private int indicePannello;
    private boolean obbligatorio;
    private int ind;
    private long permessiEditazione;
    private long permessiVisualizzazione;
    private long permessiEliminazione;
    private boolean visualizzaColonna;
    /**
     * Starts at 200 for the name/type constructor; the ContentValues and copy constructors
     * overwrite it.
     */
    private int larghezzaColonna = 200;
    private int indiceColonna;
    private JSONObject jsonParametri;
    private JSONObject jsonStile;

    /**
     * Type code, one of the TIPO_ constants; it decides how getAppropriateObj coerces values,
     * which action tip is set and how isEmpty judges the value. Only the first constructor assigns
     * it, so a field never changes type.
     */
    private int tipocampo;
    private String gguidRecord;
    /**
     * Current value after coercion; getAppropriateObj never returns null, so obj is non-null once
     * the constructor has run, which isChanged and isEmpty rely on.
     */
    private Object obj;
    /**
     * Tracks whether the raw value last given to setObj was null, since coercion replaces null
     * with a default such as 0L or "" and obj alone can no longer tell.
     */
    private boolean nilObj = true;
    /**
     * Baseline for isChanged, coerced the same way as obj, so an Integer 5 and a String "5" on an
     * integer field both become Long 5 and compare equal.
     */
    private Object originalObj;
    /**
     * JSON parsed from the raw value for file, image and signature types; null for every other
     * type.
     */
    private JSONObject unpackedJsonField = null;

    /**
     * Free-form per-instance storage read through the getUserInfoValue helpers; the getter returns
     * the live map, so callers' changes are visible here.
     */
    private Map<String, Object> userInfo = new HashMap<>();

    // Proprietario
    private Owner owner = null;
    private int positionInGrid = 0;

    // Tipi di campo
    public static final int TIPO_UNDEFINED = -1;
    public static final int TIPO_TESTO = 0;
    public static final int TIPO_NOTA = 1;
    public static final int TIPO_IMMAGINE = 2;
    public static final int TIPO_PERCENTUALE = 3;
    public static final int TIPO_CHECK = 4;
    public static final int TIPO_VALUTA = 5;
    public static final int TIPO_COLORE = 6;
    public static final int TIPO_INTEGER = 9;
    public static final int TIPO_REAL = 10;
    public static final int TIPO_TESTADESCRITTIVA = 11;
    public static final int TIPO_TENDINA = 12;
    public static final int TIPO_TENDINA_INTEGER = 1012;
    public static final int TIPO_ELENCO_STATI = 27;
    public static final int TIPO_ELENCO_UTENTI = 32;
    public static final int TIPO_CUSTOM_BITWISE = 1090;
    public static final int TIPO_CUSTOM_TENDINA= 1092;
    public static final int TIPO_TENDINA_CHECK = 31;
    public static final int TIPO_BIG_INTEGER = 17;
    public static final int TIPO_DATA_CALENDARIO = 18;
    public static final int TIPO_CONTATORE_GLOBALE = 15;
    public static final int TIPO_EMAIL = 14;
    public static final int TIPO_TELEFONO = 26;
    public static final int TIPO_LINK = 25;
    public static final int TIPO_FILE = 28;
    public static final int TIPO_FIRMA = 30;
    public static final int TIPO_RIPARTITORE_VALORE = 29;
    public static final int TIPO_POSIZIONE_GEOGRAFICA = 24;

    // Sistema
    public static final int TIPO_SOTTOTABELLA = 20;
    public static final int TIPO_STATO_DOCUMENTO = 21;
    public static final int TIPO_ALBERO = 22;
    public static final int TIPO_PULSANTE = 33;

    public static final int GRUPPO_TIPI_TESTO = 1;
    public static final int GRUPPO_TIPI_NUMERO = 2;
    public static final int GRUPPO_TIPI_ELENCOSTATI = 3;
    public static final int GRUPPO_TIPI_SEPARATORE = 4;
    public static final int GRUPPO_TIPI_DATA = 5;
    public static final int GRUPPO_TIPI_POSIZIONEGEOGRAFICA = 6;
    public static final int GRUPPO_TIPI_SOTTOTABELLA = 7;
    public static final int GRUPPO_TIPI_RIPARTITOREVALORE = 8;
    public static final int GRUPPO_TIPI_STATODOCUMENTO = 9;
    public static final int GRUPPO_TIPI_ALBERO = 10;
    public static final int GRUPPO_TIPI_NUMERO_INTERO = 200;
    public static final int GRUPPO_TIPI_NUMERO_INTERO_BIG = 201;
    public static final int GRUPPO_TIPI_IMMAGINE = 11;
    public static final int GRUPPO_TIPI_FILE = 12;
    public static final int GRUPPO_TIPI_PULSANTE = 16;

    /**
     * For each composite type, maps a column name prefix to an integer; lat_ and lng_ for the
     * geographic position get the value in the local Precision (10), all other prefixes 0.
     * Double-brace initialization makes these anonymous HashMap subclasses that stay mutable
     * despite final.
     */
    public static final Map<Integer, Map<String, Integer>> CAMPI_COMPOSTI = new HashMap<Integer, Map<String, Integer>>() { {
        put(TIPO_ALBERO, new HashMap<String, Integer>() { {
            put("gguid_", 0);
        } });
        put(TIPO_SOTTOTABELLA, new HashMap<String, Integer>() { {
            put("gguid_", 0);
        } });
        put(TIPO_STATO_DOCUMENTO, new HashMap<String, Integer>() { {
            put("dat_", 0);
        } });
        put(TIPO_RIPARTITORE_VALORE, new HashMap<String, Integer>() { {
            put("dat_", 0);
        } });
        put(TIPO_POSIZIONE_GEOGRAFICA, new HashMap<String, Integer>() { {
            put("dat_", 0);
            final Integer Precision = 10;
            put("lat_", Precision);
            put("lng_", Precision);
        } });
    } };

    /**
     * Groups type codes so isGruppoTipoCompatibile can match, for example, TIPO_EMAIL with
     * TIPO_TENDINA (both GRUPPO_TIPI_TESTO) or TIPO_COLORE with TIPO_BIG_INTEGER (both
     * GRUPPO_TIPI_NUMERO_INTERO_BIG). Codes left out, such as TIPO_ELENCO_UTENTI and
     * TIPO_CUSTOM_TENDINA, belong to no group.
     */
    public static final Map<Integer, Integer> GRUPPI_TIPI_CAMPO = new HashMap<Integer, Integer>() { {
        /* Testo */
        put(TIPO_TESTO, GRUPPO_TIPI_TESTO);
        put(TIPO_NOTA, GRUPPO_TIPI_TESTO);
        put(TIPO_EMAIL, GRUPPO_TIPI_TESTO);
        put(TIPO_TELEFONO, GRUPPO_TIPI_TESTO);
        put(TIPO_LINK, GRUPPO_TIPI_TESTO);
        put(TIPO_TENDINA, GRUPPO_TIPI_TESTO);

        put(TIPO_TENDINA_CHECK, GRUPPO_TIPI_TESTO);
        /* Intero */
        put(TIPO_INTEGER, GRUPPO_TIPI_NUMERO_INTERO);
        put(TIPO_BIG_INTEGER, GRUPPO_TIPI_NUMERO_INTERO_BIG);
        put(TIPO_CHECK, GRUPPO_TIPI_NUMERO_INTERO);
        /* Numero */
        put(TIPO_REAL, GRUPPO_TIPI_NUMERO);
        put(TIPO_VALUTA, GRUPPO_TIPI_NUMERO);
        put(TIPO_PERCENTUALE, GRUPPO_TIPI_NUMERO);
        put(TIPO_COLORE, GRUPPO_TIPI_NUMERO_INTERO_BIG);
        put(TIPO_ELENCO_STATI, GRUPPO_TIPI_ELENCOSTATI);
        /* Separatore */
        put(TIPO_TESTADESCRITTIVA, GRUPPO_TIPI_SEPARATORE);
        put(TIPO_DATA_CALENDARIO, GRUPPO_TIPI_DATA);
        put(TIPO_POSIZIONE_GEOGRAFICA, GRUPPO_TIPI_POSIZIONEGEOGRAFICA);
        /* Più complessi */
        put(TIPO_SOTTOTABELLA, GRUPPO_TIPI_SOTTOTABELLA);
        put(TIPO_RIPARTITORE_VALORE, GRUPPO_TIPI_RIPARTITOREVALORE);
        put(TIPO_CONTATORE_GLOBALE, GRUPPO_TIPI_TESTO);
        put(TIPO_STATO_DOCUMENTO, GRUPPO_TIPI_STATODOCUMENTO);
        put(TIPO_ALBERO, GRUPPO_TIPI_ALBERO);

        
        put(TIPO_IMMAGINE, GRUPPO_TIPI_IMMAGINE);
        put(TIPO_FIRMA, GRUPPO_TIPI_IMMAGINE);

        put(TIPO_FILE, GRUPPO_TIPI_FILE);
        put(TIPO_TENDINA_INTEGER, GRUPPO_TIPI_NUMERO);
        put(TIPO_CUSTOM_BITWISE, GRUPPO_TIPI_NUMERO_INTERO_BIG);

        put(TIPO_PULSANTE, GRUPPO_TIPI_PULSANTE);
    } };

    /**
     * When non-null, replaces jsonStile in getJsonStile and therefore also in what toContentValues
     * writes.
     */
    private JSONObject customJsonStile;

    /**
     * Notified in list order; an observer must not add or remove observers from inside objChanged,
     * since the for-each loops over this ArrayList would throw ConcurrentModificationException.
     */
    private List<ObjObserver> objObservers = new ArrayList<>();

    /**
     * Order matters: tipocampo is set before setObj so the value is coerced by type, and the owner
     * is assigned only after setObj and setOriginalObj, so constructing does not trigger
     * didChangeObject. setActionTipDefault runs last because it reads tipocampo.
     */
    public SynconeCampo(String nomecampo, int tipocampo, Object valore, Owner owner, String gguidRecord) {
        this.nomecampo = nomecampo;
        this.tipocampo = tipocampo;

        this.gguidRecord = gguidRecord;

        setObj(valore);
        setOriginalObj(valore);
        this.owner = owner;
        setActionTipDefault();

    }

    /**
     * Reads the metadata row written by toContentValues. The int, long and boolean keys are
     * unboxed, so a missing or null value for any of them throws NullPointerException; indice and
     * indiceColonna are both read from columnindex. Malformed param or style text leaves the JSON
     * field null.
     */
    public SynconeCampo(ContentValues values, Object valore, Owner owner, String gguidRecord) {
        this(
            values.getAsString("fieldname"),
            values.getAsInteger("fieldtype"),
            valore,
            owner,
            gguidRecord);

        this.nometabella = values.getAsString("tablename");
        this.gguid = values.getAsString("gguid");
        this.etichetta = values.getAsString("fieldlabel");
        this.etichetta2 = values.getAsString("fieldlabel2");
        this.pannello = values.getAsString("panel");
        this.indice = values.getAsInteger("columnindex");
        this.indicePannello = values.getAsInteger("panelindex");
        this.obbligatorio = values.getAsBoolean("obligatory");
        this.ind = values.getAsInteger("ind");
        this.permessiEditazione = values.getAsLong("editable");
        this.permessiVisualizzazione = values.getAsLong("displayable");
        this.permessiEliminazione = values.getAsLong("eliminable");
        this.visualizzaColonna = values.getAsBoolean("viewcolumn");
        this.larghezzaColonna = values.getAsInteger("columnwidth");
        this.indiceColonna = values.getAsInteger("columnindex");
        this.setJsonParametri(values.getAsString("param"));
        this.setJsonStile(values.getAsString("style"));

    }

    /**
     * Copies another field's metadata but takes a new value, owner and record id. The JSON objects
     * are rebuilt from their text, so edits to the copy's parameters or style do not reach the
     * source; customJsonStile, userInfo and any custom action tip are not copied, and the tip is
     * reset from the type.
     */
    public SynconeCampo(SynconeCampo campo, Object valore, Owner owner, String gguidRecord) {
        this(campo.getNomeCampo(), campo.getTipoCampo(), valore, owner, gguidRecord);
        this.nometabella = campo.nometabella;
        this.gguid = campo.gguid;
        this.etichetta = campo.etichetta;
        this.etichetta2 = campo.etichetta2;
        this.pannello = campo.pannello;
        this.indice = campo.indice;
        this.indicePannello = campo.indicePannello;
        this.obbligatorio = campo.obbligatorio;
        this.ind = campo.ind;
        this.permessiEditazione = campo.permessiEditazione;
        this.permessiVisualizzazione = campo.permessiVisualizzazione;
        this.permessiEliminazione = campo.permessiEliminazione;
        this.visualizzaColonna = campo.visualizzaColonna;
        this.larghezzaColonna = campo.larghezzaColonna;
        this.indiceColonna = campo.indiceColonna;
        this.setJsonParametri(campo.jsonParametri != null ? campo.jsonParametri.toString() : null);
        this.setJsonStile(campo.jsonStile != null ? campo.jsonStile.toString() : null);
    }

    /**
     * Null JSON objects are written as "{}" rather than null, and the style written is
     * getJsonStile's result, so a style set through setCustomJsonStile is written in place of
     * jsonStile.
     */
    public ContentValues toContentValues() {
        ContentValues ret = new ContentValues();
        ret.put("fieldname", this.nomecampo);
        ret.put("fieldtype", this.tipocampo);
        ret.put("tablename", this.nometabella);
        ret.put("gguid", this.gguid);
        ret.put("fieldlabel", this.etichetta);
        ret.put("fieldlabel2", this.etichetta2);
        ret.put("panel", this.pannello);
        ret.put("columnindex", this.indice);
        ret.put("panelindex", this.indicePannello);
        ret.put("obligatory", this.obbligatorio);
        ret.put("ind", this.ind);
        ret.put("editable", this.permessiEditazione);
        ret.put("displayable", this.permessiVisualizzazione);
        ret.put("eliminable", this.permessiEliminazione);
        ret.put("viewcolumn", this.visualizzaColonna);
        ret.put("columnwidth", this.larghezzaColonna);
        ret.put("columnindex", this.indiceColonna);
        ret.put("param", this.getJsonParametriOrEmpty().toString());
        ret.put("style", this.getJsonStileOrEmpty().toString());
        return ret;
    }

    public void setNomeTabella(String nometabella) {
        this.nometabella = nometabella;
    }

    public void setGguid(String gguid) {
        this.gguid = gguid;
    }

    public void setIndice(int indice) {
        this.indice = indice;
    }

    public void setIndiceColonna(int indiceColonna) {
        this.indiceColonna = indiceColonna;
    }

    public void setEtichetta(String etichetta) {
        this.etichetta = etichetta;
    }

    public void setEtichettaColonna(String etichettacolonna) {
        this.etichetta2 = etichettacolonna;
    }

    public void setPannello(String pannello) {
        this.pannello = pannello;
    }

    public void setIndicePannello(int indicePannello) {
        this.indicePannello = indicePannello;
    }

    public void setObbligatorio(boolean obbligatorio) {
        this.obbligatorio = obbligatorio;
    }

    public void setPermessiEditazione(long permessiEditazione) {
        this.permessiEditazione = permessiEditazione;
    }

    public void setPermessiVisualizzazione(long permessiVisualizzazione) {
        this.permessiVisualizzazione = permessiVisualizzazione;
    }

    public void setPermessiEliminazione(long permessiEliminazione) {
        this.permessiEliminazione = permessiEliminazione;
    }

    public void setVisualizzaColonna(boolean visualizzaColonna) {
        this.visualizzaColonna = visualizzaColonna;
    }

    public Owner getOwner() {
        return this.owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public void setJsonParametri(JSONObject jsonParametri) {
        this.jsonParametri = jsonParametri;
    }

    /**
     * Any exception while parsing, including one from malformed text, sets the parameters to null
     * instead of propagating; getJsonParametriOrEmpty then hands back a fresh empty object.
     */
    public void setJsonParametri(String jsonParametri) {
        try {
            this.jsonParametri = new JSONObject(jsonParametri);
        }
        catch (Exception e) {
            this.jsonParametri = null;
        }
    }

    public void setJsonStile(JSONObject jsonStile) {
        this.jsonStile = jsonStile;
    }

    public void setJsonStile(String jsonStile) {
        try {
            this.jsonStile = new JSONObject(jsonStile);
        }
        catch (Exception e) {
            this.jsonStile = null;
        }
    }

    public void setCustomJsonStile(JSONObject customJsonStile) {
        this.customJsonStile = customJsonStile;
    }

    public JSONObject getJsonParametri() {
        return this.jsonParametri;
    }

    /**
     * The empty object returned for null is new on each call and not stored, so puts into it are
     * lost.
     */
    public JSONObject getJsonParametriOrEmpty() {
        return this.jsonParametri == null ? new JSONObject() : this.jsonParametri;
    }

    /**
     * customJsonStile takes precedence over the style loaded from metadata.
     */
    public JSONObject getJsonStile() {
        return this.customJsonStile != null ? this.customJsonStile : this.jsonStile;
    }

    public JSONObject getJsonStileOrEmpty() {
        JSONObject json = this.getJsonStile();
        return json == null ? new JSONObject() : json;
    }

    public String getNomeCampo() {
        return this.nomecampo;
    }

    public String getNomeTabella() {
        return this.nometabella;
    }

    public String getGguid() {
        return this.gguid;
    }

    public String getGguidRecord() {
        return this.gguidRecord;
    }

    public String getPannello() {
        return this.pannello;
    }

    public Map<String, Object> getUserInfo() {
        return this.userInfo;
    }

    /**
     * Returns null both when the key is absent and when it maps to null; other values are turned
     * into text with toString.
     */
    public String getUserInfoValueAsString(String key) {
        Object value = this.userInfo.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Only a stored Boolean counts; a String such as "true" yields defaultValue.
     */
    public boolean getUserInfoValueAsBoolean(String key, boolean defaultValue) {
        Object value = this.userInfo.get(key);
        return (value instanceof Boolean) ? (boolean)value : defaultValue;
    }

    /*
     * Tip
     */

    private String actionTipLabel = null;
    private Integer actionTipIcon = null;
    private Integer actionTipIconColor = null;
    private View.OnClickListener actionTipOnClick = null;

    /**
     * Skips all work when label, icon and color all equal the current ones; onClick is not
     * compared, so a call that differs only in its listener keeps the old one. Otherwise all four
     * values are replaced and each observer is told.
     */
    public void setActionTip(String label, Integer icon, Integer iconColor, View.OnClickListener onClick) {
        if (StringUtils.equals(this.actionTipLabel, label)
                && ObjectUtils.equals(this.actionTipIcon, icon)
                && ObjectUtils.equals(this.actionTipIconColor, iconColor))
            return;
        this.actionTipLabel = label;
        this.actionTipIcon = icon;
        this.actionTipIconColor = iconColor;
        this.actionTipOnClick = onClick;
        for(ObjObserver o : objObservers) {
            o.objChanged();
        }
    }

    /**
     * Picks the tip from tipocampo: the email, phone and link types get an icon plus a click
     * handler built on the current value, the other listed codes get only an icon and color, and
     * every remaining type has its tip cleared through removeActionTip.
     */
    public void setActionTipDefault() {
        switch (this.tipocampo) {
            case TIPO_EMAIL:
                this.setActionTip(null, R.drawable.campo_icona_mail, 0xFF41ACC2, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Handlers read the value when clicked, not when created, so they follow
                        // later setObj calls; an empty field does nothing.
                        if (SynconeCampo.this.isEmpty())
                            return;
                        try {
                            // Sends through a mailto: URI with the trimmed value as the single
                            // recipient and lets the user pick the app; any exception is
                            // swallowed.
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(
                                android.content.Intent.EXTRA_EMAIL,
                                new String[]{ SynconeCampo.this.getObj().toString().trim() });
                            arg0.getContext().startActivity(Intent.createChooser(emailIntent, null));
                        } catch (Exception e) {}
                    }
                });
                break;
            case TIPO_TELEFONO:
                this.setActionTip(null, R.drawable.campo_icona_telefono, 0xFFF8A50A, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (SynconeCampo.this.isEmpty())
                            return;
                        try {
                            // Opens the dialer prefilled with the trimmed value; resolveActivity
                            // skips the launch when no app can handle the intent, where
                            // startActivity would otherwise throw.
                            final Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + SynconeCampo.this.getObj().toString().trim()));
                            if (intent.resolveActivity(arg0.getContext().getPackageManager()) != null) {
                                arg0.getContext().startActivity(intent);
                            }
                        } catch (Exception e) {}
                    }
                });
                break;
            case TIPO_LINK:
                this.setActionTip(null, R.drawable.campo_icona_link, 0xFFFF3511, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (SynconeCampo.this.isEmpty())
                            return;
                        try {
                            String s = SynconeCampo.this.getObj().toString().trim();
                            // Aggiungo http se non c'è nessun protocollo
                            Matcher m = Pattern.compile("^(http|https|ftp|files)://", Pattern.CASE_INSENSITIVE).matcher(s);
                            if (m.find()) {
                                s = m.group().toLowerCase() + s.substring(m.end());
                            } else {
                                s = "http://" + s;
                            }
                            final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                            arg0.getContext().startActivity(webIntent);
                        } catch (Exception e) {}
                    }
                });
                break;
            case TIPO_CUSTOM_TENDINA:
            case TIPO_TENDINA_INTEGER:
            case TIPO_CUSTOM_BITWISE:
            case TIPO_TENDINA_CHECK:
            case TIPO_TENDINA:
                this.setActionTip(null, R.drawable.campo_icona_puntini, 0xFF019CDF, null);
                break;
            case TIPO_POSIZIONE_GEOGRAFICA:
                this.setActionTip(null, R.drawable.campo_icona_pos_geo, 0xFF83B343, null);
                break;
            case TIPO_COLORE:
                this.setActionTip(null, R.drawable.campo_icona_colore, 0xFF973999, null);
                break;
            case TIPO_DATA_CALENDARIO:
                this.setActionTip(null,  R.drawable.campo_icona_calendario, 0xFFEE5D96, null);
                break;
            case TIPO_ELENCO_STATI:
                this.setActionTip(null, R.drawable.campo_icona_puntini, 0xFF019CDF, null);
                break;
            case TIPO_SOTTOTABELLA:
            case TIPO_RIPARTITORE_VALORE:
                this.setActionTip(null, R.drawable.campo_icona_puntini, 0xFF019CDF, null);
                break;
            case TIPO_ALBERO:
                this.setActionTip(null, R.drawable.campo_icona_albero, 0xFF00B484, null);
                break;
            case TIPO_STATO_DOCUMENTO:
                this.setActionTip(null,  R.drawable.campo_icona_stato_doc, 0xFF4C7A9E, null);
                break;
            case TIPO_ELENCO_UTENTI:
                this.setActionTip(null,  R.drawable.ic_people_white_12dp, 0xFF019CDF, null);
                break;
            default:
                this.removeActionTip();
        }
    }

    /**
     * An icon of 0 counts as no icon, so a tip with neither label nor non-zero icon is reported
     * absent even if a color or listener is set.
     */
    public boolean hasActionTip() {
        return this.actionTipLabel != null || (this.actionTipIcon != null && this.actionTipIcon != 0);
    }

    public String getActionTipLabel() {
        return this.actionTipLabel;
    }

    public Integer getActionTipIcon() {
        return this.actionTipIcon;
    }

    public Integer getActionTipIconColor() {
        return this.actionTipIconColor;
    }

    public View.OnClickListener getActionTipOnClick() {
        return this.actionTipOnClick;
    }

    /**
     * Goes through setActionTip, so observers are told only when a tip was actually present.
     */
    public void removeActionTip() {
        this.setActionTip(null, null, null, null);
    }

    /*
     * Fine tip
     */

    /*
     * Questi sono i getter che possiamo usare solo per leggere i valori del campo.
     */
    public int getTipoCampo() {
        return this.tipocampo;
    }

    public int getIndice() {
        return this.indice;
    }

    public int getIndicePannello() {
        return this.indicePannello;
    }

    public boolean isObbligatorio() {
        return this.obbligatorio;
    }

    public int getInd() {
        return this.ind;
    }

    public long getPermessiEditazione() {
        return this.permessiEditazione;
    }

    public long getPermessiVisualizzazione() {
        return this.permessiVisualizzazione;
    }

    public long getPermessiEliminazione() {
        return this.permessiEliminazione;
    }

    public boolean getVisualizzaColonna() {
        return this.visualizzaColonna;
    }

    public int getLarghezzaColonna() {
        return this.larghezzaColonna;
    }

    public int getIndiceColonna() {
        return this.indiceColonna;
    }

    /**
     * Falls back to the field name when the label is null, empty or whitespace only.
     */
    public String getEtichetta() {
        return StringUtils.defaultIfBlank(this.etichetta, this.nomecampo);
    }

    /**
     * Falls back to getEtichetta, so the chain is column label, then label, then field name.
     */
    public String getEtichettaColonna() {
        return StringUtils.defaultIfBlank(this.etichetta2, getEtichetta());
    }

    public void setLarghezzaColonna(int larghezzaColonna) {
        this.larghezzaColonna = larghezzaColonna;
    }

    public Object getObj() {
        return this.obj;
    }

    public Object getOriginalObj() {
        return this.originalObj;
    }

    // Attenzione, dopo aver settato un valore tramite setObj l'oggetto torna come atteso solo valorizzando correttamente il tipo del campo in fase di costruzione.
    // Per esempio se il valore è un intero e il tipo è un testo, verrà memorizzato un testo e quando si richiamerà lo stesso valore l'oggetto tornato allora sarà un testo.
    public void setObj(Object obj) {
        // nilObj is taken from the raw argument before coercion, so isEmpty reports true for a
        // null value even though obj now holds the type's default.
        this.nilObj = obj == null;
        Object oldObj = this.obj;
        // oldObj, captured above, is the previous coerced value that the owner's callback
        // receives.
        this.obj = getAppropriateObj(obj);
        // Parsed from the raw argument rather than the coerced one; for non-packed types it is
        // null.
        this.unpackedJsonField = this.unpackObj(obj);
        // Observers run before the owner, and both run even when the new value equals the old one.
        for (ObjObserver o : objObservers) {
            o.objChanged();
        }
        Owner owner = this.owner;
        if (owner != null) {
            owner.didChangeObject(this, oldObj);
        }
    }

    public void setOriginalObj(Object originalObj) {
        // Does not notify observers or the owner and does not touch nilObj; it only moves the
        // baseline that isChanged compares against.
        this.originalObj = getAppropriateObj(originalObj);
    }

    public JSONObject getUnpackedJsonField() {
        return this.unpackedJsonField;
    }

    /**
     * Both sides went through getAppropriateObj for the same tipocampo, so they share a class
     * (Long, Double or String) and equals compares values; for example "abc" against "abc " counts
     * as changed.
     */
    public boolean isChanged() {
        return !this.obj.equals(this.originalObj);
    }

    /**
     * Judged in order: a null raw value is always empty; file, image and signature types are empty
     * when their unpacked JSON has no keys; the date type is empty at 0; other numeric types are
     * never empty otherwise, so 0 counts as a value; everything else is empty when its text is
     * blank, so TIPO_COLORE holding "-1" is not empty.
     */
    public boolean isEmpty() {
        if (this.nilObj)
            return true;
        if (this.tipocampo == TIPO_FILE || this.tipocampo == TIPO_IMMAGINE || this.tipocampo == TIPO_FIRMA)
            return (this.unpackedJsonField == null || this.unpackedJsonField.length() == 0);
        if (this.tipocampo == TIPO_DATA_CALENDARIO)
            return (objToLong(this.obj) == 0);
        return isNumber(this.tipocampo) ? false : StringUtils.isBlank(this.obj.toString());
    }

    protected void addObjObserver(ObjObserver o) {
        objObservers.add(o);
    }

    protected void removeObjObserver(ObjObserver o) {
        objObservers.remove(o);
    }

    /**
     * False for the undefined, descriptive header, tree and button codes; every other code,
     * including ones not declared here, returns true.
     */
    public boolean supportsEditor() {
        return this.tipocampo != TIPO_UNDEFINED && this.tipocampo != TIPO_TESTADESCRITTIVA && this.tipocampo != TIPO_ALBERO && this.tipocampo != TIPO_PULSANTE;
    }

    public boolean supportActions() {
        // Aggiungere qui se si aggiungo nuovi campi che supportano
        // azioni
        return this.tipocampo == TIPO_IMMAGINE || this.tipocampo == TIPO_EMAIL || this.tipocampo == TIPO_TELEFONO || this.tipocampo == TIPO_LINK || this.tipocampo == TIPO_FILE || this.tipocampo == TIPO_POSIZIONE_GEOGRAFICA;
    }

    /**
     * Same set as the static isFileOrImage: values of these types are JSON text that setObj
     * unpacks into unpackedJsonField.
     */
    public boolean isPacked() {
        return this.tipocampo == TIPO_FILE || this.tipocampo == TIPO_IMMAGINE || this.tipocampo == TIPO_FIRMA;
    }

    /**
     * Malformed text yields an empty object rather than an error, so isEmpty treats it as no
     * content; a null value also yields an empty object.
     */
    private JSONObject unpackObj(Object obj) {
        try {
            if (!this.isPacked())
                return null;
            if (obj == null)
                return new JSONObject();
            return new JSONObject(obj.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Inverse of unpackObj: an absent or key-less object becomes the empty string instead of "{}".
     */
    private String packJsonObject(JSONObject json) {
        if (json == null || json.length() == 0) {
            return "";
        }
        return json.toString();
    }

    /**
     * Examples: on the date type "123" becomes Long 123 and -5 becomes 0L; on TIPO_INTEGER "12.9"
     * becomes 12L; on TIPO_REAL "abc" becomes 0.0; on TIPO_TESTO Integer 42 becomes "42" and null
     * becomes "". The numeric branches return before the null check below because objToLong and
     * objToDouble map null to 0.
     */
    private Object getAppropriateObj(Object obj) {
        switch (this.tipocampo) {
            case TIPO_DATA_CALENDARIO:
                final long formattedDate = objToLong(obj);
                return formattedDate > 0 ? formattedDate : defaultValueForTipoCampo(this.tipocampo);
            case TIPO_CHECK:
            case TIPO_BIG_INTEGER:
            case TIPO_CUSTOM_BITWISE:
            case TIPO_TENDINA_INTEGER:
            case TIPO_INTEGER:
                return objToLong(obj);
            case TIPO_VALUTA:
            case TIPO_REAL:
            case TIPO_PERCENTUALE:
                return objToDouble(obj);
        }
        if (obj == null)
            return defaultValueForTipoCampo(this.tipocampo);
        return obj.toString();
    }

    public Object defaultValue() {
        return defaultValueForTipoCampo(this.tipocampo);
    }

    /**
     * Uses the stored value only for a non-empty TIPO_COLORE field; otherwise the default "-1" is
     * parsed by objToLong, giving -1. The long is narrowed to int, keeping its low 32 bits.
     */
    public int getObjColore() {
        Object colore = this.tipocampo == TIPO_COLORE && !this.isEmpty() ? this.obj : defaultValueForTipoCampo(TIPO_COLORE);
        return (int)objToLong(colore);
    }

    /**
     * Orders fields by ind alone, so two different fields with equal ind compare as 0.
     */
    @Override
    public int compareTo(SynconeCampo other) {
        if (this.ind < other.ind) {
            return -1;
        } else if (this.ind == other.ind) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Gives "table.field", with "null" in place of a table name that was never set.
     */
    @Override
    public String toString() {
        return this.nometabella + "." + this.nomecampo;
    }

    /**
     * True only when both codes are in GRUPPI_TIPI_CAMPO with the same group; an unmapped code is
     * incompatible even with itself. Example: TIPO_CHECK (GRUPPO_TIPI_NUMERO_INTERO) against
     * TIPO_REAL (GRUPPO_TIPI_NUMERO) gives false.
     */
    public static boolean isGruppoTipoCompatibile(int tipocampo1, int tipocampo2) {
        Integer c1 = SynconeCampo.GRUPPI_TIPI_CAMPO.get(tipocampo1);
        Integer c2 = SynconeCampo.GRUPPI_TIPI_CAMPO.get(tipocampo2);
        return c1 != null && c2 != null && c1.equals(c2);
    }

    /**
     * Never returns null: TIPO_COLORE gets the string "-1", the date type 0L, real types 0.0, the
     * other numeric types 0L and all remaining types "". Each value's class matches what
     * getAppropriateObj produces for that type.
     */
    public static Object defaultValueForTipoCampo(int tipocampo) {
        switch(tipocampo)
        {
            case TIPO_COLORE:
                // Ritorniamo -1 che è il valore di default.
                return String.valueOf(-1);
            case TIPO_DATA_CALENDARIO:
                // 0 è il valore di default
                return 0L;
        }
        
        if (isRealNumber(tipocampo)) {
            return 0.0;
        } else if (isNumber(tipocampo)) {
            return 0L;
        } else {
            return "";
        }
    }

    /**
     * Builds the column definition from the same classification as the value coercion: real types
     * become REAL, other numeric types including the date type INTEGER, everything else TEXT, each
     * NOT NULL with a zero or empty default.
     */
    protected static String getDatabaseDDL(int tipocampo) {
        if (!isNumber(tipocampo)) {
            return "TEXT NOT NULL DEFAULT ''";
        }
        if (isRealNumber(tipocampo)) {
            return "REAL NOT NULL DEFAULT 0.0";
        }
        return "INTEGER NOT NULL DEFAULT 0";
    }

    /**
     * Strings lose everything from the first dot or comma onward before parsing, so "12.75" gives
     * 12 and "-3,5" gives -3 (truncation, not rounding); "12." keeps its dot because the pattern
     * needs a character after it, fails to parse and gives 0. Null, other types and unparsable
     * text give 0, Booleans 1 or 0, and Numbers are truncated by longValue.
     */
    public static long objToLong(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof Boolean) {
            return ((Boolean)obj) ? 1 : 0;
        }
        if (obj instanceof String) {
            try {
                // Rimuove l'eventuale parte decimale prima della conversione
                return Long.valueOf(((String)obj).replaceAll("[.,].+$", ""));
            } catch (NumberFormatException ex) {}
        }
        return 0;
    }

    /**
     * NaN, from a Number or the text "NaN", becomes 0, as do null and text that Double.valueOf
     * rejects, such as "1,5"; infinities pass through unchanged.
     */
    public static double objToDouble(Object obj) {
        if (obj instanceof Number) {
            double d = ((Number)obj).doubleValue();
            if (!Double.isNaN(d))
                return d;
        }
        if (obj instanceof String) {
            try {
                Double d = Double.valueOf((String)obj);
                if (!d.isNaN())
                    return d;
            } catch (NumberFormatException ex) {}
        }
        return 0;
    }

    public static boolean isFileOrImage(int tipocampo) {
        return tipocampo == TIPO_IMMAGINE || tipocampo == TIPO_FILE || tipocampo == TIPO_FIRMA;
    }

    public static boolean isImage(int tipoCampo) {
        return tipoCampo == TIPO_IMMAGINE || tipoCampo == TIPO_FIRMA;
    }

    /**
     * Numeric types are stored as INTEGER or REAL and coerced to Long or Double; the date type
     * counts as numeric, while TIPO_COLORE does not and is kept as text.
     */
    public static boolean isNumber(int tipocampo) {
        return tipocampo == TIPO_INTEGER || 
               tipocampo == TIPO_REAL || 
               tipocampo == TIPO_CHECK || 
               tipocampo == TIPO_PERCENTUALE || 
               tipocampo == TIPO_VALUTA || 
               tipocampo == TIPO_BIG_INTEGER || 
               tipocampo == TIPO_TENDINA_INTEGER || 
               tipocampo == TIPO_CUSTOM_BITWISE || 
               tipocampo == TIPO_DATA_CALENDARIO;
    }

    public static boolean isRealNumber(int tipocampo) {
        return tipocampo == TIPO_REAL || 
               tipocampo == TIPO_PERCENTUALE || 
               tipocampo == TIPO_VALUTA;
    }

    /**
     * True only for TIPO_DATA_CALENDARIO.
     */
    public static boolean isTID(int tipocampo) {
        return tipocampo == TIPO_DATA_CALENDARIO;
    }
}
