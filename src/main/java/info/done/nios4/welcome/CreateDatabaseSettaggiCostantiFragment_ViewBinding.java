/*
 * Connects CreateDatabaseSettaggiCostantiFragment to its layout. It finds the required main_scroll
 * view and assigns it to the fragment, then attaches a debounced click listener to the proceed
 * view that calls the fragment's proceed. unbind nulls the field, removes the listener and rejects
 * a repeated call.
 */
package info.done.nios4.welcome;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CreateDatabaseSettaggiCostantiFragment_ViewBinding implements Unbinder {
  private CreateDatabaseSettaggiCostantiFragment target;

  /**
   * Held so that unbind can clear the listener on the very view it was set on.
   */
  private View view7f0901a2;

  @UiThread
  public CreateDatabaseSettaggiCostantiFragment_ViewBinding(
      final CreateDatabaseSettaggiCostantiFragment target, View source) {
    this.target = target;

    View view;
    target.mainScroll = Utils.findRequiredViewAsType(source, R.id.main_scroll, "field 'mainScroll'", NestedScrollView.class);
    view = Utils.findRequiredView(source, R.id.proceed, "method 'proceed'");
    view7f0901a2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.proceed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateDatabaseSettaggiCostantiFragment target = this.target;
    // target is nulled right after this check, so a second unbind always fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainScroll = null;

    view7f0901a2.setOnClickListener(null);
    view7f0901a2 = null;
  }
}
