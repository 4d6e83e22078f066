/*
 * Binds an EventsFragment to the views under a source view. It fills the fragment's title, list,
 * empty-list view and bottom toolbar fields, and attaches debounced click handlers: the
 * new-insertion view calls newInsertion() and the close view calls close(). unbind() undoes all of
 * this once, and a second call throws IllegalStateException.
 */
package info.done.nios4.moduli.agenda;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class EventsFragment_ViewBinding implements Unbinder {
  private EventsFragment target;

  private View closeView;

  private View newInsertionView;

  /**
   * The required lookups throw if a view is missing or has the wrong type. Because of that,
   * newInsertionView is never null once construction succeeds, which is why unbind() clears it
   * without a check.
   */
  public EventsFragment_ViewBinding(final EventsFragment target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
    target.listEmpty = Utils.findRequiredView(source, R.id.list_empty, "field 'listEmpty'");
    // Plain findViewById is used here, so toolbarBottom is null when the layout has no such view,
    // and no error is raised.
    target.toolbarBottom = source.findViewById(R.id.toolbar_bottom);
    view = Utils.findRequiredView(source, R.id.new_insertion, "method 'newInsertion'");
    target.newInsertionButton = view;
    newInsertionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.newInsertion();
      }
    });
    // The close view is optional. If it is absent, no listener is set and closeView stays null,
    // which is the case unbind() checks for.
    view = source.findViewById(R.id.close);
    if (view != null) {
      closeView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.close();
        }
      });
    }
  }

  @Override
  public void unbind() {
    EventsFragment target = this.target;
    // The target is nulled first, so a repeated unbind() hits this check instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.list = null;
    target.listEmpty = null;
    target.toolbarBottom = null;
    target.newInsertionButton = null;

    newInsertionView.setOnClickListener(null);
    newInsertionView = null;
    if (closeView != null) {
      closeView.setOnClickListener(null);
      closeView = null;
    }
  }
}
