package info.done.nios4.utils.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;

public final class DrawableUtils {

    /**
     * Fills a shape drawable (a &lt;shape&gt; resource or a ShapeDrawable) with the colour. A null
     * colour, or any other drawable, leaves it as it is.
     */
    public static void setShapeSolidColor(Drawable drawable, Integer color) {
        if (color == null) return;
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable.mutate()).setColor(color);
        } else if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable.mutate()).getPaint().setColor(color);
        }
    }

}
