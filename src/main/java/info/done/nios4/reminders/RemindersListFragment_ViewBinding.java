/*
 * Connects RemindersListFragment's view fields and click handlers to a root view. The constructor
 * looks up each id with findRequiredView, stores the view in the fragment, and wraps the handlers
 * in DebouncingOnClickListener. It keeps its own references to the five clickable views. unbind
 * clears the fragment's fields and detaches those listeners, and it may run only once.
 */
package info.done.nios4.reminders;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class RemindersListFragment_ViewBinding implements Unbinder {
  private RemindersListFragment target;

  /**
   * These references to the clickable views are kept so unbind can remove their listeners after
   * the fragment's fields are cleared.
   */
  private View view7f090182;

  private View view7f090112;

  private View view7f090113;

  private View view7f090114;

  private View view7f090257;

  public RemindersListFragment_ViewBinding(final RemindersListFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method involved, for the failure raised when the
    // id is not found.
    view = Utils.findRequiredView(source, R.id.new_insertion, "field 'newInsertionButton' and method 'newInsertion'");
    target.newInsertionButton = view;
    view7f090182 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.newInsertion();
      }
    });
    target.unavailableWrapper = Utils.findRequiredView(source, R.id.unavailable_wrapper, "field 'unavailableWrapper'");
    target.remindersWrapper = Utils.findRequiredView(source, R.id.reminders_wrapper, "field 'remindersWrapper'");
    // The ListView is also checked against its expected type.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
    view = Utils.findRequiredView(source, R.id.filter_all, "field 'filterAll' and method 'filterClick'");
    target.filterAll = view;
    view7f090112 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The three filter tabs share filterClick, which tells them apart by the clicked view's
        // id.
        target.filterClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_future, "field 'filterFuture' and method 'filterClick'");
    target.filterFuture = view;
    view7f090113 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.filterClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_past, "field 'filterPast' and method 'filterClick'");
    target.filterPast = view;
    view7f090114 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.filterClick(p0);
      }
    });
    // This view only gets a click handler and has no matching fragment field.
    view = Utils.findRequiredView(source, R.id.unavailable_link, "method 'unavailableLink'");
    view7f090257 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.unavailableLink();
      }
    });
  }

  @Override
  public void unbind() {
    RemindersListFragment target = this.target;
    // A second unbind is rejected, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.newInsertionButton = null;
    target.unavailableWrapper = null;
    target.remindersWrapper = null;
    target.list = null;
    target.filterAll = null;
    target.filterFuture = null;
    target.filterPast = null;

    // Listeners are removed from the stored views so they no longer call into the fragment.
    view7f090182.setOnClickListener(null);
    view7f090182 = null;
    view7f090112.setOnClickListener(null);
    view7f090112 = null;
    view7f090113.setOnClickListener(null);
    view7f090113 = null;
    view7f090114.setOnClickListener(null);
    view7f090114 = null;
    view7f090257.setOnClickListener(null);
    view7f090257 = null;
  }
}
