/*
 * Saves and restores WelcomeSignupFragment's signupEmail and signupPassword in a Bundle, under
 * keys prefixed by the helper's class name string. It chains to the superclass before writing and
 * after reading.
 */
package info.done.nios4.welcome;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WelcomeSignupFragment$$Icepick<T extends WelcomeSignupFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.welcome.WelcomeSignupFragment$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // A null Bundle, as on first creation, leaves the fields untouched.
    if (state == null) return;
    target.signupEmail = H.getString(state, "signupEmail");
    target.signupPassword = H.getString(state, "signupPassword");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "signupEmail", target.signupEmail);
    H.putString(state, "signupPassword", target.signupPassword);
  }
}
