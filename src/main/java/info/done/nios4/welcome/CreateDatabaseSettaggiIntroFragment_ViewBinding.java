/*
 * Connects CreateDatabaseSettaggiIntroFragment to its layout through ButterKnife. The constructor
 * looks up the scroll view and both tip views by id and stores them in the fragment's fields. It
 * also attaches click listeners to the skip and proceed buttons, which call the fragment's skip
 * and proceed. unbind reverses all of this and may be called only once.
 */
package info.done.nios4.welcome;

import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CreateDatabaseSettaggiIntroFragment_ViewBinding implements Unbinder {
  private CreateDatabaseSettaggiIntroFragment target;

  private View skipView;

  private View proceedView;

  @UiThread
  public CreateDatabaseSettaggiIntroFragment_ViewBinding(
      final CreateDatabaseSettaggiIntroFragment target, View source) {
    this.target = target;

    // Each lookup is required: a missing id fails at bind time, and the quoted text names the
    // field or method in that failure.
    target.mainScroll = Utils.findRequiredViewAsType(source, R.id.main_scroll, "field 'mainScroll'", ScrollView.class);
    target.tipInfo = Utils.findRequiredView(source, R.id.tip_info, "field 'tipInfo'");
    target.tipContatori = Utils.findRequiredView(source, R.id.tip_contatori, "field 'tipContatori'");
    View view;
    view = Utils.findRequiredView(source, R.id.skip, "method 'skip'");
    skipView = view;
    // The debouncing listener filters rapid repeated taps before calling the fragment's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skip();
      }
    });
    view = Utils.findRequiredView(source, R.id.proceed, "method 'proceed'");
    proceedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.proceed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateDatabaseSettaggiIntroFragment target = this.target;
    // A null target means unbind already ran, so a second call throws rather than passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainScroll = null;
    target.tipInfo = null;
    target.tipContatori = null;

    // Listeners are removed as well as the field references, so the button views no longer reach
    // the fragment.
    skipView.setOnClickListener(null);
    skipView = null;
    proceedView.setOnClickListener(null);
    proceedView = null;
  }
}
