/*
 * Fills NiosMenuDialog's menu view and vertical padding from an inflated view, and clears the view
 * reference on unbind; a second unbind throws.
 */
package info.done.nios4.menu;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class NiosMenuDialog_ViewBinding implements Unbinder {
  private NiosMenuDialog target;

  public NiosMenuDialog_ViewBinding(NiosMenuDialog target, View source) {
    this.target = target;

    // The view is looked up as optional, so a layout without this id leaves menuView null instead
    // of failing.
    target.menuView = Utils.findOptionalViewAsType(source, R.id.menu, "field 'menuView'", NiosMenuView.class);
    target.verticalPadding = source.getContext().getResources().getDimensionPixelSize(R.dimen.menu_vertical_padding);
  }

  @Override
  public void unbind() {
    NiosMenuDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuView = null;
  }
}
