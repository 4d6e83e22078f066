/*
 * Copies the activity's four state fields into and out of a Bundle through one shared helper whose
 * keys carry the class-name prefix. restore does nothing on a null Bundle and calls the parent
 * last, while save calls the parent first. It must stay in step with the fields marked @State in
 * the activity.
 */
package info.done.nios4.reminders;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ReminderEditorActivity$$Icepick<T extends ReminderEditorActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper HELPER = new Injector.Helper("info.done.nios4.reminders.ReminderEditorActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.gguid = HELPER.getString(state, "gguid");
    target.isNew = HELPER.getBoolean(state, "isNew");
    target.editorOpenedFieldName = HELPER.getString(state, "editorOpenedFieldName");
    // The value comes back as Serializable, so the cast expects the same HashMap that save stored.
    target.editedValues = (java.util.HashMap) HELPER.getSerializable(state, "editedValues");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putString(state, "gguid", target.gguid);
    HELPER.putBoolean(state, "isNew", target.isNew);
    HELPER.putString(state, "editorOpenedFieldName", target.editorOpenedFieldName);
    HELPER.putSerializable(state, "editedValues", target.editedValues);
  }
}
