/*
 * Fills the views and the fade duration that ProgressOverlayUtil declares with ButterKnife
 * annotations. It looks the views up in the source view, reads the integer resource, and on unbind
 * clears the two view fields.
 */
package info.done.nios4.utils.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProgressOverlayUtil_ViewBinding implements Unbinder {

    private ProgressOverlayUtil target;

    public ProgressOverlayUtil_ViewBinding(ProgressOverlayUtil target, View source) {
        this.target = target;

        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", MaterialProgressBar.class);
        target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
        Context context = source.getContext();
        Resources res = context.getResources();
        target.animationDuration = res.getInteger(R.integer.overlay_fade_duration);
    }

    @Override
    public void unbind() {
        ProgressOverlayUtil target = this.target;
        // A second unbind call throws, because the first one clears target. animationDuration is
        // left set; only the view references are dropped.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressBar = null;
        target.message = null;
    }
}
