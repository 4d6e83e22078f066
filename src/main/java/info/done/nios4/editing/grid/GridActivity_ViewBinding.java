/*
 * Connects GridActivity's titleView to the R.id.title view and routes clicks on R.id.close to
 * close() through a DebouncingOnClickListener. unbind clears both links.
 */
package info.done.nios4.editing.grid;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class GridActivity_ViewBinding implements Unbinder {
  private GridActivity target;

  private View view7f09009d;

  public GridActivity_ViewBinding(GridActivity target) {
    // Without an explicit root, views are searched for under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public GridActivity_ViewBinding(final GridActivity target, View source) {
    this.target = target;

    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view7f09009d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    GridActivity target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;

    view7f09009d.setOnClickListener(null);
    view7f09009d = null;
  }
}
