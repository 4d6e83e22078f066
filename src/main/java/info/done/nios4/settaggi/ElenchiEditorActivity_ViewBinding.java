/*
 * Connects an ElenchiEditorActivity to its layout. The constructor looks up each required view in
 * the source hierarchy and stores it in the activity's fields. It also attaches debounced click
 * listeners that forward taps to the activity's row methods (remove, move down, move up, add,
 * toggle selection) and to close. Each view that gets a listener is also kept in a private field
 * so unbind can detach it later. unbind nulls every bound field and listener, and a second call
 * throws IllegalStateException.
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

public class ElenchiEditorActivity_ViewBinding implements Unbinder {
  private ElenchiEditorActivity target;

  /**
   * Kept only so unbind can remove this view's click listener; the next five View fields serve the
   * same purpose for their own views.
   */
  private View view7f0901c6;

  private View view7f0901c2;

  private View view7f0901c3;

  private View view7f0901ba;

  private View view7f0901c8;

  private View view7f09009d;

  /**
   * Uses the window's decor view as the search root, so every bound id must exist somewhere in the
   * activity's whole window.
   */
  public ElenchiEditorActivity_ViewBinding(ElenchiEditorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ElenchiEditorActivity_ViewBinding(final ElenchiEditorActivity target, View source) {
    this.target = target;

    // Reused for each view that gets a click listener: the view is found once, then stored in the
    // activity field (if any), in the private field and given its listener.
    View view;
    // Each findRequired call throws if the id is absent, and the AsType variant also throws if the
    // view is not of the given class. The quoted text names the field or method for that error
    // message.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.rowsHorizontalScroll = Utils.findRequiredViewAsType(source, R.id.rows_horizontal_scroll, "field 'rowsHorizontalScroll'", CompatHorizontalScrollView.class);
    target.rowsContent = Utils.findRequiredViewAsType(source, R.id.rows_content, "field 'rowsContent'", ViewGroup.class);
    target.rowsHeaderAndToolbar = Utils.findRequiredViewAsType(source, R.id.rows_header_and_toolbar, "field 'rowsHeaderAndToolbar'", ViewGroup.class);
    target.toolbar = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    view = Utils.findRequiredView(source, R.id.rows_remove, "field 'toolbarRowsRemove' and method 'rowsRemove'");
    target.toolbarRowsRemove = view;
    view7f0901c6 = view;
    // ButterKnife's debouncing listener ignores further clicks until the current one has been
    // handled, so a quick double tap does not call rowsRemove twice.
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
    // rows_add has no field on the activity, only a handler, so this private field is its only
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
    ElenchiEditorActivity target = this.target;
    // A second unbind fails here with a clear message, rather than later on a null listener field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the binding no longer holds the activity even before the remaining fields
    // are reset.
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

    // Removing each listener drops the anonymous class's reference to the activity, so a view that
    // outlives the binding does not keep the activity reachable.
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
    view7f09009d.setOnClickListener(null);
    view7f09009d = null;
  }
}
