/*
 * Saves the activity's four @State fields into an Android Bundle, and restores them from it, using
 * the field names as keys. save stores the parent state first and then these fields. restore reads
 * the fields first and then hands off to the parent. A null bundle means a fresh start, so restore
 * does nothing and the fields keep their initial values.
 */
package info.done.nios4.settaggi;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RipartitoriEditorActivity$$Icepick<T extends info.done.nios4.settaggi.RipartitoriEditorActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.settaggi.RipartitoriEditorActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.rowsInstanceState = H.getParcelableArrayList(state, "rowsInstanceState");
    // The set is stored as a plain Serializable, so reading it back needs a raw HashSet cast.
    target.selectedRowsIndexes = (HashSet) H.getSerializable(state, "selectedRowsIndexes");
    // Stored boxed, so a null index survives the round trip and means no editor cell was open.
    target.editorOpenedRowIndex = H.getBoxedInt(state, "editorOpenedRowIndex");
    target.editorOpenedFieldName = H.getString(state, "editorOpenedFieldName");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelableArrayList(state, "rowsInstanceState", target.rowsInstanceState);
    H.putSerializable(state, "selectedRowsIndexes", target.selectedRowsIndexes);
    H.putBoxedInt(state, "editorOpenedRowIndex", target.editorOpenedRowIndex);
    H.putString(state, "editorOpenedFieldName", target.editorOpenedFieldName);
  }
}
