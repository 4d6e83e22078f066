/*
 * Links WidgetTabellaAdapter.ViewHolder's date and label fields to the TextViews with ids date and
 * label in an item view, failing when either is missing. unbind clears both fields, and calling it
 * a second time throws IllegalStateException.
 */
package info.done.nios4.moduli.dashboard;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class WidgetTabellaAdapter$ViewHolder_ViewBinding implements Unbinder {
  private WidgetTabellaAdapter.ViewHolder target;

  public WidgetTabellaAdapter$ViewHolder_ViewBinding(WidgetTabellaAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
  }

  @Override
  public void unbind() {
    WidgetTabellaAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
    target.label = null;
  }
}
