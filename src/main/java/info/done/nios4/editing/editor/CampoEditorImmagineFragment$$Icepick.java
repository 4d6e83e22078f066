/*
 * Saves and restores three of the image editor's fields in a Bundle through the Icepick helper,
 * keyed by a class-specific prefix. Restore reads them only when a Bundle exists and then calls
 * the superclass. Save calls the superclass first and then writes the same three keys.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

// Generated code from Icepick. Do not modify!
public class CampoEditorImmagineFragment$$Icepick<T extends CampoEditorImmagineFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.editor.CampoEditorImmagineFragment$$Icepick.", BUNDLERS);

  @SuppressWarnings("unchecked")
  @Override public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so the fields keep their initial values and the
    // superclass restore is skipped as well.
    if (state == null) {
      return;
    }
    target.valueGGUID = H.getString(state, "valueGGUID");
    target.valueNome = H.getString(state, "valueNome");
    // The cast depends on save having written a HashSet under this same key.
    target.temporaryFilesGGUIDs = (HashSet<String>) H.getSerializable(state, "temporaryFilesGGUIDs");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "valueGGUID", target.valueGGUID);
    H.putString(state, "valueNome", target.valueNome);
    H.putSerializable(state, "temporaryFilesGGUIDs", target.temporaryFilesGGUIDs);
  }
}
