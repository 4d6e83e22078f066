/*
 * Saves and restores the moduloCorrenteGGUID field of a SidebarFragment through a Bundle, using
 * the Icepick injector helper. save writes the superclass state first and then the field. restore
 * returns early on a null Bundle; otherwise it reads the field before handing on to the
 * superclass.
 */
package info.done.nios4.home.sidebar;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ALL")
public class SidebarFragment$$Icepick<T extends SidebarFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.home.sidebar.SidebarFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.moduloCorrenteGGUID = H.getString(state, "moduloCorrenteGGUID");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "moduloCorrenteGGUID", target.moduloCorrenteGGUID);
  }
}
