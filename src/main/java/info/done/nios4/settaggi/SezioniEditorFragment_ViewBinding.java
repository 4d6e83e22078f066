/*
 * Binds the grid_container view of SezioniEditorFragment's layout into its gridContainer field
 * when ButterKnife.bind runs, and clears it again on unbind(). The view is required, so binding
 * fails if the layout lacks it.
 */
package info.done.nios4.settaggi;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class SezioniEditorFragment_ViewBinding implements Unbinder {

	private SezioniEditorFragment target;

	@UiThread
	public SezioniEditorFragment_ViewBinding(SezioniEditorFragment target, View source) {
		this.target = target;

		target.gridContainer = Utils.findRequiredViewAsType(source, R.id.grid_container, "field 'gridContainer'", ViewGroup.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		SezioniEditorFragment target = this.target;
		if(target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.gridContainer = null;
	}
}
