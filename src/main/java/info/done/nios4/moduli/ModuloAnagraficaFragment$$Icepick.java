/*
 * Saves the fragment's scrolledToToday flag into a Bundle and reads it back on restore, through
 * the Icepick helper. Restore does nothing for a null Bundle, so the field keeps its current
 * value, false by default. Save writes the base state first.
 */
package info.done.nios4.moduli;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ModuloAnagraficaFragment$$Icepick<T extends ModuloAnagraficaFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.moduli.ModuloAnagraficaFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.scrolledToToday = H.getBoolean(state, "scrolledToToday");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "scrolledToToday", target.scrolledToToday);
  }
}
