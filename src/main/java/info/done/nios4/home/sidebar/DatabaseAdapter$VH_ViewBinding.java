/*
 * Fills the five view fields of a DatabaseAdapter row holder from its item view and sets them to
 * null again on unbind. Every lookup is required and type-checked. A row layout without one of
 * these ids, or with a different widget type at that id, throws while the holder is being built. A
 * second unbind throws.
 */
package info.done.nios4.home.sidebar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class DatabaseAdapter$VH_ViewBinding implements Unbinder {
  private DatabaseAdapter.VH target;

  public DatabaseAdapter$VH_ViewBinding(DatabaseAdapter.VH target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.seed = Utils.findRequiredViewAsType(source, R.id.seed, "field 'seed'", TextView.class);
    target.check = Utils.findRequiredViewAsType(source, R.id.check, "field 'check'", ImageView.class);
    target.edit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'edit'", ImageView.class);
  }

  @Override
  public void unbind() {
    DatabaseAdapter.VH target = this.target;
    // Clearing target first makes a repeated unbind fail here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
    target.name = null;
    target.seed = null;
    target.check = null;
    target.edit = null;
  }
}
