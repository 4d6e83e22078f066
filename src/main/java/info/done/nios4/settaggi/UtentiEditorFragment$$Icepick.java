/*
 * Writes five fields of an UtentiEditorFragment into a Bundle and reads them back, through the
 * Icepick Injector helper H. save stores the parent's state first and then the fields, while
 * restore reads the fields first and then hands on to the parent. Each field is stored under its
 * own field name as the key.
 */
package info.done.nios4.settaggi;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class UtentiEditorFragment$$Icepick<T extends UtentiEditorFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.settaggi.UtentiEditorFragment$$Icepick.", BUNDLERS);

  @Override 
  public void restore(T target, Bundle state) {
    // A null bundle leaves every field at its initial value, for example selectedRowIndex stays
    // -1.
    if (state == null) {
      return;
    }
    target.rowsRemovedGGUID = H.getStringArrayList(state, "rowsRemovedGGUID");
    target.rowsInstanceState = H.getParcelableArrayList(state, "rowsInstanceState");
    target.selectedRowIndex = H.getInt(state, "selectedRowIndex");
    // The boxed getter keeps a null editorOpenedRowIndex as null, which the fragment reads as no
    // editor open.
    target.editorOpenedRowIndex = H.getBoxedInt(state, "editorOpenedRowIndex");
    target.editorOpenedFieldName = H.getString(state, "editorOpenedFieldName");
    super.restore(target, state);
  }

  @Override 
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putStringArrayList(state, "rowsRemovedGGUID", target.rowsRemovedGGUID);
    H.putParcelableArrayList(state, "rowsInstanceState", target.rowsInstanceState);
    H.putInt(state, "selectedRowIndex", target.selectedRowIndex);
    H.putBoxedInt(state, "editorOpenedRowIndex", target.editorOpenedRowIndex);
    H.putString(state, "editorOpenedFieldName", target.editorOpenedFieldName);
  }

  public UtentiEditorFragment$$Icepick() {
  }
}
