/*
 * Binds the sizes purchase fragment's fields to views in an inflated layout, wires one click
 * handler, and undoes both on unbind. The constructor looks up every view by id in the source
 * hierarchy, casting to ImageView, TextView or ViewGroup where the field needs it. It routes
 * debounced clicks on the upgrade link to the fragment's upgradeBoxLink method. unbind must be
 * called exactly once after the constructor; it nulls the fragment's view fields and detaches the
 * listener, so the fragment no longer holds the destroyed views.
 */
package info.done.nios4.purchase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class PurchaseCloudSizesFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as already released.
   */
  private PurchaseCloudSizesFragment target;

  /**
   * Kept only so unbind can remove the click listener installed on it.
   */
  private View upgradeBoxLinkView;

  @UiThread
  public PurchaseCloudSizesFragment_ViewBinding(final PurchaseCloudSizesFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent from the layout, naming the field in the
    // message, so a layout missing any of these views fails at bind time rather than later with a
    // null field.
    target.upgradeBox = Utils.findRequiredView(source, R.id.upgrade_box, "field 'upgradeBox'");
    target.upgradeBoxBackground = Utils.findRequiredViewAsType(source, R.id.upgrade_box_background, "field 'upgradeBoxBackground'", ImageView.class);
    target.upgradeBoxImage = Utils.findRequiredView(source, R.id.upgrade_box_image, "field 'upgradeBoxImage'");
    target.upgradeBoxText = Utils.findRequiredViewAsType(source, R.id.upgrade_box_text, "field 'upgradeBoxText'", TextView.class);
    // The same view serves as both a field and a click target, so the lookup message names both.
    view = Utils.findRequiredView(source, R.id.upgrade_box_link, "field 'upgradeBoxLink' and method 'upgradeBoxLink'");
    target.upgradeBoxLink = view;
    upgradeBoxLinkView = view;
    // The debouncing listener ignores clicks that arrive before its re-enable runs on the main
    // thread, so a quick double tap does not call upgradeBoxLink twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.upgradeBoxLink();
      }
    });
    target.cloudButton0 = Utils.findRequiredViewAsType(source, R.id.cloud_button_0, "field 'cloudButton0'", ViewGroup.class);
    target.cloudButton0Or = Utils.findRequiredView(source, R.id.cloud_button_0_or, "field 'cloudButton0Or'");
    target.cloudButtonS = Utils.findRequiredViewAsType(source, R.id.cloud_button_s, "field 'cloudButtonS'", ViewGroup.class);
    target.cloudButtonSTitle = Utils.findRequiredViewAsType(source, R.id.cloud_button_s_title, "field 'cloudButtonSTitle'", TextView.class);
    target.cloudButtonSFeatures = Utils.findRequiredViewAsType(source, R.id.cloud_button_s_features, "field 'cloudButtonSFeatures'", TextView.class);
    target.cloudButtonSPrice = Utils.findRequiredViewAsType(source, R.id.cloud_button_s_price, "field 'cloudButtonSPrice'", TextView.class);
    target.cloudButtonM = Utils.findRequiredViewAsType(source, R.id.cloud_button_m, "field 'cloudButtonM'", ViewGroup.class);
    target.cloudButtonMTitle = Utils.findRequiredViewAsType(source, R.id.cloud_button_m_title, "field 'cloudButtonMTitle'", TextView.class);
    target.cloudButtonMFeatures = Utils.findRequiredViewAsType(source, R.id.cloud_button_m_features, "field 'cloudButtonMFeatures'", TextView.class);
    target.cloudButtonMPrice = Utils.findRequiredViewAsType(source, R.id.cloud_button_m_price, "field 'cloudButtonMPrice'", TextView.class);
    target.cloudButtonL = Utils.findRequiredViewAsType(source, R.id.cloud_button_l, "field 'cloudButtonL'", ViewGroup.class);
    target.cloudButtonLTitle = Utils.findRequiredViewAsType(source, R.id.cloud_button_l_title, "field 'cloudButtonLTitle'", TextView.class);
    target.cloudButtonLFeatures = Utils.findRequiredViewAsType(source, R.id.cloud_button_l_features, "field 'cloudButtonLFeatures'", TextView.class);
    target.cloudButtonLPrice = Utils.findRequiredViewAsType(source, R.id.cloud_button_l_price, "field 'cloudButtonLPrice'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PurchaseCloudSizesFragment target = this.target;
    // A second unbind fails fast instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.upgradeBox = null;
    target.upgradeBoxBackground = null;
    target.upgradeBoxImage = null;
    target.upgradeBoxText = null;
    target.upgradeBoxLink = null;
    target.cloudButton0 = null;
    target.cloudButton0Or = null;
    target.cloudButtonS = null;
    target.cloudButtonSTitle = null;
    target.cloudButtonSFeatures = null;
    target.cloudButtonSPrice = null;
    target.cloudButtonM = null;
    target.cloudButtonMTitle = null;
    target.cloudButtonMFeatures = null;
    target.cloudButtonMPrice = null;
    target.cloudButtonL = null;
    target.cloudButtonLTitle = null;
    target.cloudButtonLFeatures = null;
    target.cloudButtonLPrice = null;

    // Removing the listener breaks the reference from the view back to the fragment held by the
    // anonymous handler.
    upgradeBoxLinkView.setOnClickListener(null);
    upgradeBoxLinkView = null;
  }
}
