// Stand-in for alphabetsindexfastscrollrecycler (not served): a plain RecyclerView, the index bar is not drawn.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {
    public IndexFastScrollRecyclerView(Context context) {
        super(context);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No effect: every index bar setter is ignored here, unlike the library, which styles and
     * shows its bar.
     */
    public void setIndexBarVisibility(boolean shown) {
    }

    public void setIndexBarTextColor(String color) {
    }

    public void setIndexBarColor(String color) {
    }

    public void setIndexBarTransparentValue(float value) {
    }

    public void setIndexBarCornerRadius(int radius) {
    }

    public void setIndexbarMargin(float margin) {
    }

    public void setIndexbarWidth(float width) {
    }
}
