/*
 * Holds one panel of fields: a title, the ordered fields to show, and the names of fields to skip,
 * which PannelloAdapter checks against each field's name.
 */
package info.done.nios4.editing.dettaglio;

import info.done.syncone.SynconeCampo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Pannello {

  public String title;
  public List<SynconeCampo> rows;
  public Set<String> hidden;

  public Pannello() {
    title = "";
    rows = new ArrayList<>();
    hidden = new HashSet<>();
  }

  public Pannello(List<SynconeCampo> campi) {
    this();
    rows.addAll(campi);
  }

}
