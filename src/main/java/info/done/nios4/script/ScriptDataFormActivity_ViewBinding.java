/*
 * Binds the activity's title text view and list to its fields, and wires the confirm and close
 * views to its confirm() and close() methods through debouncing click listeners. The one-argument
 * constructor looks the views up in the window's decor view. unbind() undoes each of these steps
 * and may run only once.
 */
package info.done.nios4.script;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ScriptDataFormActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(); a null value means the bindings were already released.
   */
  private ScriptDataFormActivity target;

  /**
   * Kept so unbind() can detach the confirm listener and drop the view.
   */
  private View view7f0a0101;

  private View view7f0a00f8;

  public ScriptDataFormActivity_ViewBinding(ScriptDataFormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ScriptDataFormActivity_ViewBinding(final ScriptDataFormActivity target, View source) {
    this.target = target;

    View view;
    // These lookups throw if the id is absent or the view has another type, so a layout without
    // these views fails at construction.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.confirm, "method 'confirm'");
    view7f0a0101 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.confirm();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view7f0a00f8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    ScriptDataFormActivity target = this.target;
    // A second call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.list = null;

    view7f0a0101.setOnClickListener(null);
    view7f0a0101 = null;
    view7f0a00f8.setOnClickListener(null);
    view7f0a00f8 = null;
  }
}
