/*
 * Connects AboutActivity's annotated fields and click methods to views found in a source view. It
 * stores each clicked view so that unbind can detach the listeners later. The constructor must run
 * before the activity's bound fields are used, and unbind reverses all of it exactly once.
 */
package info.done.nios4;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View view2131296588;

  private View view2131296586;

  private View view2131296587;

  private View view2131296584;

  private View view2131296585;

  private View view2131296413;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set.
   */
  public AboutActivity_ViewBinding(AboutActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup fails if the id is missing or has the wrong type. The description string
    // names the field for that error.
    target.versionTextView = Utils.findRequiredViewAsType(source, R.id.version, "field 'versionTextView'", TextView.class);
    target.versionBuildTextView = Utils.findRequiredViewAsType(source, R.id.version_build, "field 'versionBuildTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.link_website, "field 'linkWebsite' and method 'linkWebsite'");
    target.linkWebsite = view;
    view2131296588 = view;
    // Each handler uses a debouncing listener, so rapid repeated taps do not fire the action
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.linkWebsite();
      }
    });
    view = Utils.findRequiredView(source, R.id.link_d_one, "field 'linkDOne' and method 'linkDOne'");
    target.linkDOne = view;
    view2131296584 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.linkDOne();
      }
    });
    // This view is kept only so its listener can be removed in unbind, because the activity has no
    // field for it.
    view = Utils.findRequiredView(source, R.id.link_licenza, "method 'linkLicenza'");
    view2131296586 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.linkLicenza();
      }
    });
    view = Utils.findRequiredView(source, R.id.link_privacy, "method 'linkPrivacy'");
    view2131296587 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.linkPrivacy();
      }
    });
    view = Utils.findRequiredView(source, R.id.link_d_one_email, "method 'linkDOneEmail'");
    view2131296585 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.linkDOneEmail();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view2131296413 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // A second unbind throws, because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the activity's view fields and removes every listener, so neither object keeps the
    // other's views alive.
    target.versionTextView = null;
    target.versionBuildTextView = null;
    target.linkWebsite = null;
    target.linkDOne = null;

    view2131296588.setOnClickListener(null);
    view2131296588 = null;
    view2131296584.setOnClickListener(null);
    view2131296584 = null;
    view2131296586.setOnClickListener(null);
    view2131296586 = null;
    view2131296587.setOnClickListener(null);
    view2131296587 = null;
    view2131296585.setOnClickListener(null);
    view2131296585 = null;
    view2131296413.setOnClickListener(null);
    view2131296413 = null;
  }
}
