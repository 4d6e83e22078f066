/*
 * Binds the dashboard fragment's wrapper and bottom toolbar, and wires the actions view's
 * debounced click to showActions. The actions view is held here only so unbind, allowed once, can
 * detach its listener after nulling the fragment's fields.
 */
package info.done.nios4.moduli;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ModuloDashboardFragment_ViewBinding implements Unbinder {
  private ModuloDashboardFragment target;

  private View view2131361925;

  /**
   * Both lookups are required, so the layout must contain these ids or construction throws.
   */
  public ModuloDashboardFragment_ViewBinding(final ModuloDashboardFragment target, View source) {
    this.target = target;

    View view;
    target.dashboardWrapper = Utils.findRequiredViewAsType(source, R.id.dashboard_wrapper, "field 'dashboardWrapper'", FrameLayout.class);
    target.toolbarBottom = Utils.findRequiredView(source, R.id.toolbar_bottom, "field 'toolbarBottom'");
    view = Utils.findRequiredView(source, R.id.actions, "method 'showActions'");
    view2131361925 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showActions(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ModuloDashboardFragment target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dashboardWrapper = null;
    target.toolbarBottom = null;

    view2131361925.setOnClickListener(null);
    view2131361925 = null;
  }
}
