/*
 * Saves and restores the two state bundles of ArchiviEditorFragment through Icepick, stored under
 * keys that start with this class's name.
 */
package info.done.nios4.settaggi;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ArchiviEditorFragment$$Icepick<T extends ArchiviEditorFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.settaggi.ArchiviEditorFragment$$Icepick.", BUNDLERS);

  /**
   * A null state, as on first creation, returns before any field is touched, so both bundles keep
   * their default of null.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.managerInstanceState = H.getBundle(state, "managerInstanceState");
    target.viewManagerInstanceState = H.getBundle(state, "viewManagerInstanceState");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Superclass state is written first, then both bundles, either of which may be null.
    super.save(target, state);
    H.putBundle(state, "managerInstanceState", target.managerInstanceState);
    H.putBundle(state, "viewManagerInstanceState", target.viewManagerInstanceState);
  }
}
