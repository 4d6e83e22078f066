/*
 * Copies four fields of ElenchiEditorActivity into an Android Bundle and back: the list rows, the
 * selected row indexes, and the row index and field name of the cell open in the editor. `save`
 * runs the parent injector first and `restore` runs it last. `restore` does nothing when the
 * bundle is null, which happens on a fresh launch.
 */
package info.done.nios4.settaggi;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ElenchiEditorActivity$$Icepick<T extends ElenchiEditorActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * All reads and writes go through this helper, which holds the class-qualified prefix and the
   * shared bundler map.
   */
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.settaggi.ElenchiEditorActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.rowsInstanceState = H.getParcelableArrayList(state, "rowsInstanceState");
    // `getSerializable` returns a plain Serializable, so the value is cast back to the raw HashSet
    // type of the field.
    target.selectedRowsIndexes = (HashSet) H.getSerializable(state, "selectedRowsIndexes");
    // A boxed Integer is used so that null, meaning no editor was open, survives the round trip.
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
