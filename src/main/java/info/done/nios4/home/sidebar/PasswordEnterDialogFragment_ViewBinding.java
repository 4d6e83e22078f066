/*
 * Binds the email and password fields of PasswordEnterDialogFragment and routes the confirm button
 * to confirm() through a debounced listener. unbind clears both fields and the listener. Calling
 * unbind a second time throws.
 */
package info.done.nios4.home.sidebar;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class PasswordEnterDialogFragment_ViewBinding implements Unbinder {
  private PasswordEnterDialogFragment target;

  /**
   * Kept here because the fragment has no field for the confirm button, and unbind needs it to
   * remove the listener.
   */
  private View confirmView;

  public PasswordEnterDialogFragment_ViewBinding(final PasswordEnterDialogFragment target, View source) {
    this.target = target;

    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", TextView.class);
    // The id must hold an EditText, because the fragment attaches its editor action listener to
    // it.
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.confirm, "method 'confirm'");
    confirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.confirm();
      }
    });
  }

  @Override
  public void unbind() {
    PasswordEnterDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.email = null;
    target.password = null;

    // Removing the listener drops its reference to the fragment.
    confirmView.setOnClickListener(null);
    confirmView = null;
  }
}
