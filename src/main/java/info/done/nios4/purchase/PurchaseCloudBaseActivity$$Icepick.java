/*
 * Copies the four saved string fields of a PurchaseCloudBaseActivity into and out of an Android
 * Bundle, using keys equal to the field names, so the purchase seed, label and suspended request
 * survive activity recreation. save writes after the parent injector has run. restore does nothing
 * on a null bundle and otherwise reads the fields before delegating to the parent.
 */
package info.done.nios4.purchase;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PurchaseCloudBaseActivity$$Icepick<T extends PurchaseCloudBaseActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  /**
   * The helper is given this class's qualified name as a key prefix and the shared bundler map,
   * which stays empty here because only strings are stored.
   */
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.purchase.PurchaseCloudBaseActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.purchaseDatabaseLabel = H.getString(state, "purchaseDatabaseLabel");
    target.purchaseSeed = H.getString(state, "purchaseSeed");
    target.suspendedMasterWSRequestAction = H.getString(state, "suspendedMasterWSRequestAction");
    target.suspendedMasterWSRequestBody = H.getString(state, "suspendedMasterWSRequestBody");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "purchaseDatabaseLabel", target.purchaseDatabaseLabel);
    H.putString(state, "purchaseSeed", target.purchaseSeed);
    H.putString(state, "suspendedMasterWSRequestAction", target.suspendedMasterWSRequestAction);
    H.putString(state, "suspendedMasterWSRequestBody", target.suspendedMasterWSRequestBody);
  }
}
