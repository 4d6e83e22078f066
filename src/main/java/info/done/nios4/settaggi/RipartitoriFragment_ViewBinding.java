/*
 * Binds RipartitoriFragment's list field to the ListView with id list in the given view. unbind
 * clears that field and throws IllegalStateException if called twice.
 */
package info.done.nios4.settaggi;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class RipartitoriFragment_ViewBinding implements Unbinder {
  private RipartitoriFragment target;

  public RipartitoriFragment_ViewBinding(RipartitoriFragment target, View source) {
    this.target = target;

    // Throws if the view is absent or is not a ListView.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
  }

  @Override
  public void unbind() {
    RipartitoriFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}
