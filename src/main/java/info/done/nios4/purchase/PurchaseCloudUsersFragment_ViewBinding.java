/*
 * Connects the users fragment's fields to views in its layout and routes two click targets to
 * fragment methods: the free button to cloudZero and the form button to proceed. The constructor
 * finds every view by id, failing if one is missing or of the wrong type, and stores the two
 * clickable views. unbind, which can be called once, nulls the fragment's fields and detaches both
 * listeners.
 */
package info.done.nios4.purchase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class PurchaseCloudUsersFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private PurchaseCloudUsersFragment target;

  /**
   * Kept so unbind can clear the listeners; the form button has no field on the fragment, so this
   * is its only reference here.
   */
  private View cloudButton0View;
  private View usersFormButtonView;

  @UiThread
  public PurchaseCloudUsersFragment_ViewBinding(final PurchaseCloudUsersFragment target,
      View source) {
    this.target = target;

    View view;
    // Looked up once and then cast, because this view is both a ViewGroup field and a click
    // target.
    view = Utils.findRequiredView(source, R.id.cloud_button_0, "field 'cloudButton0' and method 'cloudZero'");
    target.cloudButton0 = Utils.castView(view, R.id.cloud_button_0, "field 'cloudButton0'", ViewGroup.class);
    cloudButton0View = view;
    // Debounced so rapid repeat taps reach cloudZero only once until the main thread re-enables
    // clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cloudZero();
      }
    });
    target.cloudButton0SubTitle = Utils.findRequiredViewAsType(source, R.id.cloud_button_0_sub_title, "field 'cloudButton0SubTitle'", TextView.class);
    target.cloudButton1 = Utils.findRequiredViewAsType(source, R.id.cloud_button_1, "field 'cloudButton1'", ViewGroup.class);
    target.cloudButton1Features = Utils.findRequiredViewAsType(source, R.id.cloud_button_1_features, "field 'cloudButton1Features'", TextView.class);
    target.cloudButton1Price = Utils.findRequiredViewAsType(source, R.id.cloud_button_1_price, "field 'cloudButton1Price'", TextView.class);
    target.cloudButton3 = Utils.findRequiredViewAsType(source, R.id.cloud_button_3, "field 'cloudButton3'", ViewGroup.class);
    target.cloudButton3Features = Utils.findRequiredViewAsType(source, R.id.cloud_button_3_features, "field 'cloudButton3Features'", TextView.class);
    target.cloudButton3Price = Utils.findRequiredViewAsType(source, R.id.cloud_button_3_price, "field 'cloudButton3Price'", TextView.class);
    target.cloudButton5 = Utils.findRequiredViewAsType(source, R.id.cloud_button_5, "field 'cloudButton5'", ViewGroup.class);
    target.cloudButton5Features = Utils.findRequiredViewAsType(source, R.id.cloud_button_5_features, "field 'cloudButton5Features'", TextView.class);
    target.cloudButton5Price = Utils.findRequiredViewAsType(source, R.id.cloud_button_5_price, "field 'cloudButton5Price'", TextView.class);
    target.usersFormLabel = Utils.findRequiredViewAsType(source, R.id.users_form_label, "field 'usersFormLabel'", TextView.class);
    target.usersFormEntry = Utils.findRequiredViewAsType(source, R.id.users_form_entry, "field 'usersFormEntry'", EditText.class);
    // Only the click is bound here; proceed reads the count from usersFormEntry, which is bound
    // just above.
    view = Utils.findRequiredView(source, R.id.users_form_button, "method 'proceed'");
    usersFormButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.proceed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PurchaseCloudUsersFragment target = this.target;
    // Calling unbind twice throws rather than clearing the views a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cloudButton0 = null;
    target.cloudButton0SubTitle = null;
    target.cloudButton1 = null;
    target.cloudButton1Features = null;
    target.cloudButton1Price = null;
    target.cloudButton3 = null;
    target.cloudButton3Features = null;
    target.cloudButton3Price = null;
    target.cloudButton5 = null;
    target.cloudButton5Features = null;
    target.cloudButton5Price = null;
    target.usersFormLabel = null;
    target.usersFormEntry = null;

    // Detaching the listeners drops the anonymous handlers that hold the fragment, so the old
    // views no longer keep it reachable.
    cloudButton0View.setOnClickListener(null);
    cloudButton0View = null;
    usersFormButtonView.setOnClickListener(null);
    usersFormButtonView = null;
  }
}
