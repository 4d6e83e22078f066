/*
 * Saves and restores the activity's packageFileBrowsed Uri in a Bundle through Icepick's Helper.
 * The helper is built with this class's name as a key prefix and the shared BUNDLERS map; super
 * handles the state of the classes above.
 */
package info.done.nios4.home;

import android.net.Uri;
import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity$$Icepick<T extends HomeActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.home.HomeActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so both this field and the superclass state are left
    // untouched.
    if (state == null) return;
    target.packageFileBrowsed = (Uri) H.getParcelable(state, "packageFileBrowsed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "packageFileBrowsed", target.packageFileBrowsed);
  }
}
