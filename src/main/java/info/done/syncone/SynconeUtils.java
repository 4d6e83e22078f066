/*
 * Builds and converts record field maps for the sync layer, and handles TID timestamps,
 * coordinates, per-table format info and the next display index. The buildRecord overloads funnel
 * into one method that turns a map of raw values into SynconeCampo objects. It starts from fixed
 * system fields, then adds the table's declared fields, their sub-fields and optional defaults and
 * original values. recordToContentValues goes the other way, turning those objects into typed
 * ContentValues for inserts and updates. A TID is a date written as a 14-digit yyyyMMddHHmmss
 * number, in local time or in GMT depending on the helper used.
 */
package info.done.syncone;

import android.content.ContentValues;

import com.google.android.gms.maps.model.LatLng;

import info.done.nios4.espressioni.Operazionale;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SynconeUtils {

    /**
     * Returns a new random UUID string, used as the record's gguid.
     */
    public static String randomGguid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Copies the ContentValues into a plain map and delegates, with no default filling, no data
     * source and no original values.
     */
    public static Map<String, SynconeCampo> buildRecord(String gguid, List<ContentValues> formatInfoList, ContentValues values, SynconeCampo.Owner owner) {
        Map<String, Object> mapValues = new HashMap<>();

        for (String key : values.keySet()) {
            mapValues.put(key, values.get(key));
        }

        return SynconeUtils.buildRecord(gguid, formatInfoList, mapValues, owner, false, null);
    }

    public static Map<String, SynconeCampo> buildRecord(String gguid, List<ContentValues> formatInfoList, Map<String, Object> values, SynconeCampo.Owner owner, boolean fillDefaultValues, Operazionale.DataSource dataSource) {
        return buildRecord(gguid, formatInfoList, values, null, owner, fillDefaultValues, dataSource);
    }

    /**
     * System fields are added first, so any entry in formatInfoList with the same name is skipped
     * by the containsKey check and cannot change their type. If formatInfoList repeats a
     * fieldname, only the first entry is used. The gguid field takes the gguid argument, not
     * values.get("gguid"). A missing key in values yields a null value for a system field.
     */
    public static Map<String, SynconeCampo> buildRecord(String gguid, List<ContentValues> formatInfoList, Map<String, Object> values, Map<String, Object> originalValues, SynconeCampo.Owner owner, boolean fillDefaultValues, Operazionale.DataSource dataSource) {
        Map<String, SynconeCampo> ret = new HashMap<>();

        // Campi di sistema
        ret.put("gguid", new SynconeCampo("gguid", SynconeCampo.TIPO_TESTO, gguid, owner, gguid));
        ret.put("tid", new SynconeCampo("tid", SynconeCampo.TIPO_BIG_INTEGER, values.get("tid"), owner, gguid));
        ret.put("eli", new SynconeCampo("eli", SynconeCampo.TIPO_CHECK, values.get("eli"), owner, gguid));
        ret.put("arc", new SynconeCampo("arc", SynconeCampo.TIPO_INTEGER, values.get("arc"), owner, gguid));
        ret.put("ut", new SynconeCampo("ut", SynconeCampo.TIPO_TESTO, values.get("ut"), owner, gguid));
        ret.put("ind", new SynconeCampo("ind", SynconeCampo.TIPO_BIG_INTEGER, values.get("ind"), owner, gguid));
        ret.put("exp", new SynconeCampo("exp", SynconeCampo.TIPO_TESTO, values.get("exp"), owner, gguid));
        ret.put("gguidp", new SynconeCampo("gguidp", SynconeCampo.TIPO_TESTO, values.get("gguidp"), owner, gguid));
        ret.put("uta", new SynconeCampo("uta", SynconeCampo.TIPO_TESTO, values.get("uta"), owner, gguid));
        ret.put("tap", new SynconeCampo("tap", SynconeCampo.TIPO_TESTO, values.get("tap"), owner, gguid));
        ret.put("dsp", new SynconeCampo("dsp", SynconeCampo.TIPO_TESTO, values.get("dsp"), owner, gguid));
        ret.put("dsc", new SynconeCampo("dsc", SynconeCampo.TIPO_TESTO, values.get("dsc"), owner, gguid));
        ret.put("dsq1", new SynconeCampo("dsq1", SynconeCampo.TIPO_REAL, values.get("dsq1"), owner, gguid));
        ret.put("dsq2", new SynconeCampo("dsq2", SynconeCampo.TIPO_REAL, values.get("dsq2"), owner, gguid));
        ret.put("utc", new SynconeCampo("utc", SynconeCampo.TIPO_TESTO, values.get("utc"), owner, gguid));
        ret.put("tidc", new SynconeCampo("tidc", SynconeCampo.TIPO_BIG_INTEGER, values.get("tidc"), owner, gguid));

        // Aggiungo i campi definiti per la tabella
        for (ContentValues fieldInfo : formatInfoList) {
            String nomeCampo = fieldInfo.getAsString("fieldname");

            if (!ret.containsKey(nomeCampo)) {

                int tipoCampo = fieldInfo.getAsInteger("fieldtype");
                // The owner passed here is null; it is set at the next setOwner call, after the
                // value is assigned.
                SynconeCampo campoObj = new SynconeCampo(fieldInfo, SynconeCampo.defaultValueForTipoCampo(tipoCampo), null, gguid);

                // Se l'item ha un valore allora lo assegno
                if (values.containsKey(nomeCampo)) {
                    Object o = values.get(nomeCampo);
                    campoObj.setObj(o);
                    campoObj.setOriginalObj(o);
                } else if (fillDefaultValues) {
                    // Altrimenti inizializzo i valori                    
                    Object d = getDefaultObjForCampo(campoObj, dataSource);
                    // A null default leaves the type default from defaultValueForTipoCampo in
                    // place.
                    if (d != null) {
                        campoObj.setObj(d);
                        campoObj.setOriginalObj(d);
                    }
                }
                campoObj.setOwner(owner);

                ret.put(nomeCampo, campoObj);

                // Verifico se il campo e' composto, e in quel caso aggiungo altri oggetti
                Map<String, Integer> subFields = SynconeCampo.CAMPI_COMPOSTI.get(campoObj.getTipoCampo());
                if (subFields != null) {
                    for (Map.Entry<String, Integer> subField : subFields.entrySet()) {
                        // Each sub-field name is its key in CAMPI_COMPOSTI with the parent field
                        // name appended, so key "k" on field "pos" gives "kpos". Sub-fields read
                        // their value only from values and never get defaults.
                        String subFieldName = subField.getKey() + campoObj.getNomeCampo();
                        SynconeCampo sub = new SynconeCampo(subFieldName, subField.getValue().intValue(), values.get(subFieldName), owner, gguid);
                        sub.setNomeTabella(campoObj.getNomeTabella());
                        ret.put(sub.getNomeCampo(), sub);
                    }
                }
            }
        }

        // Se prevedo un record originale, lo assegno come originalObj di ciascun campo

        if (originalValues != null) {
            // Only keys already in the result are updated; extra keys in originalValues are
            // ignored. This runs last, so it replaces the originalObj set from values or defaults
            // above.
            for (String k : originalValues.keySet()) {
                if (ret.containsKey(k))
                    ret.get(k).setOriginalObj(originalValues.get(k));
            }
        }

        return ret;
    }

    /** Restituisce il valore di default per il campo */
    public static Object getDefaultObjForCampo(SynconeCampo campoObj, Operazionale.DataSource dataSource) {
        Object d = null;

        // Types not listed here, such as TIPO_CHECK, never get a default and return null.
        switch (campoObj.getTipoCampo()) {
            case SynconeCampo.TIPO_DATA_CALENDARIO:
            case SynconeCampo.TIPO_REAL:
            case SynconeCampo.TIPO_VALUTA:
            case SynconeCampo.TIPO_PERCENTUALE:
            case SynconeCampo.TIPO_INTEGER:
            case SynconeCampo.TIPO_BIG_INTEGER:
            case SynconeCampo.TIPO_ELENCO_STATI:
            case SynconeCampo.TIPO_TENDINA:
            case SynconeCampo.TIPO_TENDINA_CHECK:
            case SynconeCampo.TIPO_TENDINA_INTEGER:
            case SynconeCampo.TIPO_TESTO:
            case SynconeCampo.TIPO_NOTA:
            case SynconeCampo.TIPO_EMAIL:
            case SynconeCampo.TIPO_TELEFONO:
            case SynconeCampo.TIPO_LINK: {
                JSONObject parametri = campoObj.getJsonParametriOrEmpty();
                String def = parametri.optString("def");

                if (StringUtils.isNotBlank(def)) {

                    // Campo speciale per la data: se il valore e' positivo, uso la data odierna
                    if (campoObj.getTipoCampo() == SynconeCampo.TIPO_DATA_CALENDARIO) {
                        // For a date field, "def" works only as a switch: any positive number
                        // gives the current local-time TID, and zero or a negative number leaves
                        // the result null. The break skips the "$" and literal handling below.
                        long dateValue = SynconeCampo.objToLong(def);
                        if (dateValue > 0) d = Long.valueOf(SynconeUtils.getTidFromDate(new Date()));
                        break;
                    }

                    // A value starting with "$" is resolved through dataSource and stays null when
                    // dataSource is null. For numeric field types, a string result has its commas
                    // turned into dots, so "3,5" becomes "3.5".
                    if (def.startsWith("$")) {
                        if (dataSource != null) {
                            Object v = dataSource.valueForVariable(def);
                            if (v != null && v instanceof String && SynconeCampo.isNumber(campoObj.getTipoCampo()))
                                v = StringUtils.replace((String) v, ",", ".");
                            d = v;
                        }
                    } else {
                        d = def;
                    }
                }
                break;
            }
        }

        return d;
    }

    public static ContentValues recordToContentValues(Collection<SynconeCampo> items) {
        return recordToContentValues(items, null);
    }

    /** Converto un oggetto Record in ContentValues, necessario per le query di inserimento e aggiornamento */
    public static ContentValues recordToContentValues(Collection<SynconeCampo> items, Syncone syncone) {
        // Percent, currency and real fields are stored as Double, while check, integer,
        // big-integer and date fields are stored as Long through objToLong/objToDouble. All other
        // types are stored as the value's string.
        ContentValues cv = new ContentValues();
        for (SynconeCampo i : items) {
            switch (i.getTipoCampo()) {
                case SynconeCampo.TIPO_PERCENTUALE:
                case SynconeCampo.TIPO_VALUTA:
                case SynconeCampo.TIPO_REAL:
                    cv.put(i.getNomeCampo(), Double.valueOf(SynconeCampo.objToDouble(i.getObj())));
                    break;

                case SynconeCampo.TIPO_CHECK:
                case SynconeCampo.TIPO_INTEGER:
                    cv.put(i.getNomeCampo(), Long.valueOf(SynconeCampo.objToLong(i.getObj())));
                    break;
                case SynconeCampo.TIPO_ELENCO_UTENTI: {
                    cv.put(i.getNomeCampo(), i.getObj().toString());
                    if (syncone != null) {
                        // "uta" is reset here and takes precedence over the "uta" system field
                        // itself. It stays "" when the value is empty or no user matches.
                        cv.put("uta", "");
                        if (!i.isEmpty()) {
                            // The username is looked up in so_users, and the first matching row's
                            // id is written into "uta".
                            List<ContentValues> userModel = syncone.modelForTable("so_users", new String[]{"id"}, null, "username = ?", new String[]{i.getObj().toString()});
                            if (!userModel.isEmpty())
                                cv.put("uta", userModel.get(0).getAsInteger("id"));
                        }
                    }
                    break;
                }
                case SynconeCampo.TIPO_BIG_INTEGER:
                case SynconeCampo.TIPO_DATA_CALENDARIO:
                    cv.put(i.getNomeCampo(), Long.valueOf(SynconeCampo.objToLong(i.getObj())));
                    break;

                default:
                    // This makes the user-list field win over the plain "uta" field whatever order
                    // the collection is in. If the list field came first, its "uta" is kept here.
                    // If it comes later, it overwrites "uta" itself.
                    if ("uta".equals(i.getNomeCampo()) && cv.containsKey("uta")) break;
                    cv.put(i.getNomeCampo(), i.getObj().toString());
                    break;
            }
        }
        return cv;
    }

    /** Restituisce una data in base al valore del TID. Se l'input non e' valido, restituisce la data 0 */
    public static Date getDateFromTid(final long tid) {
        try {
            // The TID is printed as a decimal string and parsed in the device's default time zone.
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(String.valueOf(tid));
        } catch (ParseException ex) {
            return new Date(0);
        }
    }

    /** Restituisce il valore intero di una data. Restituisce 0 in caso di data non valida */
    public static long getTidFromDate(final Date date) {
        try {
            // The date is formatted in the default time zone, and the 14-digit result always fits
            // in a long.
            return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Same as getDateFromTid, but the digits are read as GMT.
     */
    public static Date getDateFromTidUTC(final long tid) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.parse(String.valueOf(tid));
        } catch (ParseException ex) {
            return new Date(0);
        }
    }

    /**
     * Same as getTidFromDate, but formatted in GMT, so the same instant gives different digits
     * than the local version unless the zone is GMT.
     */
    public static long getTidFromDateUTC(final Date date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return Long.parseLong(sdf.format(date));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * The current time as a GMT TID, not a local-time one like the date-field default in
     * getDefaultObjForCampo.
     */
    public static long getTidNow() {
        return getTidFromDateUTC(new Date());
    }

    /**
     * The input is trimmed and must be exactly 14 characters. The regex then checks the ranges:
     * year 1800–2199, month 01–12, day 01–31, hour 00–23, and minutes and seconds 00–59. It does
     * not check the day against the month, so day 31 passes for any month.
     */
    public static boolean isProbablyTID(final String value) {
        String stringa = StringUtils.trimToEmpty(value);
        if (stringa.length() != 14) return false;
        return stringa.matches("^((18|19|20|21)[0-9]{2})(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])([0-1][0-9]|2[0-3])([0-5][0-9])([0-5][0-9])$");
    }

    /** Se un record contiene campi Latitudine/Longitudine, restituisce l'oggetto con le coordinate. Il lat/lng deve avere il prefisso in modo da supportare
     * piu' coppie di coordinate nello stesso record */
    public static LatLng getLatLng(ContentValues row, String latLngPrefix) {
        // Prefix "casa" reads the keys "lat_casa" and "lng_casa".
        return getLatLng(row, "lat_" + latLngPrefix, "lng_" + latLngPrefix);
    }

    /** Se un record contiene campi Latitudine/Longitudine, restituisce l'oggetto con le coordinate. Il lat/lng deve avere il prefisso in modo da supportare
     * piu' coppie di coordinate nello stesso record */
    public static LatLng getLatLng(ContentValues row, String latKey, String lngKey) {
        Double lat = row.getAsDouble(latKey);
        Double lng = row.getAsDouble(lngKey);

        // Returns null if either value is missing or unreadable as a double, or if both are
        // exactly 0. A single zero, such as (0, 12.5), is still a valid point.
        return lat != null && lng != null && !(lat == 0 && lng == 0) ? new LatLng(lat, lng) : null;
    }

    /** Costruisce una mappa rapida delle info di formattazione di una tabella. Per esempio
     * {latitudine: {fieldtype: 0, style: {}, param: {}}
     * {testo: {fieldtype: 0, style: {"testo": "rosso", "font-size": "14", "background": "#DDDD00"}, param: {required: true, def: "$CV.foo"}}
     * */
    public static Map<String, Map<String, Object>> buildFormatInfo(Collection<ContentValues> formatInfo) {
        // Rows are keyed by fieldname, so a later row with the same name replaces an earlier one.
        Map<String, Map<String, Object>> map = new HashMap<>();

        String[] cols = new String[]{"style", "param"};
        for (ContentValues v : formatInfo) {
            Map<String, Object> data = new HashMap<>();
            Integer tipoCampo = v.getAsInteger("fieldtype");
            // A missing fieldtype is stored as 0.
            data.put("fieldtype", tipoCampo == null ? 0 : tipoCampo.intValue());

            for (String col : cols) {
                try {
                    data.put(col, new JSONObject(v.getAsString(col)));
                } catch (JSONException ignored) {
                    // Text that fails to parse as JSON becomes an empty object, so readers of
                    // style and param never get a JSONException.
                    data.put(col, new JSONObject());
                }
            }
            map.put(v.getAsString("fieldname"), data);
        }

        return map;
    }

    public static int getNextInd(Syncone SO, String nomeTabella) {
        // Indice di visualizzazione: massimo valore + 1
        ContentValues row = Syncone.getFirst(SO.modelForQuery("SELECT MAX(ind) + 1 AS n FROM " + nomeTabella));
        // On an empty table MAX(ind) is NULL, so n is null and the method returns 1. Otherwise, a
        // max of 7 gives 8.
        Integer n = row == null ? null : row.getAsInteger("n");
        return n != null ? n : 1;
    }
}
