/*
 * Stores GridFragment's two @State bundles, managerInstanceState and viewManagerInstanceState, in
 * the saved-state Bundle under keys prefixed with H_KEY, and reads them back. A null state on
 * restore leaves both fields at their defaults, and both methods chain to the parent injector.
 */
package info.done.nios4.editing.grid;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class GridFragment$$Icepick<T extends GridFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final String H_KEY = "info.done.nios4.editing.grid.GridFragment$$Icepick.";

  private static final Injector.Helper H = new Injector.Helper(H_KEY, BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.managerInstanceState = H.getBundle(state, "managerInstanceState");
    target.viewManagerInstanceState = H.getBundle(state, "viewManagerInstanceState");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBundle(state, "managerInstanceState", target.managerInstanceState);
    H.putBundle(state, "viewManagerInstanceState", target.viewManagerInstanceState);
  }
}
