/*
 * Connects DettaglioActivity's title field and close button to its layout: the constructor looks
 * both up under the given root, failing if either is missing, and wires a debounced click to
 * close(); unbind detaches them.
 */
package info.done.nios4.editing.dettaglio;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class DettaglioActivity_ViewBinding implements Unbinder {
  private DettaglioActivity target;

  private View viewClose;

  public DettaglioActivity_ViewBinding(DettaglioActivity target) {
    // Uses the window's decor view as the root for the lookups.
    this(target, target.getWindow().getDecorView());
  }

  public DettaglioActivity_ViewBinding(final DettaglioActivity target, View source) {
    this.target = target;

    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    viewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    DettaglioActivity target = this.target;
    // A second unbind throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;

    viewClose.setOnClickListener(null);
    viewClose = null;
  }
}
