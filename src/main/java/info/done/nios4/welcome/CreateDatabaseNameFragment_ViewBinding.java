/*
 * Connects CreateDatabaseNameFragment to its layout. The constructor finds the title, message and
 * name views by id and stores them in the fragment's fields, then gives the proceed view a
 * debounced click listener that calls the fragment's proceed. unbind reverses all of this by
 * nulling the fields and removing the listener, and it may run only once per binding.
 */
package info.done.nios4.welcome;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CreateDatabaseNameFragment_ViewBinding implements Unbinder {
  private CreateDatabaseNameFragment target;

  /**
   * Held so that unbind can detach the listener from the same view it was set on.
   */
  private View view7f0901a2;

  @UiThread
  public CreateDatabaseNameFragment_ViewBinding(final CreateDatabaseNameFragment target,
      View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", EditText.class);
    view = Utils.findRequiredView(source, R.id.proceed, "method 'proceed'");
    view7f0901a2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.proceed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateDatabaseNameFragment target = this.target;
    // A second unbind call fails here, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.message = null;
    target.name = null;

    view7f0901a2.setOnClickListener(null);
    view7f0901a2 = null;
  }
}
