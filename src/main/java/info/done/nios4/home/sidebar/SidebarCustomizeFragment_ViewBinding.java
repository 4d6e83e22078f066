/*
 * Connects SidebarCustomizeFragment's video, developer and back buttons to its video, marketplace
 * and back methods through debouncing click listeners. It keeps each bound view so unbind can
 * detach that view's listener later. unbind works once: target is cleared on the first call, and a
 * second call throws IllegalStateException.
 */
package info.done.nios4.home.sidebar;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class SidebarCustomizeFragment_ViewBinding implements Unbinder {

	private SidebarCustomizeFragment target;
	/**
	 * Keeps each clicked view so unbind can reach it again; the constructor stores the R.id.video
	 * view here and the developer and back views in the next two fields.
	 */
	private View view2131296882;
	private View view2131296491;
	private View view2131296361;


	@UiThread
	public SidebarCustomizeFragment_ViewBinding(final SidebarCustomizeFragment target, View source) {
		this.target = target;

		View view;
		// findRequiredView fails when the layout lacks R.id.video, and the description string
		// names the bound method in that failure message.
		view = Utils.findRequiredView(source, R.id.video, "method 'video'");
		view2131296882 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.video();
			}
		});
		view = Utils.findRequiredView(source, R.id.developer, "method 'marketplace'");
		view2131296491 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.marketplace();
			}
		});
		view = Utils.findRequiredView(source, R.id.back, "method 'back'");
		view2131296361 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.back();
			}
		});
	}


	@Override
	@CallSuper
	public void unbind() {
		// target doubles as the bound flag: null means unbind has already run.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		target = null;


		// The anonymous listeners capture the fragment passed to the constructor, so removing them
		// is what stops the old views from holding on to it.
		view2131296882.setOnClickListener(null);
		view2131296882 = null;
		view2131296491.setOnClickListener(null);
		view2131296491 = null;
		view2131296361.setOnClickListener(null);
		view2131296361 = null;
	}
}
