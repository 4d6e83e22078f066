/*
 * Assigns the `title`, `tablelabel`, `date` and `arc` views of a row to the matching fields of
 * `StoricoAdapter.VH`. It throws if any of them is missing from the row layout, and `unbind`
 * clears them again.
 */
package info.done.nios4.editing.dettaglio;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class StoricoAdapter$VH_ViewBinding implements Unbinder {
  private StoricoAdapter.VH target;

  @UiThread
  public StoricoAdapter$VH_ViewBinding(StoricoAdapter.VH target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.tablelabel = Utils.findRequiredViewAsType(source, R.id.tablelabel, "field 'tablelabel'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.arc = Utils.findRequiredView(source, R.id.arc, "field 'arc'");
  }

  @Override
  @CallSuper
  public void unbind() {
    StoricoAdapter.VH target = this.target;
    // `target` is nulled on the first `unbind`, so a second call throws rather than silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.tablelabel = null;
    target.date = null;
    target.arc = null;
  }
}
