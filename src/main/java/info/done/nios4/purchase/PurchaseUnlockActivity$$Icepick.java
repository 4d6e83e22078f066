/*
 * Copies the activity's purchaseOrderID field into and out of a saved-state Bundle, so the order
 * ID survives recreation and can still be quoted in error reports.
 */
package info.done.nios4.purchase;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PurchaseUnlockActivity$$Icepick<T extends PurchaseUnlockActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.purchase.PurchaseUnlockActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a fresh start, so nothing is read and the field keeps its initial null.
    if (state == null) {
      return;
    }
    target.purchaseOrderID = H.getString(state, "purchaseOrderID");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "purchaseOrderID", target.purchaseOrderID);
  }
}
