/*
 * Binds SidebarFragment's header, menu, module list and button views from the layout, and wires
 * six buttons to its renew, upgrade, purchase-unlock, settings, add-ons and reports methods with
 * debouncing listeners. It also loads the accent color and fade duration from resources. Five of
 * those buttons are both fields and click targets, while reports is a click target only. unbind
 * nulls every view field and detaches each listener but leaves accentColor and animationDuration
 * set; a second call throws.
 */
package info.done.nios4.home.sidebar;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class SidebarFragment_ViewBinding implements Unbinder {

	/**
	 * Null after unbind; it doubles as the flag that rejects a second unbind.
	 */
	private SidebarFragment target;
	/**
	 * These six fields each keep one clicked view so unbind can remove its listener; the
	 * constructor shows which id each holds, for example view2131296750 for sidebar_renew_button
	 * and view2131296691 for reports_button.
	 */
	private View view2131296332;
	private View view2131296750;
	private View view2131296753;
	private View view2131296749;
	private View view2131296742;
	private View view2131296691;


	@UiThread
	public SidebarFragment_ViewBinding(final SidebarFragment target, View source) {
		this.target = target;

		View view;
		// Untyped lookups keep a plain View; the typed lookups below also fail if the layout
		// element is not an ImageView, TextView or ListView as requested.
		target.databaseButtonWrapper = Utils.findRequiredView(source, R.id.database_button_wrapper, "field 'databaseButtonWrapper'");
		target.databaseButton = Utils.findRequiredView(source, R.id.database_button, "field 'databaseButton'");
		target.databaseIcon = Utils.findRequiredViewAsType(source, R.id.database_icon, "field 'databaseIcon'", ImageView.class);
		target.databaseName = Utils.findRequiredViewAsType(source, R.id.database_name, "field 'databaseName'", TextView.class);
		target.databaseDescription = Utils.findRequiredViewAsType(source, R.id.database_description, "field 'databaseDescription'", TextView.class);
		target.menuExpandIcon = Utils.findRequiredViewAsType(source, R.id.menu_expand_icon, "field 'menuExpandIcon'", ImageView.class);
		target.wrapper = Utils.findRequiredView(source, R.id.wrapper, "field 'wrapper'");
		target.menuWrapper = Utils.findRequiredView(source, R.id.menu_wrapper, "field 'menuWrapper'");
		target.moduliWrapper = Utils.findRequiredView(source, R.id.moduli_wrapper, "field 'moduliWrapper'");
		target.moduliList = Utils.findRequiredViewAsType(source, R.id.moduli_list, "field 'moduliList'", ListView.class);
		target.topButtonsWrapper = Utils.findRequiredView(source, R.id.top_buttons_wrapper, "field 'topButtonsWrapper'");
		target.appVersion = Utils.findRequiredViewAsType(source, R.id.app_version, "field 'appVersion'", TextView.class);
		target.bottomButtonsWrapper = Utils.findRequiredView(source, R.id.bottom_buttons_wrapper, "field 'bottomButtonsWrapper'");
		// The description names both a field and a method because this single lookup fills
		// renewButton and also becomes the renew click target.
		view = Utils.findRequiredView(source, R.id.sidebar_renew_button, "field 'renewButton' and method 'startRenew'");
		target.renewButton = view;
		view2131296750 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.startRenew();
			}
		});
		target.renewButtonText = Utils.findRequiredViewAsType(source, R.id.sidebar_renew_button_text, "field 'renewButtonText'", TextView.class);
		view = Utils.findRequiredView(source, R.id.sidebar_upgrade_cloud_button, "field 'upgradeButton' and method 'startUpgradeCloud'");
		target.upgradeButton = view;
		view2131296753 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.startUpgradeCloud();
			}
		});
		view = Utils.findRequiredView(source, R.id.sidebar_purchase_unlock_button, "field 'purchaseUnlockButton' and method 'startPurchaseUnlock'");
		target.purchaseUnlockButton = view;
		view2131296749 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.startPurchaseUnlock();
			}
		});
		view = Utils.findRequiredView(source, R.id.settings_button, "field 'settingsButton' and method 'openSettings'");
		target.settingsButton = view;
		view2131296742 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.openSettings();
			}
		});
		view = Utils.findRequiredView(source, R.id.addons_button, "field 'addonsButton' and method 'openAddons'");
		target.addonsButton = view;
		view2131296332 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.openAddons();
			}
		});
		target.addonsButtonDivider = Utils.findRequiredView(source, R.id.addons_button_divider, "field 'addonsButtonDivider'");
		// reports_button is only a click target, so no fragment field is set and unbind has no
		// field to clear for it.
		view = Utils.findRequiredView(source, R.id.reports_button, "method 'openReports'");
		view2131296691 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.openReports();
			}
		});

		// The color and integer are resolved through the source view's context, so they follow
		// that context's resources and theme.
		Context context = source.getContext();
		Resources res = context.getResources();
		target.accentColor = ContextCompat.getColor(context, R.color.accent);
		// These two values are not views, so unbind leaves them in place on the fragment.
		target.animationDuration = res.getInteger(R.integer.overlay_fade_duration);
	}


	@Override
	@CallSuper
	public void unbind() {
		// A local copy lets the fragment's fields be nulled after this.target has been cleared.
		SidebarFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;


		target.databaseButtonWrapper = null;
		target.databaseButton = null;
		target.databaseIcon = null;
		target.databaseName = null;
		target.databaseDescription = null;
		target.menuExpandIcon = null;
		target.wrapper = null;
		target.menuWrapper = null;
		target.moduliWrapper = null;
		target.moduliList = null;
		target.topButtonsWrapper = null;
		target.appVersion = null;
		target.bottomButtonsWrapper = null;
		target.renewButton = null;
		target.renewButtonText = null;
		target.upgradeButton = null;
		target.purchaseUnlockButton = null;
		target.settingsButton = null;
		target.addonsButton = null;
		target.addonsButtonDivider = null;

		// Listeners are removed in the order they were set; each one captures the fragment, so
		// this drops those references from the old views.
		view2131296750.setOnClickListener(null);
		view2131296750 = null;
		view2131296753.setOnClickListener(null);
		view2131296753 = null;
		view2131296749.setOnClickListener(null);
		view2131296749 = null;
		view2131296742.setOnClickListener(null);
		view2131296742 = null;
		view2131296332.setOnClickListener(null);
		view2131296332 = null;
		view2131296691.setOnClickListener(null);
		view2131296691 = null;
	}
}
