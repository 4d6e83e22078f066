/*
 * Binds the toolbar, list, empty view, bottom toolbar and addons link of ReportListFragment to its
 * fields. It also sends debounced clicks on addons_link and close to the fragment's methods. Each
 * lookup uses findRequiredView, which fails when the view is missing from the layout. unbind nulls
 * the fields, removes both listeners and can run only once.
 */
package info.done.nios4.report;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ReportListFragment_ViewBinding implements Unbinder {

    private ReportListFragment target;
    private View closeView;
    private View addonsLinkView;

    public ReportListFragment_ViewBinding(final ReportListFragment target, View source) {
        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
        target.listEmptyView = Utils.findRequiredView(source, R.id.list_empty_view, "field 'listEmptyView'");
        target.toolbarBottom = Utils.findRequiredView(source, R.id.toolbar_bottom, "field 'toolbarBottom'");
        // addons_link is both a field and a click target, so the same view is stored on the
        // fragment and kept here to clear its listener later.
        view = Utils.findRequiredView(source, R.id.addons_link, "field 'addonsLink' and method 'addonsLink'");
        target.addonsLink = view;
        addonsLinkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.addonsLink();
            }
        });
        // close is only a click target, not a field, so it is kept just to clear its listener in
        // unbind.
        view = Utils.findRequiredView(source, R.id.close, "method 'close'");
        closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.close();
            }
        });
    }

    @Override
    public void unbind() {
        ReportListFragment target = this.target;
        // A second unbind throws instead of clearing the bindings twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.list = null;
        target.listEmptyView = null;
        target.toolbarBottom = null;
        target.addonsLink = null;

        // Listeners are removed so these views no longer point back to the fragment after its view
        // is destroyed.
        addonsLinkView.setOnClickListener(null);
        addonsLinkView = null;
        closeView.setOnClickListener(null);
        closeView = null;
    }
}
