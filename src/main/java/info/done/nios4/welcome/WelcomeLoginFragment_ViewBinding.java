/*
 * Wires WelcomeLoginFragment's fields to the login layout's text and input views. It routes clicks
 * on the signup link, the login button and the password reset link to the fragment's signup, login
 * and passwordResetLink methods. Any id missing from the layout makes the constructor throw.
 * unbind clears the fields and listeners and throws if it is called a second time.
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

public class WelcomeLoginFragment_ViewBinding implements Unbinder {
  private WelcomeLoginFragment target;

  /**
   * Held here so unbind can still remove the listeners after nulling the fragment's fields.
   */
  private View signupLink;
  private View login;
  private View passwordResetLink;

  @UiThread
  public WelcomeLoginFragment_ViewBinding(final WelcomeLoginFragment target, View source) {
    this.target = target;

    View view;
    target.loginText = Utils.findRequiredViewAsType(source, R.id.login_text, "field 'loginText'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    // signup_link is both a field, which onActivityCreated may hide, and a click target.
    view = Utils.findRequiredView(source, R.id.signup_link, "field 'signupLink' and method 'signup'");
    target.signupLink = Utils.castView(view, R.id.signup_link, "field 'signupLink'", View.class);
    signupLink = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signup();
      }
    });
    // The login and reset views have no fragment field; only their click listeners are attached.
    view = Utils.findRequiredView(source, R.id.login, "method 'login'");
    login = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
    view = Utils.findRequiredView(source, R.id.password_reset_link, "method 'passwordResetLink'");
    passwordResetLink = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.passwordResetLink();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomeLoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail at the check above.
    this.target = null;

    target.loginText = null;
    target.email = null;
    target.password = null;
    target.signupLink = null;

    signupLink.setOnClickListener(null);
    signupLink = null;
    login.setOnClickListener(null);
    login = null;
    passwordResetLink.setOnClickListener(null);
    passwordResetLink = null;
  }
}
