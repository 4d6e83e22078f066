/*
 * Holds the report type codes and builds the SynconeCampo objects shown as report parameter
 * inputs. buildParameterField creates an editable field with a fresh copy of the default JSON
 * style and sets its line count. buildParameterFieldHeader reuses it to make a read-only
 * separator. The separator's name comes from a static counter, and its colour entries are
 * overridden.
 */
package info.done.nios4.report;

import android.content.ContentValues;

import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {

    public static final int REPORT_TYPE_NESSUNO = 0;
    public static final int REPORT_TYPE_SOMMA_VALORI_STAB = 1;
    public static final int REPORT_TYPE_VALORI_SOTTO_TABELLA_STAB = 2;
    public static final int REPORT_TYPE_SOMMA_VALORI = 3;
    public static final int REPORT_TYPE_VALORI_SOTTO_TABELLA = 4;
    public static final int REPORT_TYPE_VALORI_TABELLA_STAB = 5;
    public static final int REPORT_TYPE_VALORI_TABELLA = 6;
    public static final int REPORT_TYPE_SCRIPT = 7;

    /**
     * The fields must hold an integer "reporttype". getAsInteger returns null for a missing key,
     * and intValue would then throw.
     */
    public static boolean isScript(ContentValues fields) {
        return fields.getAsInteger("reporttype").intValue() == REPORT_TYPE_SCRIPT;
    }

    /**
     * getCampoStile parses this text again on every call, so each field gets its own style object
     * that it can change.
     */
    private static final String FIELD_STYLE_DEFAULT = "{\"L\":1,\"TF\":0,\"CDT\":-16777216,\"CDS\":-1,\"CTE\":-12490271,\"CCT\":-16777216,\"CCS\":-1,\"CBO\":-4144960}";

    /**
     * Shared by every header built in the process. It starts at 1, so the first header is named
     * "sep_1".
     */
    private static int buildParameterFieldHeaderCounter = 1;

    public static SynconeCampo buildParameterField(String name, String etichetta, int type, int numLinee, Object value, SynconeCampo.Owner owner) {
        SynconeCampo campo = new SynconeCampo(name, type, value, owner, null);
        campo.setEtichetta(etichetta);
        campo.setPermessiEditazione(Syncone.DEFAULT_MAX_BITMASK);
        campo.setJsonStile(getCampoStile());
        try {
            // L is overwritten with the caller's line count. A JSONException is swallowed, which
            // leaves the default value in place.
            campo.getJsonStileOrEmpty().put("L", numLinee);
        } catch (JSONException x) {/* NOP */}

        return campo;
    }

    public static SynconeCampo buildParameterFieldHeader(String etichetta, SynconeCampo.Owner owner) {
        // The counter is post-incremented, so two calls give "sep_1" and then "sep_2". A header
        // has type 11, one line, a null value and an upper-cased label.
        SynconeCampo campo = buildParameterField("sep_" + buildParameterFieldHeaderCounter++, etichetta.toUpperCase(), 11, 1, null, owner);
        // Zero clears the edit permissions granted by buildParameterField, so the header cannot be
        // edited.
        campo.setPermessiEditazione(0L);
        try {
            campo.getJsonStileOrEmpty().put("CDT", 0xFF37495B);
            campo.getJsonStileOrEmpty().put("CDS", 0xFFDADFE6);
        } catch (JSONException x) {/* NOP */}

        return campo;
    }

    /**
     * If the default text fails to parse, the field gets an empty style instead of none.
     */
    private static JSONObject getCampoStile() {
        try {
            return new JSONObject(FIELD_STYLE_DEFAULT);
        } catch (JSONException x) {/* NOP */}
        return new JSONObject();
    }

}
