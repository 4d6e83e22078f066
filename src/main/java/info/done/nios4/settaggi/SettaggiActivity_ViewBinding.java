/*
 * Connects SettaggiActivity to its layout: it looks up the add button and the tabs view into the
 * activity's fields. It also wires the add and close buttons to the activity's add() and close()
 * through ButterKnife's debouncing click listener. unbind clears those fields and listeners.
 */
package info.done.nios4.settaggi;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import info.done.nios4.R;

public class SettaggiActivity_ViewBinding implements Unbinder {
  private SettaggiActivity target;

  private View view7f090047;

  private View view7f09009d;

  public SettaggiActivity_ViewBinding(SettaggiActivity target) {
    // Uses the window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public SettaggiActivity_ViewBinding(final SettaggiActivity target, View source) {
    this.target = target;

    View view;
    // Fails with this description when the id is not found under source.
    view = Utils.findRequiredView(source, R.id.add, "field 'add' and method 'add'");
    target.add = view;
    view7f090047 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.add();
      }
    });
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view7f09009d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    SettaggiActivity target = this.target;
    // Because target is nulled below, a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.add = null;
    target.tabs = null;

    view7f090047.setOnClickListener(null);
    view7f090047 = null;
    view7f09009d.setOnClickListener(null);
    view7f09009d = null;
  }
}
