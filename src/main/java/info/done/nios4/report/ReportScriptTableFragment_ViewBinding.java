/*
 * Binds the fragment's views and click handlers to the inflated layout and undoes that on unbind.
 * The constructor looks up each required view, stores it on the target fragment and wires back,
 * close and actions to debounced listeners that call the matching fragment methods. unbind clears
 * those fields and listeners and can run only once.
 */
package info.done.nios4.report;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;
import info.done.nios4.utils.ui.CompatHorizontalScrollView;

public class ReportScriptTableFragment_ViewBinding implements Unbinder {
    private ReportScriptTableFragment target;

    /**
     * Kept so unbind can detach the click listeners from the same views it set them on.
     */
    private View view7f090069;
    private View view7f09009d;
    private View view7f090044;

    public ReportScriptTableFragment_ViewBinding(final ReportScriptTableFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with the given description if the layout lacks the id, so a
        // missing view is reported at bind time rather than as a later null.
        view = Utils.findRequiredView(source, R.id.back, "field 'toolbarBackButton' and method 'back'");
        target.toolbarBackButton = view;
        view7f090069 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
        view = Utils.findRequiredView(source, R.id.close, "field 'toolbarCloseButton' and method 'close'");
        target.toolbarCloseButton = view;
        view7f09009d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.close();
            }
        });
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.rowsHorizontalScroll = Utils.findRequiredViewAsType(source, R.id.rows_horizontal_scroll, "field 'rowsHorizontalScroll'", CompatHorizontalScrollView.class);
        target.rowsHeader = Utils.findRequiredViewAsType(source, R.id.rows_header, "field 'rowsHeader'", LinearLayout.class);
        target.rowsList = Utils.findRequiredViewAsType(source, R.id.rows, "field 'rowsList'", RecyclerView.class);
        // The actions view has no field on the fragment; it is looked up only to attach
        // showActions, and the clicked view is passed through as the popup anchor.
        view = Utils.findRequiredView(source, R.id.actions, "method 'showActions'");
        view7f090044 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showActions(p0);
            }
        });
    }

    @Override
    public void unbind() {
        ReportScriptTableFragment target = this.target;
        // Clearing target first marks the binding as spent, so a second unbind throws instead of
        // touching nulls.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbarBackButton = null;
        target.toolbarCloseButton = null;
        target.title = null;
        target.rowsHorizontalScroll = null;
        target.rowsHeader = null;
        target.rowsList = null;

        view7f090069.setOnClickListener(null);
        view7f090069 = null;
        view7f09009d.setOnClickListener(null);
        view7f09009d = null;
        view7f090044.setOnClickListener(null);
        view7f090044 = null;
    }
}
