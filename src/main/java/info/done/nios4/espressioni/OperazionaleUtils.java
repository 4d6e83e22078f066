/*
 * Evaluates a list of table expressions and writes each result into the field named by the
 * expression key, then returns the names of the fields it wrote. The three overloads chain into
 * the last one: the shorter ones pass wrapNames as false and no modifiers. Each field object in
 * campi is changed in place. Fields that have a modifier get a second pass after the raw value is
 * stored.
 */
package info.done.nios4.espressioni;

import info.done.nios4.editing.Modificatore;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public final class OperazionaleUtils {
  /**
   * Risolve tutte le espressioni in TABLE e le scrive in un campo. Ritorna l'elenco dei campi scritti
   */
  public static Set<String> resolveExpressions(List<SynconeTable.Espressione> espressioni, Map<String, SynconeCampo> campi, Operazionale.DataSource dataSource) {
    // Shortest form: expression names are not wrapped and no modifiers are applied.
    return resolveExpressions(espressioni, campi, dataSource, false);
  }

  public static Set<String> resolveExpressions(List<SynconeTable.Espressione> espressioni, Map<String, SynconeCampo> campi, Operazionale.DataSource dataSource, boolean wrapNames) {
    return resolveExpressions(espressioni, campi, dataSource, wrapNames, null);
  }

  /**
   * Only expressions whose key maps to a field in campi are evaluated; others are skipped without
   * a log. Two expressions aimed at the same field both run, and the later value stays, but the
   * result set holds the name once.
   */
  public static Set<String> resolveExpressions(List<SynconeTable.Espressione> espressioni, Map<String, SynconeCampo> campi, Operazionale.DataSource dataSource, boolean wrapNames, ListOrderedMap<String, Modificatore> modificatori) {
    Set<String> risultato = new HashSet<>();
    for (SynconeTable.Espressione espressione : espressioni) {
      String nomeCampo = Operazionale.nomeCampoInChiaveEspressione(espressione.getKey());
      SynconeCampo campo = campi.get(nomeCampo);
      if (campo != null) {
        Object valore;
        Operazionale operazionale;
        Map valoriEspressione = null;
        // The value map is rebuilt for every expression from the fields' current values, so later
        // expressions see results written earlier in this loop. With fields a=2 and b=3 the map is
        // {"[a]":2, "[b]":3}.
        if (wrapNames) {
          valoriEspressione = new HashMap();
          for (String chiaveCampo : campi.keySet()) {
            valoriEspressione.put("[" + chiaveCampo + "]", campi.get(chiaveCampo).getObj());
          }
        }
        operazionale = Operazionale.build(espressione.getExp(), valoriEspressione, dataSource);
        // Numeric field types get the computed value; every other type gets the resolved
        // expression.
        if (SynconeCampo.isNumber(campo.getTipoCampo()))
          valore = operazionale.computeResult();
        else
          valore = operazionale.resolvedExpression();
        // A null result is only logged; it is still written to the field below.
        if (valore == null) {
          Timber.w("ERRORE CALCOLO ESPRESSIONE: %s := %s", espressione.getKey(), espressione.getExp());
        }
        campo.getUserInfo().put("script_skip", true); // FIXME Questa roba non dovrebbe stare qui
        campo.setObj(valore);

        // Applico eventuali modificatori
        if (modificatori != null && modificatori.containsKey(nomeCampo)) {
          Modificatore modificatore = modificatori.get(nomeCampo);
          // TODO Supportare i modificatori che usano espressioni per funzionare
          if (campi.containsKey(modificatore.getCampoModificatore())) {
            // The value just stored is read back as a double and combined with the modifier
            // field's value, taken as a string, through Modificatore.risolvi; that result replaces
            // the field value.
            double valoreDouble = SynconeCampo.objToDouble(campo.getObj());
            String valoreModificatore = campi.get(modificatore.getCampoModificatore()).getObj().toString();
            Timber.v("MODIFICATORE: %s := %.2f %s", nomeCampo, valoreDouble, StringUtils.defaultIfBlank(valoreModificatore, "(empty)"));
            campo.getUserInfo().put("script_skip", true); // FIXME Questa roba non dovrebbe stare qui!
            campo.setObj(Modificatore.risolvi(valoreDouble, valoreModificatore));
          }
        }

        // The name is recorded even when the computed value was null.
        risultato.add(nomeCampo);
      }
    }
    return risultato;
  }
}
