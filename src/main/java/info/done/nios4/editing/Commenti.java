/*
 * Holds a comment-table definition read from JSON: a description, the name of the comment table,
 * and FROM/TO pairs. aggiungiCommento resolves each pair's FROM expression against a record into
 * text and writes that text into the field named by TO in every supplied field map that contains
 * it.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.SynconeCampo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Commenti {

    private String descrizione;
    private String tabellaCommenti;
    private List<Abbinamento>abbinamenti = new ArrayList<>();

    /**
     * Missing DESC or TAB become empty strings. A missing or non-array ABBI gives no pairs, and
     * array items that are not objects are skipped.
     */
    public Commenti(JSONObject object) {
        descrizione = object.optString("DESC", "");
        tabellaCommenti = object.optString("TAB", "");
        JSONArray arrayAbbinamenti = object.optJSONArray("ABBI");
        if (arrayAbbinamenti != null) {
            for (int i = 0; i < arrayAbbinamenti.length(); i++) {
                JSONObject objectAbbinamento = arrayAbbinamenti.optJSONObject(i);
                if (objectAbbinamento != null) {
                    abbinamenti.add(new Abbinamento(objectAbbinamento));
                }
            }
        }
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getTabellaCommenti() {
        return tabellaCommenti;
    }

    /**
     * Maps that lack the target key are left untouched. When several pairs target the same key,
     * the later pair's value overwrites the earlier one.
     */
    public void aggiungiCommento(Context context, ContentValues record, List<Map<String, SynconeCampo>> commenti) {
          for (Abbinamento abbinamento : abbinamenti) {
              // TO is converted into the key form used by the field maps before lookup.
              String keyTo = Operazionale.nomeCampoInChiaveEspressione(abbinamento.TO);
              String from = Operazionale.stringByReplacingVariableDescription(context, abbinamento.FROM, record, null, null);
              for (Map<String, SynconeCampo> synconeCampoMap : commenti) {
                  SynconeCampo commento = synconeCampoMap.get(keyTo);
                  if (commento != null) {
                      commento.setObj(from);
                  }
              }
          }
    }

    private static class Abbinamento {
        protected String FROM;
        protected String TO;

        public Abbinamento(JSONObject object) {
            // optString without a default yields an empty string when FROM or TO is absent.
            FROM = object.optString("FROM");
            TO = object.optString("TO");
        }
    }

}
