/*
 * Saves and restores the fragment's two Bundle fields, managerInstanceState and
 * viewManagerInstanceState, through Icepick's Injector helper. save writes them after the
 * superclass state. restore does nothing on a null state, otherwise it reads them back before
 * delegating to the superclass.
 */
package info.done.nios4.settaggi;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ContatoriEditorFragment$$Icepick<T extends ContatoriEditorFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The first argument is the key prefix, so each entry sits under this class's name plus the
   * field key inside the shared Bundle.
   */
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.settaggi.ContatoriEditorFragment$$Icepick.", BUNDLERS);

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
