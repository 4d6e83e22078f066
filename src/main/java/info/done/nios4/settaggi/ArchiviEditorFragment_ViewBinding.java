/*
 * Connects ArchiviEditorFragment to its layout. The constructor finds each required view, stores
 * it in the fragment's field and attaches a debouncing click listener that calls the matching
 * action method. Each clickable view is also kept in a field here so unbind can detach its
 * listener. unbind clears the fragment's view fields and listeners and may run only once per
 * binding.
 */
package info.done.nios4.settaggi;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ArchiviEditorFragment_ViewBinding implements Unbinder {
  private ArchiviEditorFragment target;

  private View view2131296698;

  private View view2131296710;

  private View view2131296706;

  private View view2131296707;

  public ArchiviEditorFragment_ViewBinding(final ArchiviEditorFragment target, View source) {
    this.target = target;

    View view;
    // A missing id makes the lookup throw, so a layout without these views fails at bind time
    // rather than on first use.
    target.gridContainer = Utils.findRequiredViewAsType(source, R.id.grid_container, "field 'gridContainer'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.rows_add, "field 'toolbarRowsAdd' and method 'add'");
    target.toolbarRowsAdd = view;
    view2131296698 = view;
    // The debouncing listener ignores clicks that arrive too quickly after one another, so a
    // double tap does not open two create dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.add();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_remove, "field 'toolbarRowsRemove' and method 'remove'");
    target.toolbarRowsRemove = view;
    view2131296710 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.remove();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_move_down, "field 'toolbarRowsMoveDown' and method 'moveDown'");
    target.toolbarRowsMoveDown = view;
    view2131296706 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moveDown();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_move_up, "field 'toolbarRowsMoveUp' and method 'moveUp'");
    target.toolbarRowsMoveUp = view;
    view2131296707 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moveUp();
      }
    });
  }

  @Override
  public void unbind() {
    ArchiviEditorFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridContainer = null;
    target.toolbarRowsAdd = null;
    target.toolbarRowsRemove = null;
    target.toolbarRowsMoveDown = null;
    target.toolbarRowsMoveUp = null;

    // Listeners are removed so the views no longer hold the fragment after unbinding.
    view2131296698.setOnClickListener(null);
    view2131296698 = null;
    view2131296710.setOnClickListener(null);
    view2131296710 = null;
    view2131296706.setOnClickListener(null);
    view2131296706 = null;
    view2131296707.setOnClickListener(null);
    view2131296707 = null;
  }
}
