/*
 * Wires the slide's proceed button to WelcomeSlideFragment.proceed through a debouncing click
 * listener. unbind detaches the listener once.
 */
package info.done.nios4.welcome;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class WelcomeSlideFragment_ViewBinding implements Unbinder {
  private WelcomeSlideFragment target;

  private View proceedView;

  public WelcomeSlideFragment_ViewBinding(final WelcomeSlideFragment target, View source) {
    this.target = target;

    View view;
    // Each slide layout must contain a view with the proceed id, or binding throws.
    view = Utils.findRequiredView(source, R.id.proceed, "method 'proceed'");
    proceedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.proceed();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind call throws IllegalStateException, because target is cleared on the first.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    proceedView.setOnClickListener(null);
    proceedView = null;
  }
}
