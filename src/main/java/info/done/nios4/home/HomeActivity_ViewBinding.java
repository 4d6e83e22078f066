/*
 * Wires HomeActivity's views by id. It fills the view fields, attaches debouncing click listeners
 * that call the activity's handlers, and reads the drawer size and fade duration from resources.
 * unbind clears the fields and removes every listener, and a second call throws.
 */
package info.done.nios4.home;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class HomeActivity_ViewBinding implements Unbinder {
	private HomeActivity target;

	private View newInsertionClick;
	private View syncIconClick;
	private View remindersIconClick;
	private View helpIconClick;
	private View hamburgerClick;

	@UiThread
	public HomeActivity_ViewBinding(HomeActivity target) {
		// Without an explicit root view, lookups search the activity window's whole decor view.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public HomeActivity_ViewBinding(HomeActivity target, View source) {
		this.target = target;

		target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
		View view;
		view = Utils.findRequiredView(source, R.id.new_insertion, "field 'newInsertionIcon' and method 'newInsertion'");
		target.newInsertionIcon = view;
		newInsertionClick = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.newInsertion(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.sync_icon, "field 'syncIcon' and method 'syncCurrentDatabase'");
		target.syncIcon = view;
		syncIconClick = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.syncCurrentDatabase(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.reminders_icon, "field 'remindersIcon' and method 'remindersIcon'");
		target.remindersIcon = view;
		remindersIconClick = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.remindersIcon();
			}
		});
		target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer, "field 'drawer'", DrawerLayout.class);
		target.body = Utils.findRequiredViewAsType(source, R.id.body, "field 'body'", ViewGroup.class);
		// The test icon is looked up without the required check, so it can be null when the layout
		// lacks it.
		target.testIcon = source.findViewById(R.id.test_icon);
		// The help and hamburger views get click listeners but are not stored in any activity
		// field.
		view = Utils.findRequiredView(source, R.id.help_icon, "method 'helpIcon'");
		helpIconClick = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.helpIcon(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.hamburger, "method 'toggleSidebar'");
		hamburgerClick = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.toggleSidebar();
			}
		});

		// These are read once, at bind time, from the source view's context resources.
		Resources res = source.getContext().getResources();
		target.drawerSize = res.getDimension(R.dimen.drawer_size);
		target.animationDuration = res.getInteger(R.integer.overlay_fade_duration);
	}

	@Override
	public void unbind() {
		HomeActivity target = this.target;
		// Clearing can happen only once; a second unbind throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.title = null;
		target.newInsertionIcon = null;
		target.syncIcon = null;
		target.remindersIcon = null;

		target.drawer = null;
		target.body = null;
		target.testIcon = null;

		// Listeners are removed so the views no longer call back into the activity after unbind.
		newInsertionClick.setOnClickListener(null);
		newInsertionClick = null;
		syncIconClick.setOnClickListener(null);
		syncIconClick = null;
		remindersIconClick.setOnClickListener(null);
		remindersIconClick = null;
		helpIconClick.setOnClickListener(null);
		helpIconClick = null;
		hamburgerClick.setOnClickListener(null);
		hamburgerClick = null;
	}
}
