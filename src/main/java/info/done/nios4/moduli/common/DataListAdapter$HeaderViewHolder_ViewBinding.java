/*
 * Binds the label TextView of a DataListAdapter header holder from its item view, and fails if
 * that view is missing or is not a TextView. unbind() nulls the label and throws if it is called a
 * second time.
 */
package info.done.nios4.moduli.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class DataListAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private DataListAdapter.HeaderViewHolder target;

  public DataListAdapter$HeaderViewHolder_ViewBinding(DataListAdapter.HeaderViewHolder target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
  }

  @Override
  public void unbind() {
    DataListAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
  }
}
