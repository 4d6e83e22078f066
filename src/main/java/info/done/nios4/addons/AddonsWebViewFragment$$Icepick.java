/*
 * Saves and restores the fragment's category string in an Android Bundle through an Icepick helper
 * keyed by this class's qualified name. Restore does nothing for a null bundle and reads before
 * the superclass step, while save runs the superclass step first.
 */
package info.done.nios4.addons;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class AddonsWebViewFragment$$Icepick<T extends AddonsWebViewFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.addons.AddonsWebViewFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.category = H.getString(state, "category");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "category", target.category);
  }
}
