/*
 * Connects MyNiosActivity's title, list and empty-view fields to their views and sends clicks on
 * the close view, debounced, to the activity's close method. unbind clears those fields and the
 * click listener.
 */
package info.done.nios4.home;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class MyNiosActivity_ViewBinding implements Unbinder {

    private MyNiosActivity target;

    private View closeView;

    public MyNiosActivity_ViewBinding(MyNiosActivity target) {
        // Uses the window's decor view as the root in which the views are found.
        this(target, target.getWindow().getDecorView());
    }

    public MyNiosActivity_ViewBinding(final MyNiosActivity target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
        target.listEmpty = Utils.findRequiredView(source, R.id.list_empty, "field 'listEmpty'");

        closeView = Utils.findRequiredView(source, R.id.close, "method 'close'");
        closeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.close();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MyNiosActivity target = this.target;
        if (target == null) {
            // A second unbind call fails, because the first one clears target.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.title = null;
        target.list = null;
        target.listEmpty = null;

        closeView.setOnClickListener(null);
        closeView = null;
    }
}
