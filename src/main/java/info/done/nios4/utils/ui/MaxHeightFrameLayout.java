/*
 * A frame layout that caps its measured height at maxHeight pixels before normal measuring runs. A
 * value of zero means no cap. The cap comes from the first attribute of the MaxHeightFrameLayout
 * styleable or from setMaxHeight.
 */
package info.done.nios4.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import info.done.nios4.R;

public class MaxHeightFrameLayout extends FrameLayout {
  private int maxHeight = 0;

  public MaxHeightFrameLayout(Context context) {
    // This constructor reads no attributes, so there is no cap until setMaxHeight is called.
    super(context);
  }

  public MaxHeightFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupAttributes(attrs);
  }

  private void setupAttributes(AttributeSet attrs) {
    TypedArray a = getContext().getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.MaxHeightFrameLayout,
            0, 0);

    try {
      // Index 0 is the first attribute in the styleable, and it defaults to 0 (no cap) when
      // absent.
      maxHeight = a.getDimensionPixelSize(0, 0);
    } finally {
      a.recycle();
    }
  }

  public void setMaxHeight(int h) {
    maxHeight = h;
    // The new cap only takes effect on the next measure pass, so a layout is requested.
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (maxHeight > 0) {
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      switch (heightMode) {
        case MeasureSpec.EXACTLY:
          // For example, an exact 800 with a cap of 500 becomes an exact 500.
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.EXACTLY);
          break;
        case MeasureSpec.AT_MOST:
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.AT_MOST);
          break;
        case MeasureSpec.UNSPECIFIED:
          // An unbounded parent gets a bounded spec, so children can be smaller than the cap but
          // never larger.
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
          break;
      }
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
