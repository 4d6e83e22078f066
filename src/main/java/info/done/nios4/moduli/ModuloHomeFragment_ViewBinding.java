/*
 * Looks up the fragment's two wrapper views in the inflated layout and assigns them to its fields;
 * unbind sets them back to null. findRequiredViewAsType takes the field names as descriptions of
 * the lookups.
 */
package info.done.nios4.moduli;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ModuloHomeFragment_ViewBinding implements Unbinder {
    private ModuloHomeFragment target;

    @UiThread
    public ModuloHomeFragment_ViewBinding(ModuloHomeFragment target, View source) {
        this.target = target;

        target.presentationWrapper = Utils.findRequiredViewAsType(source, R.id.presentation_wrapper, "field 'presentationWrapper'", ViewGroup.class);
        target.tipsWrapper = Utils.findRequiredViewAsType(source, R.id.tips_wrapper, "field 'tipsWrapper'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        ModuloHomeFragment target = this.target;
        // A second unbind throws because target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.presentationWrapper = null;
        target.tipsWrapper = null;
    }
}
