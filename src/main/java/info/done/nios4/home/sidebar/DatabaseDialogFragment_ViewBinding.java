/*
 * Binds DatabaseDialogFragment's five view fields from the dialog layout and routes the save and
 * delete buttons to its methods through debounced listeners. The button views are kept in this
 * class, not in the fragment, so unbind can detach their listeners after clearing the fragment's
 * fields. Every id is required, so a missing id throws while binding. A second unbind throws.
 */
package info.done.nios4.home.sidebar;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class DatabaseDialogFragment_ViewBinding implements Unbinder {
  private DatabaseDialogFragment target;

  /**
   * Needed only by unbind to remove the save and delete listeners.
   */
  private View saveView;
  private View deleteView;

  public DatabaseDialogFragment_ViewBinding(final DatabaseDialogFragment target, View source) {
    this.target = target;

    target.nameWrapper = Utils.findRequiredView(source, R.id.name_wrapper, "field 'nameWrapper'");
    target.nameLabel = Utils.findRequiredViewAsType(source, R.id.name_label, "field 'nameLabel'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.adminWrapper = Utils.findRequiredView(source, R.id.admin_wrapper, "field 'adminWrapper'");
    // The id must hold an EditText, because the fragment reads the typed label from it.
    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.save, "method 'save'");
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.save();
      }
    });
    // The local view variable is reused, which is why the save button was stored in saveView
    // before this line.
    view = Utils.findRequiredView(source, R.id.delete, "method 'delete'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.delete();
      }
    });
  }

  @Override
  public void unbind() {
    DatabaseDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameWrapper = null;
    target.nameLabel = null;
    target.name = null;
    target.adminWrapper = null;
    target.label = null;

    // Removing the listeners drops their reference to the fragment held by the anonymous classes.
    saveView.setOnClickListener(null);
    saveView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
  }
}
