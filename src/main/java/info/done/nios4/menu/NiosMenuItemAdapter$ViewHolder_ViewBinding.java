/*
 * Finds a menu row's label, tip, icon and arrow views in the inflated row and stores them in the
 * holder; unbind clears them and throws if run twice.
 */
package info.done.nios4.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class NiosMenuItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NiosMenuItemAdapter.ViewHolder target;

  public NiosMenuItemAdapter$ViewHolder_ViewBinding(NiosMenuItemAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup is required, so a row layout missing any of these ids fails here instead of
    // leaving a null field for getView to hit later.
    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
    target.tip = Utils.findRequiredViewAsType(source, R.id.tip, "field 'tip'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.arrow = Utils.findRequiredView(source, R.id.arrow, "field 'arrow'");
  }

  @Override
  public void unbind() {
    NiosMenuItemAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
    target.tip = null;
    target.icon = null;
    target.arrow = null;
  }
}
