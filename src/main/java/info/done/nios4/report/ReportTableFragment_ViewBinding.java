/*
 * Connects a ReportTableFragment to its inflated layout and later disconnects it. The constructor
 * finds each view by id, stores it in a fragment field, and attaches debounced click listeners
 * that call the fragment's back, close and showActions methods. The three clickable views are also
 * kept here so that unbind can remove their listeners. unbind clears every fragment field and
 * listener, and a second call throws.
 */
package info.done.nios4.report;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;

public class ReportTableFragment_ViewBinding implements Unbinder {
  private ReportTableFragment target;

  /**
   * The back button, kept so unbind can remove its click listener.
   */
  private View view0;

  /**
   * The close button, kept for the same reason.
   */
  private View view1;

  /**
   * The actions view. It has a listener but no fragment field, so this is its only reference.
   */
  private View view2;

  public ReportTableFragment_ViewBinding(final ReportTableFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the layout lacks this id. The description string names the field
    // and method for that error message.
    view = Utils.findRequiredView(source, R.id.back, "field 'toolbarBackButton' and method 'back'");
    target.toolbarBackButton = view;
    view0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "field 'toolbarCloseButton' and method 'close'");
    target.toolbarCloseButton = view;
    view1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.rowsHorizontalScroll = Utils.findRequiredViewAsType(source, R.id.rows_horizontal_scroll, "field 'rowsHorizontalScroll'", CompatHorizontalScrollView.class);
    target.rowsHeader = Utils.findRequiredViewAsType(source, R.id.rows_header, "field 'rowsHeader'", LinearLayout.class);
    target.rowsList = Utils.findRequiredViewAsType(source, R.id.rows, "field 'rowsList'", RecyclerView.class);
    target.chartWrapper = Utils.findRequiredViewAsType(source, R.id.chart_wrapper, "field 'chartWrapper'", FrameLayout.class);
    target.chartContainer = Utils.findRequiredViewAsType(source, R.id.chart, "field 'chartContainer'", FrameLayout.class);
    // The actions view is not stored on the fragment. Only its click is wired.
    view = Utils.findRequiredView(source, R.id.actions, "method 'showActions'");
    view2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed on, unlike back and close, which take no argument.
        target.showActions(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ReportTableFragment target = this.target;
    // target is nulled before the fields are cleared, so any later call hits this check and throws
    // instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarBackButton = null;
    target.toolbarCloseButton = null;
    target.title = null;
    target.rowsHorizontalScroll = null;
    target.rowsHeader = null;
    target.rowsList = null;
    target.chartWrapper = null;
    target.chartContainer = null;

    view0.setOnClickListener(null);
    view0 = null;
    view1.setOnClickListener(null);
    view1 = null;
    view2.setOnClickListener(null);
    view2 = null;
  }
}
