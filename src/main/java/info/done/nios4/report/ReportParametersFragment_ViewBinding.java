/*
 * Connects ReportParametersFragment to its inflated layout. The constructor looks up the four
 * bound views, throwing if any of them is missing, and attaches debounced click listeners that
 * call next() and back(). unbind() undoes this exactly once by clearing the fragment's view fields
 * and removing both listeners; a second call throws IllegalStateException.
 */
package info.done.nios4.report;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ReportParametersFragment_ViewBinding implements Unbinder {
  private ReportParametersFragment target;

  /**
   * Kept so unbind() can detach the listener that calls next().
   */
  private View view7f0a0279;

  /**
   * Kept so unbind() can detach the listener that calls back().
   */
  private View view7f0a0054;

  @UiThread
  public ReportParametersFragment_ViewBinding(final ReportParametersFragment target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.panelContentList = Utils.findRequiredViewAsType(source, R.id.panel_content_list, "field 'panelContentList'", RecyclerView.class);
    target.toolbarBottom = Utils.findRequiredView(source, R.id.toolbar_bottom, "field 'toolbarBottom'");
    view = Utils.findRequiredView(source, R.id.next, "method 'next'");
    view7f0a0279 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    view7f0a0054 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportParametersFragment target = this.target;
    // target is nulled right after this check, which makes any repeated unbind() fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.title = null;
    target.panelContentList = null;
    target.toolbarBottom = null;

    view7f0a0279.setOnClickListener(null);
    view7f0a0279 = null;
    view7f0a0054.setOnClickListener(null);
    view7f0a0054 = null;
  }
}
