/*
 * Copies the file editor's GGUID, file name, set of imported temporary GGUIDs and pending file
 * action into an Android Bundle and back through Icepick's helper, which prefixes each key with
 * the class-name string given to it. A null bundle restores nothing and leaves the field defaults
 * in place.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CampoEditorFileFragment$$Icepick<T extends CampoEditorFileFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.editor.CampoEditorFileFragment$$Icepick.", BUNDLERS);

  public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.valueGGUID = H.getString(state, "valueGGUID");
    target.valueNome = H.getString(state, "valueNome");
    // The set and the enum travel as Serializable values and are cast back on restore.
    target.temporaryFilesGGUIDs = (HashSet) H.getSerializable(state, "temporaryFilesGGUIDs");
    target.fileReadyAction = (CampoEditorFileFragment.FileReadyAction) H.getSerializable(state, "fileReadyAction");
    super.restore(target, state);
  }

  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "valueGGUID", target.valueGGUID);
    H.putString(state, "valueNome", target.valueNome);
    H.putSerializable(state, "temporaryFilesGGUIDs", target.temporaryFilesGGUIDs);
    H.putSerializable(state, "fileReadyAction", target.fileReadyAction);
  }
}
