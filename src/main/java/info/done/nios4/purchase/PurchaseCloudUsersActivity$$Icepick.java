/*
 * Saves and restores the activity's purchaseUsers count in a Bundle, on top of the parent class's
 * saved state; restore returns early on a null bundle, as on first creation.
 */
package info.done.nios4.purchase;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PurchaseCloudUsersActivity$$Icepick<T extends PurchaseCloudUsersActivity> extends PurchaseCloudBaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * Bundle keys are prefixed with this class name, so "purchaseUsers" does not collide with keys
   * from other classes.
   */
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.purchase.PurchaseCloudUsersActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.purchaseUsers = H.getInt(state, "purchaseUsers");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "purchaseUsers", target.purchaseUsers);
  }
}
