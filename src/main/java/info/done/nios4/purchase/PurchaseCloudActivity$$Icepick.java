/*
 * Saves and restores six purchase fields of PurchaseCloudActivity in an Android Bundle, chaining
 * to the base class's generated helper for inherited state. Each field is written and read under
 * its own constant key through one shared Injector.Helper, so a key changed in only one of save
 * and restore would lose that value after recreation.
 */
package info.done.nios4.purchase;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PurchaseCloudActivity$$Icepick<T extends info.done.nios4.purchase.PurchaseCloudActivity> extends info.done.nios4.purchase.PurchaseCloudBaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final java.lang.String H_purchaseSize = "purchaseSize";
  private static final java.lang.String H_purchaseMonths = "purchaseMonths";
  private static final java.lang.String H_purchaseAmount = "purchaseAmount";
  private static final java.lang.String H_purchaseSku = "purchaseSku";
  private static final java.lang.String H_purchaseCompleted = "purchaseCompleted";
  private static final java.lang.String H_purchaseOrderID = "purchaseOrderID";
  /**
   * The helper gets a class-qualified prefix and the bundler map, which stays empty because every
   * field here is a primitive or a String.
   */
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.purchase.PurchaseCloudActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a first creation, so the fields keep their declared defaults.
    if (state == null) {
      return;
    }
    target.purchaseSize = H.getString(state, H_purchaseSize);
    target.purchaseMonths = H.getInt(state, H_purchaseMonths);
    target.purchaseAmount = H.getDouble(state, H_purchaseAmount);
    target.purchaseSku = H.getString(state, H_purchaseSku);
    target.purchaseCompleted = H.getBoolean(state, H_purchaseCompleted);
    target.purchaseOrderID = H.getString(state, H_purchaseOrderID);
    // The base helper restores inherited fields after this class's own, from the same Bundle.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, H_purchaseSize, target.purchaseSize);
    H.putInt(state, H_purchaseMonths, target.purchaseMonths);
    H.putDouble(state, H_purchaseAmount, target.purchaseAmount);
    H.putString(state, H_purchaseSku, target.purchaseSku);
    H.putBoolean(state, H_purchaseCompleted, target.purchaseCompleted);
    H.putString(state, H_purchaseOrderID, target.purchaseOrderID);
  }
}
