/*
 * Saves and restores ModuloAgendaFragment's selected date in a Bundle through a helper built with
 * this class's qualified name and the bundler map. restore does nothing on a null bundle; save
 * runs the parent step first, while restore runs it last.
 */
package info.done.nios4.moduli;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ModuloAgendaFragment$$Icepick<T extends ModuloAgendaFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.moduli.ModuloAgendaFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.selected = (Date) H.getSerializable(state, "selected");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "selected", target.selected);
  }
}
