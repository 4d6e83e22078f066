/*
 * Binds ElenchiFragment's list field to the ListView with id list inside the given view. unbind
 * clears that field and throws IllegalStateException if called a second time.
 */
package info.done.nios4.settaggi;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ElenchiFragment_ViewBinding implements Unbinder {
  private ElenchiFragment target;

  public ElenchiFragment_ViewBinding(ElenchiFragment target, View source) {
    this.target = target;

    // Throws if the view is missing or is not a ListView.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
  }

  @Override
  public void unbind() {
    ElenchiFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}
