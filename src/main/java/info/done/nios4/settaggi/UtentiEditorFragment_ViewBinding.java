/*
 * Connects UtentiEditorFragment to its layout: it looks up seven views into the fragment's fields
 * and routes clicks on rows_remove to rowsRemove() and on rows_add to rowAdd(). rows_remove is
 * both stored in a field and given a listener, while rows_add only gets a listener. unbind() nulls
 * all seven fields and detaches both listeners, and may run only once.
 */
package info.done.nios4.settaggi;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;

public class UtentiEditorFragment_ViewBinding implements Unbinder {

	private UtentiEditorFragment target;

	/**
	 * Held only so unbind can remove the listener from the rows_remove view.
	 */
	private View view2131296710;

	/**
	 * Held only so unbind can remove the listener from the rows_add view, which has no field in
	 * the fragment.
	 */
	private View view2131296698;

	@UiThread
	public UtentiEditorFragment_ViewBinding(final UtentiEditorFragment target, View source) {
		this.target = target;

		View view;
		target.rowsHorizontalScroll = Utils.findRequiredViewAsType(source, R.id.rows_horizontal_scroll, "field 'rowsHorizontalScroll'", CompatHorizontalScrollView.class);
		target.rowsContent = Utils.findRequiredViewAsType(source, R.id.rows_content, "field 'rowsContent'", ViewGroup.class);
		target.rowsHeaderAndToolbar = Utils.findRequiredViewAsType(source, R.id.rows_header_and_toolbar, "field 'rowsHeaderAndToolbar'", ViewGroup.class);
		target.toolbar = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
		view = Utils.findRequiredView(source, R.id.rows_remove, "field 'toolbarRowsRemove' and method 'rowsRemove'");
		target.toolbarRowsRemove = view;
		view2131296710 = view;
		// Debouncing ignores a click that follows another in quick succession, so one tap triggers
		// one removal.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.rowsRemove();
			}
		});
		target.rowsHeader = Utils.findRequiredViewAsType(source, R.id.rows_header, "field 'rowsHeader'", LinearLayout.class);
		target.rowsList = Utils.findRequiredViewAsType(source, R.id.rows, "field 'rowsList'", RecyclerView.class);
		view = Utils.findRequiredView(source, R.id.rows_add, "method 'rowAdd'");
		view2131296698 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.rowAdd();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		UtentiEditorFragment target = this.target;
		// The null target marks bindings already cleared, so a second call throws instead of
		// nulling the fields twice.
		if(target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.rowsHorizontalScroll = null;
		target.rowsContent = null;
		target.rowsHeaderAndToolbar = null;
		target.toolbar = null;
		target.toolbarRowsRemove = null;
		target.rowsHeader = null;
		target.rowsList = null;

		view2131296710.setOnClickListener(null);
		view2131296710 = null;
		view2131296698.setOnClickListener(null);
		view2131296698 = null;
	}
}
