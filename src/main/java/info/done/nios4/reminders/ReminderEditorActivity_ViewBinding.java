/*
 * Binds the reminder editor's views and click handlers to the activity in the constructor and
 * releases them in unbind. Each required lookup throws when its id is missing from the layout,
 * using the given description in the message. Every click goes through ButterKnife's
 * DebouncingOnClickListener, which drops a click that follows another too quickly. The clicked
 * views are kept in fields so unbind can remove their listeners.
 */
package info.done.nios4.reminders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

/**
 * Connects the editor layout's views and click handlers to the activity. unbind() undoes both and
 * may run only once.
 */
public class ReminderEditorActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private ReminderEditorActivity target;

  private View viewSaveBtn;

  private View viewActionFlag2Btn;

  private View viewActionPreviousBtn;

  private View viewActionCloseBtn;

  public ReminderEditorActivity_ViewBinding(ReminderEditorActivity target) {
    // Binds against the whole window's decor view, so any view in the activity layout can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  public ReminderEditorActivity_ViewBinding(final ReminderEditorActivity target, View source) {
    this.target = target;

    View view;
    target.panelContentList = Utils.findRequiredViewAsType(source, R.id.panel_content_list, "field 'panelContentList'", RecyclerView.class);
    target.toolbarBottom = Utils.findRequiredView(source, R.id.toolbar_bottom, "field 'toolbarBottom'");
    view = Utils.findRequiredView(source, R.id.save_btn, "method 'saveButton'");
    viewSaveBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_flag2_btn, "method 'showActions'");
    viewActionFlag2Btn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Passes the tapped button on to showActions.
        target.showActions(p0);
      }
    });
    // Previous and close both go back through close().
    view = Utils.findRequiredView(source, R.id.action_previous_btn, "method 'close'");
    viewActionPreviousBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_close_btn, "method 'close'");
    viewActionCloseBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    ReminderEditorActivity target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.panelContentList = null;
    target.toolbarBottom = null;

    // Removing the listeners drops their references to the activity along with the view
    // references.
    viewSaveBtn.setOnClickListener(null);
    viewSaveBtn = null;
    viewActionFlag2Btn.setOnClickListener(null);
    viewActionFlag2Btn = null;
    viewActionPreviousBtn.setOnClickListener(null);
    viewActionPreviousBtn = null;
    viewActionCloseBtn.setOnClickListener(null);
    viewActionCloseBtn = null;
  }
}
