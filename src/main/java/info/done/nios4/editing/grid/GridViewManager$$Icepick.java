/*
 * Copies a GridViewManager's row selection, open-editor position, checkbox display and toolbar
 * visibility flags into and out of an Android Bundle through Icepick's Injector helper. save lets
 * the superclass write first and then writes nine keys. restore reads the same nine keys and then
 * lets the superclass restore its part. Key names and value types in the two methods must stay in
 * step, or a restored field comes back empty or with the wrong type.
 */
package info.done.nios4.editing.grid;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GridViewManager$$Icepick<T extends GridViewManager> extends Injector.Object<T> {
  /**
   * No bundlers are added to this map, so every field goes through the helper's built-in typed
   * getters and putters.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  /**
   * The class-name prefix keeps these keys apart from any other keys written into the same Bundle.
   */
  private static final Injector.Helper helper = new Injector.Helper("info.done.nios4.editing.grid.GridViewManager$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the target keeps its field defaults, for example
    // toolbarRemindersVisibility stays false.
    if (state == null) {
      return;
    }
    // The set is stored as a Serializable, so it is read back through an unchecked cast to HashSet
    // of Integer.
    target.selectedRowsIndexes = (HashSet<Integer>) helper.getSerializable(state, "selectedRowsIndexes");
    // The boxed getter keeps a saved null, meaning no editor was open, as null rather than turning
    // it into 0.
    target.editorOpenedRowIndex = (java.lang.Integer) helper.getBoxedInt(state, "editorOpenedRowIndex");
    target.editorOpenedFieldName = (java.lang.String) helper.getString(state, "editorOpenedFieldName");
    target.showSelectCheckboxes = (boolean) helper.getBoolean(state, "showSelectCheckboxes");
    target.toolbarAddVisibility = (boolean) helper.getBoolean(state, "toolbarAddVisibility");
    target.toolbarRemoveVisibility = (boolean) helper.getBoolean(state, "toolbarRemoveVisibility");
    target.toolbarMoveVisibility = (boolean) helper.getBoolean(state, "toolbarMoveVisibility");
    target.toolbarSelectAllVisibility = (boolean) helper.getBoolean(state, "toolbarSelectAllVisibility");
    target.toolbarRemindersVisibility = (boolean) helper.getBoolean(state, "toolbarRemindersVisibility");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putSerializable(state, "selectedRowsIndexes", target.selectedRowsIndexes);
    helper.putBoxedInt(state, "editorOpenedRowIndex", target.editorOpenedRowIndex);
    helper.putString(state, "editorOpenedFieldName", target.editorOpenedFieldName);
    helper.putBoolean(state, "showSelectCheckboxes", target.showSelectCheckboxes);
    helper.putBoolean(state, "toolbarAddVisibility", target.toolbarAddVisibility);
    helper.putBoolean(state, "toolbarRemoveVisibility", target.toolbarRemoveVisibility);
    helper.putBoolean(state, "toolbarMoveVisibility", target.toolbarMoveVisibility);
    helper.putBoolean(state, "toolbarSelectAllVisibility", target.toolbarSelectAllVisibility);
    helper.putBoolean(state, "toolbarRemindersVisibility", target.toolbarRemindersVisibility);
  }
}
