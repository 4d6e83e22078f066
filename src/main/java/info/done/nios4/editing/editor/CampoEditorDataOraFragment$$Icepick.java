/*
 * Saves and restores the date-time editor's selected tab and chosen date in a Bundle. The keys are
 * prefixed with this class's full name, and the parent injector is chained in both directions.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CampoEditorDataOraFragment$$Icepick<T extends CampoEditorDataOraFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.editor.CampoEditorDataOraFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state, as on first creation, leaves the target's initial field values untouched.
    if (state == null) {
      return;
    }
    target.selectedTab = H.getInt(state, "selectedTab");
    // The Date is stored as a Serializable and cast back on restore.
    target.value = ((Date) H.getSerializable(state, "value"));
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "selectedTab", target.selectedTab);
    H.putSerializable(state, "value", target.value);
  }
}
