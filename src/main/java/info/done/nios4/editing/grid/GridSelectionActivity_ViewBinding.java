/*
 * Connects a GridSelectionActivity to its layout: the constructor finds the title text view and
 * the close view. It stores the title on the activity and makes the close view call close().
 * unbind() clears both, so the activity stops holding view references. unbind may run only once.
 */
package info.done.nios4.editing.grid;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class GridSelectionActivity_ViewBinding implements Unbinder {
  private GridSelectionActivity target;

  private View closeView;

  public GridSelectionActivity_ViewBinding(GridSelectionActivity target) {
    // Binds against the window's decor view, so the layout must already be set on the activity.
    this(target, target.getWindow().getDecorView());
  }

  public GridSelectionActivity_ViewBinding(final GridSelectionActivity target, View source) {
    this.target = target;

    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    GridSelectionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;

    closeView.setOnClickListener(null);
    closeView = null;
  }
}
