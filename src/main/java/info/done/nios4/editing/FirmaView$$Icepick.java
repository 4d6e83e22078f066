/*
 * Copies FirmaView's drawn-something flag and cached drawing path into a Bundle that wraps the
 * parent view state, and restores them from it. Restoring reads both fields, then passes the
 * unwrapped parent state to super.
 */
package info.done.nios4.editing;

import android.os.Bundle;
import android.os.Parcelable;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FirmaView$$Icepick<T extends FirmaView> extends Injector.View<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * Every get and put below goes through this helper.
   */
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.FirmaView$$Icepick.", BUNDLERS);

  @Override public android.os.Parcelable restore(T target, Parcelable state) {
    Bundle bundle = (Bundle) state;
    target.hasDrawnSomething = H.getBoolean(bundle, "hasDrawnSomething");
    target.drawingInstanceStatePath = H.getString(bundle, "drawingInstanceStatePath");
    return super.restore(target, H.getParent(bundle));
  }

  /**
   * The parent state is saved first and wrapped, then both fields are added under the same keys
   * that restore reads.
   */
  @Override public android.os.Parcelable save(T target, Parcelable state) {
    Bundle bundle = H.putParent(super.save(target, state));
    H.putBoolean(bundle, "hasDrawnSomething", target.hasDrawnSomething);
    H.putString(bundle, "drawingInstanceStatePath", target.drawingInstanceStatePath);
    return bundle;
  }
}
