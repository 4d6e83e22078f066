/*
 * Binds the fragment's grid container and refresh button from the inflated view, and routes clicks
 * on the button to target.refreshButton(). unbind clears both fields and the click listener. It
 * works once per binding, and a second call throws IllegalStateException.
 */
package info.done.nios4.settaggi;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ContatoriEditorFragment_ViewBinding implements Unbinder {
  private ContatoriEditorFragment target;

  private View refreshView;

  public ContatoriEditorFragment_ViewBinding(final ContatoriEditorFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the layout, and the quoted text names the
    // field in that error.
    view = Utils.findRequiredView(source, R.id.grid_container, "field 'gridContainer'");
    target.gridContainer = Utils.castView(view, R.id.grid_container, "field 'gridContainer'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.refresh_button, "field 'refreshButton' and method 'refreshButton'");
    target.refreshButton = view;
    refreshView = view;
    // The debouncing listener ignores rapid repeat clicks, so one tap runs refreshButton only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refreshButton();
      }
    });
  }

  @Override
  public void unbind() {
    ContatoriEditorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridContainer = null;
    target.refreshButton = null;

    refreshView.setOnClickListener(null);
    refreshView = null;
  }
}
