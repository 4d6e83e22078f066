/*
 * Fills SidebarDatabasesFragment's title, add button, add label and list fields from the inflated
 * layout. Clicks on the add and back views go to addDatabase and back through debouncing
 * listeners. unbind clears those four fields on the fragment and removes both listeners, and it
 * can only run once.
 */
package info.done.nios4.home.sidebar;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class SidebarDatabasesFragment_ViewBinding implements Unbinder {

	private SidebarDatabasesFragment target;
	private View view2131296328;
	private View view2131296361;


	@UiThread
	public SidebarDatabasesFragment_ViewBinding(final SidebarDatabasesFragment target, View source) {
		this.target = target;

		View view;
		target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
		// The add view is both the addDatabase field and a click target, so it is stored in the
		// fragment and also in view2131296328 for unbind.
		view = Utils.findRequiredView(source, R.id.add_database, "field 'addDatabase' and method 'addDatabase'");
		target.addDatabase = view;
		view2131296328 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.addDatabase();
			}
		});
		target.addDatabaseLabel = Utils.findRequiredViewAsType(source, R.id.add_database_label, "field 'addDatabaseLabel'", TextView.class);
		// findRequiredViewAsType fails if R.id.databases_list is missing or is not a RecyclerView.
		target.databasesList = Utils.findRequiredViewAsType(source, R.id.databases_list, "field 'databasesList'", RecyclerView.class);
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
		// A local copy is taken before this.target is cleared so the fragment's fields can still
		// be nulled below.
		SidebarDatabasesFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;


		target.title = null;
		target.addDatabase = null;
		target.addDatabaseLabel = null;
		target.databasesList = null;

		// The listeners capture the fragment, so removing them stops the old views from referring
		// to it.
		view2131296328.setOnClickListener(null);
		view2131296328 = null;
		view2131296361.setOnClickListener(null);
		view2131296361 = null;
	}
}
