/*
 * Finds the dialog's views by id in the inflated layout, stores them in the fragment's bound
 * fields, and routes upgrade-button clicks to upgrade() through a debouncing listener. unbind
 * clears those fields and the listener.
 */
package info.done.nios4.home;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CloudQuotaDialogFragment_ViewBinding implements Unbinder {
	private CloudQuotaDialogFragment target;

	/**
	 * Kept so that unbind can remove the click listener it set.
	 */
	private View upgradeButtonClick;

	@UiThread
	public CloudQuotaDialogFragment_ViewBinding(CloudQuotaDialogFragment target, View source) {
		this.target = target;

		target.currentSize = Utils.findRequiredViewAsType(source, R.id.current_size, "field 'currentSize'", TextView.class);
		View view;
		view = Utils.findRequiredView(source, R.id.upgrade_button, "field 'upgradeButton' and method 'upgrade'");
		target.upgradeButton = view;
		upgradeButtonClick = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.upgrade();
			}
		});
		target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
	}

	@Override
	public void unbind() {
		CloudQuotaDialogFragment target = this.target;
		// Bindings can be cleared only once; a second unbind throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.currentSize = null;
		target.upgradeButton = null;
		target.list = null;

		upgradeButtonClick.setOnClickListener(null);
		upgradeButtonClick = null;
	}
}
