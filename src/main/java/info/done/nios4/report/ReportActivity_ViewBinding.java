/*
 * Connects the optional close view in ReportActivity to its close method through a debounced click
 * listener, and removes that listener again in unbind.
 */
package info.done.nios4.report;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import info.done.nios4.R;

public class ReportActivity_ViewBinding implements Unbinder {

    private ReportActivity target;
    private View closeView;

    public ReportActivity_ViewBinding(ReportActivity target) {
        // Uses the window's decor view as the root for the view search.
        this(target, target.getWindow().getDecorView());
    }

    public ReportActivity_ViewBinding(final ReportActivity target, View source) {
        this.target = target;

        View closeButton = source.findViewById(R.id.close);
        // No close view may exist in the layout, so the listener is set only when one is found.
        if (closeButton != null) {
            this.closeView = closeButton;
            closeButton.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.close();
                }
            });
        }
    }

    @Override
    public void unbind() {
        // Each binding can be cleared once; a second unbind throws.
        if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        if (this.closeView != null) {
            this.closeView.setOnClickListener(null);
            this.closeView = null;
        }
    }
}
