/*
 * Binds the views of a WelcomeChoiceFragment layout onto the fragment's fields and routes clicks
 * on the three choice views to its choiceGuest, choiceLogin and choiceSignup methods. The
 * constructor does every lookup at once and must run on the UI thread. unbind undoes this and may
 * run only once per binding, since a second call finds target null and throws.
 */
package info.done.nios4.welcome;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class WelcomeChoiceFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value here is how unbind detects that it
   * has already run.
   */
  private WelcomeChoiceFragment target;

  /**
   * Kept here so unbind can still remove the click listeners after the fragment's own references
   * have been nulled.
   */
  private View choiceGuest;
  private View choiceLogin;
  private View choiceSignup;

  @UiThread
  public WelcomeChoiceFragment_ViewBinding(final WelcomeChoiceFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.choice_guest, "field 'choiceGuest' and method 'choiceGuest'");
    target.choiceGuest = Utils.castView(view, R.id.choice_guest, "field 'choiceGuest'", View.class);
    choiceGuest = view;
    // DebouncingOnClickListener drops extra clicks that arrive before it resets, so a quick double
    // tap reaches choiceGuest only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.choiceGuest();
      }
    });
    target.guestTitle = Utils.findRequiredViewAsType(source, R.id.guest_title, "field 'guestTitle'", TextView.class);
    target.guestText = Utils.findRequiredViewAsType(source, R.id.guest_text, "field 'guestText'", TextView.class);
    target.loginTitle = Utils.findRequiredViewAsType(source, R.id.login_title, "field 'loginTitle'", TextView.class);
    target.loginText = Utils.findRequiredViewAsType(source, R.id.login_text, "field 'loginText'", TextView.class);
    target.signupTitle = Utils.findRequiredViewAsType(source, R.id.signup_title, "field 'signupTitle'", TextView.class);
    target.signupText = Utils.findRequiredViewAsType(source, R.id.signup_text, "field 'signupText'", TextView.class);
    // Unlike choice_guest, the login and signup choice views are looked up only to attach
    // listeners; the fragment has no field for them.
    view = Utils.findRequiredView(source, R.id.choice_login, "method 'choiceLogin'");
    choiceLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.choiceLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.choice_signup, "method 'choiceSignup'");
    choiceSignup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.choiceSignup();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomeChoiceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.choiceGuest = null;
    target.guestTitle = null;
    target.guestText = null;
    target.loginTitle = null;
    target.loginText = null;
    target.signupTitle = null;
    target.signupText = null;

    choiceGuest.setOnClickListener(null);
    choiceGuest = null;
    choiceLogin.setOnClickListener(null);
    choiceLogin = null;
    choiceSignup.setOnClickListener(null);
    choiceSignup = null;
  }
}
