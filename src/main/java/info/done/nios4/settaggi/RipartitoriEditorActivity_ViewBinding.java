/*
 * Connects a RipartitoriEditorActivity to its layout. Required views are looked up in the source
 * hierarchy and stored in the activity's fields. Debounced click listeners forward taps to
 * rowsRemove, rowsMoveDown, rowsMoveUp, rowAdd, rowToggleSelection, actions and close. It also
 * binds a toolbarBottom field and an actions button whose handler receives the clicked view. Each
 * view with a listener is also held in a private field. unbind nulls the activity's fields,
 * detaches all seven listeners and throws IllegalStateException if called again.
 */
package info.done.nios4.settaggi;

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

public class RipartitoriEditorActivity_ViewBinding implements Unbinder {
  private RipartitoriEditorActivity target;

  /**
   * Kept only so unbind can remove this view's click listener; the other six private View fields
   * below do the same for their views.
   */
  private View view7f0901c6;

  private View view7f0901c2;

  private View view7f0901c3;

  private View view7f0901ba;

  private View view7f0901c8;

  private View view7f090044;

  private View view7f09009d;

  public RipartitoriEditorActivity_ViewBinding(RipartitoriEditorActivity target) {
    // Searches the whole window through its decor view, so every bound id must be present in the
    // activity's window.
    this(target, target.getWindow().getDecorView());
  }

  public RipartitoriEditorActivity_ViewBinding(final RipartitoriEditorActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view has a different class; the
    // quoted text names the field in that error.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.rowsHorizontalScroll = Utils.findRequiredViewAsType(source, R.id.rows_horizontal_scroll, "field 'rowsHorizontalScroll'", CompatHorizontalScrollView.class);
    target.rowsContent = Utils.findRequiredViewAsType(source, R.id.rows_content, "field 'rowsContent'", ViewGroup.class);
    target.rowsHeaderAndToolbar = Utils.findRequiredViewAsType(source, R.id.rows_header_and_toolbar, "field 'rowsHeaderAndToolbar'", ViewGroup.class);
    target.toolbar = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    view = Utils.findRequiredView(source, R.id.rows_remove, "field 'toolbarRowsRemove' and method 'rowsRemove'");
    target.toolbarRowsRemove = view;
    view7f0901c6 = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap removes rows only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rowsRemove();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_move_down, "field 'toolbarRowsMoveDown' and method 'rowsMoveDown'");
    target.toolbarRowsMoveDown = view;
    view7f0901c2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rowsMoveDown();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_move_up, "field 'toolbarRowsMoveUp' and method 'rowsMoveUp'");
    target.toolbarRowsMoveUp = view;
    view7f0901c3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rowsMoveUp();
      }
    });
    target.rowsHeader = Utils.findRequiredViewAsType(source, R.id.rows_header, "field 'rowsHeader'", LinearLayout.class);
    target.rowsList = Utils.findRequiredViewAsType(source, R.id.rows, "field 'rowsList'", RecyclerView.class);
    // toolbarBottom gets no listener, so it is cleared only through the activity field in unbind.
    target.toolbarBottom = Utils.findRequiredView(source, R.id.toolbar_bottom, "field 'toolbarBottom'");
    // rows_add binds only a handler and no activity field, so this private field is its only
    // reference.
    view = Utils.findRequiredView(source, R.id.rows_add, "method 'rowAdd'");
    view7f0901ba = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rowAdd();
      }
    });
    view = Utils.findRequiredView(source, R.id.rows_select_all, "method 'rowToggleSelection'");
    view7f0901c8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rowToggleSelection();
      }
    });
    view = Utils.findRequiredView(source, R.id.actions, "method 'actions'");
    view7f090044 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Unlike the other handlers, actions receives the tapped view p0.
        target.actions(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view7f09009d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    RipartitoriEditorActivity target = this.target;
    // A repeated unbind stops here instead of failing on listener fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field resets so the binding stops holding the activity.
    this.target = null;

    target.titleView = null;
    target.rowsHorizontalScroll = null;
    target.rowsContent = null;
    target.rowsHeaderAndToolbar = null;
    target.toolbar = null;
    target.toolbarRowsRemove = null;
    target.toolbarRowsMoveDown = null;
    target.toolbarRowsMoveUp = null;
    target.rowsHeader = null;
    target.rowsList = null;
    target.toolbarBottom = null;

    // Detaching each listener drops the anonymous class's reference to the activity, so a
    // surviving view does not keep the activity reachable.
    view7f0901c6.setOnClickListener(null);
    view7f0901c6 = null;
    view7f0901c2.setOnClickListener(null);
    view7f0901c2 = null;
    view7f0901c3.setOnClickListener(null);
    view7f0901c3 = null;
    view7f0901ba.setOnClickListener(null);
    view7f0901ba = null;
    view7f0901c8.setOnClickListener(null);
    view7f0901c8 = null;
    view7f090044.setOnClickListener(null);
    view7f090044 = null;
    view7f09009d.setOnClickListener(null);
    view7f09009d = null;
  }
}
