/*
 * A horizontal scroll view that relays each scroll position change to one optional listener,
 * passing itself with the new and previous offsets. The listener starts as null and is replaced
 * through the setter.
 */
package info.done.nios4.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Forwards scroll changes to a CompatOnScrollChangeListener, which has to be set separately
 * with setCompatOnScrollChangeListener().
 */
public class CompatHorizontalScrollView extends HorizontalScrollView {

  public interface CompatOnScrollChangeListener {
    public void onScrollChange(CompatHorizontalScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
  }

  // Delegate
  private CompatOnScrollChangeListener compatListener = null;

  // Constructors
  public CompatHorizontalScrollView(Context context) {
    super(context);
  }

  public CompatHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CompatHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  // ScrollView overrides
  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // The base class handles the change first, so the listener sees the view already in its new
    // scroll state.
    super.onScrollChanged(l, t, oldl, oldt);
    // Passing null to the setter turns the callbacks off again.
    if (compatListener != null)
      compatListener.onScrollChange(this, l, t, oldl, oldt);
  }

  // Setter
  public void setCompatOnScrollChangeListener(CompatOnScrollChangeListener listener) {
    compatListener = listener;
  }
}
