/*
 * Saves and restores the signature editor's file GGUID, file name and editable flag through an
 * Android Bundle using Icepick's helper. Restore does nothing on a null bundle and reads its own
 * fields before handing the bundle to the parent injector.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CampoEditorFirmaFragment$$Icepick<T extends CampoEditorFirmaFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.editor.CampoEditorFirmaFragment$$Icepick.", BUNDLERS);

  public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.valueGGUID = H.getString(state, "valueGGUID");
    target.valueNome = H.getString(state, "valueNome");
    target.editable = H.getBoolean(state, "editable");
    super.restore(target, state);
  }

  /**
   * The parent's fields are written before this class's own.
   */
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "valueGGUID", target.valueGGUID);
    H.putString(state, "valueNome", target.valueNome);
    H.putBoolean(state, "editable", target.editable);
  }
}
