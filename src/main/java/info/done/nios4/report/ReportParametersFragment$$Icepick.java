/*
 * Saves and restores three ReportParametersFragment fields in a Bundle, each under a key prefixed
 * by the helper's class-name string. save writes the superclass state first and then
 * editorOpenedFieldName, editedValues and toolbarBottomVisibility. restore reads them back and
 * then delegates to the superclass, and it does nothing at all when the bundle is null.
 */
package info.done.nios4.report;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ReportParametersFragment$$Icepick<T extends ReportParametersFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.report.ReportParametersFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.editorOpenedFieldName = H.getString(state, "editorOpenedFieldName");
    // The map is stored as a Serializable and cast back to HashMap, so every value put into
    // editedValues must itself be serializable for the save to succeed.
    target.editedValues = (java.util.HashMap) H.getSerializable(state, "editedValues");
    target.toolbarBottomVisibility = H.getBoolean(state, "toolbarBottomVisibility");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "editorOpenedFieldName", target.editorOpenedFieldName);
    H.putSerializable(state, "editedValues", target.editedValues);
    H.putBoolean(state, "toolbarBottomVisibility", target.toolbarBottomVisibility);
  }
}
