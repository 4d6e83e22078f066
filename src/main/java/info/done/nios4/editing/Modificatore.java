package info.done.nios4.editing;

import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.SynconeCampo;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

import timber.log.Timber;

/* Modificatore usato per creare pulsanti di modifica su espressioni a base numerica,
   l'espressione avrà il valore iniziale modificato,
   in base a: descrizione del modificatore, il tipo di modifica e il valore della modifica */

public class Modificatore {

    // Quattro tipi di modifica
    public final static int MODIFICA_PERC_INC = 1;
    /**
     * These are the values accepted by applica as tipo.
     */
    public final static int MODIFICA_PERC_DEC = 2;
    public final static int MODIFICA_AZZERA = 3;
    public final static int MODIFICA_RESET = 4;

    // Descrizione del modificatore
    private String descrizione;

    // Modifica il contenuto di questo campo
    private String campoModificatore;

    // Il contenuto di questo campo viene preso come base per la modifica
    private String campoValore;

    // Carica il modificatore dal JSONObject con le proprietà e ne crea uno nuovo
    public Modificatore(JSONObject json){
        // Missing keys become empty strings.
        descrizione = json.optString("DESC","");
        campoModificatore = Operazionale.nomeCampoInChiaveEspressione(json.optString("CPMOD",""));
        campoValore = Operazionale.nomeCampoInChiaveEspressione(json.optString("CPVAL",""));
    }

    // Ritorna la descrizione del modificatore
    public String getDescrizione(){ return descrizione; }

    // Ritorna il campo che va modificato
    public String getCampoModificatore() { return campoModificatore; }

    // Ritorna il campo che è la base per il calcolo della modifica
    public String getCampoValore() { return campoValore; }

    // Applica questo modificatore usando l'oggetto di contesto per settare il valore nuovo del campo
    public void applica(Map<String, SynconeCampo> context, int tipo, double val){
        SynconeCampo campo = context.get(getCampoModificatore());
        // If the field is not present in the context, nothing changes.
        if (campo==null) return;
        switch (tipo) {
            case MODIFICA_PERC_INC:
                // The step is appended to the existing string, so steps accumulate in order. Trim
                // removes the leading space when the string was empty. Double.toString gives, for
                // example, "PP10.0".
                campo.setObj((campo.getObj().toString() + " PP" + Double.toString(val)).trim());
                break;
            case MODIFICA_PERC_DEC:
                campo.setObj((campo.getObj().toString() + " PM" + Double.toString(val)).trim());
                break;
            case MODIFICA_AZZERA:
                campo.setObj((campo.getObj().toString() + " VV0").trim());
                break;
            case MODIFICA_RESET:
                // This clears every accumulated step.
                campo.setObj("");
                break;
        }
    }

    // Calcola le modifiche ad un valore usando una stringa dati-separati-da-spazio con i seguenti tipi di modifica possibile:
    // PP10  -> aumento del 10%
    // PM10  -> diminuzione del 10%
    // 10    -> diminuzione del 10%
    // +10   -> diminuzione del 10%
    // -10   -> aumento del 10%
    // VV100 -> azzera e mette al suo posto 100
    public static double risolvi(double val, String modifiche){
        // A space is put before each sign, so "10+5" becomes "10 +5" and each part is read as its
        // own step.
        modifiche = modifiche.replaceAll("([+\\-])", " $1");
        try {
            for (String num : StringUtils.split(modifiche.trim(), " ")) {
                // A decimal comma is accepted, so "PP2,5" means 2.5.
                num = num.replaceAll(",", ".");
                // An unsigned number lowers the value. For example, 200 with "10" becomes 180.
                if (NumberUtils.isParsable(num) && !num.substring(0, 1).equals("+") && !num.substring(0, 1).equals("-"))
                    val = val - (val / 100 * Double.parseDouble(num));
                switch (num.substring(0, 1)) {
                    case "+":
                        if (NumberUtils.isParsable(num.substring(1)))
                            val = val - (val / 100 * Double.parseDouble(num.substring(1)));
                        break;
                    case "-":
                        if (NumberUtils.isParsable(num.substring(1)))
                            val = val + (val / 100 * Double.parseDouble(num.substring(1)));
                        break;
                }
                // Steps apply in sequence. For example, 200 with "PP10 PM10" goes to 220, then
                // 198, not back to 200.
                switch (StringUtils.left(num, 2)) {
                    case "PP":
                        val = val + (val / 100 * Double.parseDouble(num.substring(2)));
                        break;
                    case "PM":
                        val = val - (val / 100 * Double.parseDouble(num.substring(2)));
                        break;
                    case "VV":
                        // VV replaces the running value, so later steps act on the new number.
                        val = Double.parseDouble(num.substring(2));
                        break;
                }
            }
        } catch (Exception e) {
            // On the first failure, processing stops. Steps already applied are kept, and that
            // value is returned.
            Timber.w(e, "Errore modificatore");
        }
        return val;
    }

}
