/*
 * Switches a view between VISIBLE and GONE, calling setVisibility only when the state actually
 * changes.
 */
package info.done.nios4.utils.ui;

import android.view.View;

public final class ViewUtils {

    public static void setVisibility(final View view, final boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

}
