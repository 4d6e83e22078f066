/*
 * Binds WelcomeSignupFragment's text, input and checkbox fields to the signup layout and routes
 * clicks on the proceed view to its signup method. The constructor throws if any required id is
 * absent. unbind nulls the fields, detaches the listener and may run only once.
 */
package info.done.nios4.welcome;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class WelcomeSignupFragment_ViewBinding implements Unbinder {
  private WelcomeSignupFragment target;

  /**
   * The only view kept here, since proceed is the only click target and has no fragment field.
   */
  private View proceed;

  @UiThread
  public WelcomeSignupFragment_ViewBinding(final WelcomeSignupFragment target, View source) {
    this.target = target;

    View view;
    target.signupText = Utils.findRequiredViewAsType(source, R.id.signup_text, "field 'signupText'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    target.passwordRepeat = Utils.findRequiredViewAsType(source, R.id.password_repeat, "field 'passwordRepeat'", EditText.class);
    target.maggiorenne = Utils.findRequiredViewAsType(source, R.id.maggiorenne, "field 'maggiorenne'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.proceed, "method 'signup'");
    proceed = view;
    // Debouncing drops repeated taps that arrive before it resets, which limits the duplicate
    // precheck requests a double tap could send.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signup();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomeSignupFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first is what makes a repeat unbind hit the exception above.
    this.target = null;

    target.signupText = null;
    target.email = null;
    target.password = null;
    target.passwordRepeat = null;
    target.maggiorenne = null;

    proceed.setOnClickListener(null);
    proceed = null;
  }
}
