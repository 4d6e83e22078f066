/*
 * Binds the privacy fragment's views by id into its fields and wires the signup button to signup()
 * through a debouncing click listener. unbind reverses this once, clearing the fields and the
 * listener.
 */
package info.done.nios4.welcome;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class WelcomeSignupPrivacyFragment_ViewBinding implements Unbinder {
  private WelcomeSignupPrivacyFragment target;

  private View signupButtonView;

  public WelcomeSignupPrivacyFragment_ViewBinding(final WelcomeSignupPrivacyFragment target, View source) {
    this.target = target;

    View view;
    target.webViewWrapper = Utils.findRequiredViewAsType(source, R.id.web_view_wrapper, "field 'webViewWrapper'", ViewGroup.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    // A missing view makes findRequiredView throw, and the description string names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.signup_button, "field 'signupButton' and method 'signup'");
    target.signupButton = view;
    signupButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signup();
      }
    });
  }

  @Override
  public void unbind() {
    WelcomeSignupPrivacyFragment target = this.target;
    // A second unbind call throws, because target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webViewWrapper = null;
    target.webView = null;
    target.signupButton = null;

    // The listener is removed through the kept reference, since target.signupButton has just been
    // cleared.
    signupButtonView.setOnClickListener(null);
    signupButtonView = null;
  }
}
