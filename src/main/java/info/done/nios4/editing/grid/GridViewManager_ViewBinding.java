/*
 * Binds a GridViewManager to the views under a given source view. The constructor finds each
 * required view and stores it in the manager's fields. For the toolbar buttons it also attaches a
 * debounced click listener that calls the matching manager method. This class keeps its own
 * reference to each clickable view, so unbind() can detach those listeners after the manager's
 * fields are nulled. unbind() may be called only once; a second call throws because target is
 * already null.
 */
package info.done.nios4.editing.grid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;

public class GridViewManager_ViewBinding implements Unbinder {
  private GridViewManager target;

  /**
   * Held apart from the target's fields, so the listener can still be removed in unbind() after
   * the target reference is cleared.
   */
  private View rowsAddView;

  private View rowsAddTipView;

  private View rowsRemoveView;

  private View rowsMoveDownView;

  private View rowsMoveUpView;

  private View rowsSelectAllView;

  private View rowsFunctionsView;

  private View rowsCommentsView;

  private View rowsRemindersView;

  private View rowsScriptsView;

  /**
   * Unlike the activity binding there is no single-argument constructor, so the caller must supply
   * the root view that holds all these ids. A missing id makes the required lookup throw.
   */
  public GridViewManager_ViewBinding(GridViewManager target, View source) {
    this.target = target;

    View view;
    target.rowsHorizontalScroll = Utils.findRequiredViewAsType(source, R.id.rows_horizontal_scroll, "field 'rowsHorizontalScroll'", CompatHorizontalScrollView.class);
    target.rowsContent = Utils.findRequiredViewAsType(source, R.id.rows_content, "field 'rowsContent'", ViewGroup.class);
    target.rowsHeaderAndToolbar = Utils.findRequiredViewAsType(source, R.id.rows_header_and_toolbar, "field 'rowsHeaderAndToolbar'", ViewGroup.class);
    target.toolbar = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    // One lookup serves both the field and the listener, so the same view object is stored in the
    // target and kept here for unbinding.
    view = Utils.findRequiredView(source, R.id.rows_add, "field 'toolbarRowsAdd' and method 'rowAdd'");
    target.toolbarRowsAdd = view;
    rowsAddView = view;
    // The debounced listener ignores repeated clicks in quick succession, so a fast double tap
    // runs rowAdd once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowAdd();
      }
    });
    // The tip view also triggers rowAdd, so tapping either the add button or its tip adds a row.
    view = Utils.findRequiredView(source, R.id.rows_add_tip, "field 'toolbarRowsAddTip' and method 'rowAdd'");
    // castView checks that the view found above is a TextView before storing it in the target,
    // while the local still keeps the plain View for the listener.
    target.toolbarRowsAddTip = Utils.castView(view, R.id.rows_add_tip, "field 'toolbarRowsAddTip'", TextView.class);
    rowsAddTipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowAdd();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_remove, "field 'toolbarRowsRemove' and method 'rowsRemove'");
    target.toolbarRowsRemove = view;
    rowsRemoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowsRemove();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_move_down, "field 'toolbarRowsMoveDown' and method 'rowsMoveDown'");
    target.toolbarRowsMoveDown = view;
    rowsMoveDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowsMoveDown();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_move_up, "field 'toolbarRowsMoveUp' and method 'rowsMoveUp'");
    target.toolbarRowsMoveUp = view;
    rowsMoveUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowsMoveUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_select_all, "field 'toolbarRowsSelectAll' and method 'rowToggleSelection'");
    target.toolbarRowsSelectAll = view;
    rowsSelectAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowToggleSelection();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_functions, "field 'toolbarRowsFunctions' and method 'rowsAddModificatore'");
    target.toolbarRowsFunctions = view;
    rowsFunctionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // This handler and those for comments, reminders and scripts pass the clicked view, unlike
        // the others, so the manager's method receives the button itself.
        target.rowsAddModificatore(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_comments, "field 'toolbarRowsComments' and method 'rowsAddComment'");
    target.toolbarRowsComments = view;
    rowsCommentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowsAddComment(v);
      }
    });
    // The refresh view is only stored; no click listener is attached here, so it has no entry in
    // unbind's listener cleanup.
    target.toolbarRowsRefresh = Utils.findRequiredView(source, R.id.rows_refresh, "field 'toolbarRowsRefresh'");
    view = Utils.findRequiredView(source, R.id.rows_reminders, "field 'toolbarRowsReminders' and method 'rowsReminders'");
    target.toolbarRowsReminders = view;
    rowsRemindersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowsReminders(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_scripts, "field 'toolbarRowsScripts' and method 'rowsScripts'");
    target.toolbarRowsScripts = view;
    rowsScriptsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rowsScripts(v);
      }
    });
    target.rowsHeader = Utils.findRequiredViewAsType(source, R.id.rows_header, "field 'rowsHeader'", LinearLayout.class);
    target.rowsList = Utils.findRequiredViewAsType(source, R.id.rows, "field 'rowsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GridViewManager target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind fail at the check above instead of nulling the
    // fields twice.
    this.target = null;

    target.rowsHorizontalScroll = null;
    target.rowsContent = null;
    target.rowsHeaderAndToolbar = null;
    target.toolbar = null;
    target.toolbarRowsAdd = null;
    target.toolbarRowsAddTip = null;
    target.toolbarRowsRemove = null;
    target.toolbarRowsMoveDown = null;
    target.toolbarRowsMoveUp = null;
    target.toolbarRowsSelectAll = null;
    target.toolbarRowsFunctions = null;
    target.toolbarRowsComments = null;
    target.toolbarRowsRefresh = null;
    target.toolbarRowsReminders = null;
    target.toolbarRowsScripts = null;
    target.rowsHeader = null;
    target.rowsList = null;

    // Listeners are removed so the views no longer reference the anonymous classes that capture
    // the target.
    rowsAddView.setOnClickListener(null);
    rowsAddView = null;
    rowsAddTipView.setOnClickListener(null);
    rowsAddTipView = null;
    rowsRemoveView.setOnClickListener(null);
    rowsRemoveView = null;
    rowsMoveDownView.setOnClickListener(null);
    rowsMoveDownView = null;
    rowsMoveUpView.setOnClickListener(null);
    rowsMoveUpView = null;
    rowsSelectAllView.setOnClickListener(null);
    rowsSelectAllView = null;
    rowsFunctionsView.setOnClickListener(null);
    rowsFunctionsView = null;
    rowsCommentsView.setOnClickListener(null);
    rowsCommentsView = null;
    rowsRemindersView.setOnClickListener(null);
    rowsRemindersView = null;
    rowsScriptsView.setOnClickListener(null);
    rowsScriptsView = null;
  }
}
