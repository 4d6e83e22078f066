/*
 * Wires SettaggiEditorFragment to its layout: it looks up the auto_sync checkbox into the
 * fragment's field and routes clicks on currency_set to currencySet(). The constructor runs when
 * ButterKnife.bind is called, and unbind() undoes both links once.
 */
package info.done.nios4.settaggi;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class SettaggiEditorFragment_ViewBinding implements Unbinder {

	private SettaggiEditorFragment target;

	/**
	 * Kept so unbind can detach the click listener from the same view.
	 */
	private View view2131296456;

	@UiThread
	public SettaggiEditorFragment_ViewBinding(final SettaggiEditorFragment target, View source) {
		this.target = target;

		View view;
		target.autoSync = Utils.findRequiredViewAsType(source, R.id.auto_sync, "field 'autoSync'", CheckBox.class);
		view = Utils.findRequiredView(source, R.id.currency_set, "method 'currencySet'");
		view2131296456 = view;
		// The debouncing listener ignores a click that follows another in quick succession, so one
		// tap opens one dialog.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.currencySet();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		SettaggiEditorFragment target = this.target;
		// A second unbind call throws, since the first one set target to null.
		if(target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.autoSync = null;

		view2131296456.setOnClickListener(null);
		view2131296456 = null;
	}
}
