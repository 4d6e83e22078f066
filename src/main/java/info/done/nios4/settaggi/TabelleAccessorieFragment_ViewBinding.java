/*
 * Binds the list view of TabelleAccessorieFragment's layout into its list field when
 * ButterKnife.bind runs and sets it back to null on unbind(). A second unbind() throws
 * IllegalStateException.
 */
package info.done.nios4.settaggi;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class TabelleAccessorieFragment_ViewBinding implements Unbinder {

	private TabelleAccessorieFragment target;

	@UiThread
	public TabelleAccessorieFragment_ViewBinding(TabelleAccessorieFragment target, View source) {
		this.target = target;

		target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		TabelleAccessorieFragment target = this.target;
		if(target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.list = null;
	}
}
