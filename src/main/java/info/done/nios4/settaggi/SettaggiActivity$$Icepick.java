/*
 * Writes a SettaggiActivity's currentTabIndex into a state Bundle as an int under the name
 * "currentTabIndex" and reads it back, with each step also running the superclass step.
 */
package info.done.nios4.settaggi;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SettaggiActivity$$Icepick<T extends SettaggiActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.settaggi.SettaggiActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so the field keeps its initial value of 0.
    if (state == null) { return; }
    target.currentTabIndex = H.getInt(state, "currentTabIndex");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "currentTabIndex", target.currentTabIndex);
  }
}
