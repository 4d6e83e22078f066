/*
 * Copies the fragment's sub flag and its two selected records into a Bundle and reads them back,
 * so the chosen table level and records survive recreation. The fragment calls save from
 * onSaveInstanceState and restore when its view is created, both through Icepick.
 */
package info.done.nios4.editing.editor;

import android.content.ContentValues;
import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CampoEditorSottotabellaFragment$$Icepick<T extends CampoEditorSottotabellaFragment>
    extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.editor.CampoEditorSottotabellaFragment$$Icepick.", BUNDLERS);

  @SuppressWarnings({ "unchecked", "deprecation" })
  @Override public void restore(T target, Bundle state) {
    // A null state means the fragment is opening for the first time, so the field defaults stay.
    if (state == null) {
      return;
    }
    target.sub = H.getBoolean(state, "sub");
    target.selectedRecord = (ContentValues) H.getParcelable(state, "selectedRecord");
    target.selectedRecordSub = (ContentValues) H.getParcelable(state, "selectedRecordSub");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass entries are written first, and then this class's three keys are added to the
    // same Bundle.
    super.save(target, state);
    H.putBoolean(state, "sub", target.sub);
    H.putParcelable(state, "selectedRecord", target.selectedRecord);
    H.putParcelable(state, "selectedRecordSub", target.selectedRecordSub);
  }
}
