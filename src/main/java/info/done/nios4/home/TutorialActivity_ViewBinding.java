/*
 * Binds the tutorial activity's views to its fields, makes a tap on the steps container call
 * nextStepOrClose, and reads the accent colour once at bind time. The one-argument constructor
 * uses the window's decor view as the root. The two-argument constructor accepts any root view.
 * unbind undoes the field assignments and the listener. It may run only once, because it clears
 * target first and a second call finds it null and throws.
 */
package info.done.nios4.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class TutorialActivity_ViewBinding implements Unbinder {
  private TutorialActivity target;

  /**
   * Holds the steps view so unbind can still detach its listener after target.tutorialSteps has
   * been set to null.
   */
  private View tutorialStepsView;

  public TutorialActivity_ViewBinding(TutorialActivity target) {
    // The decor view only holds these ids after the activity's content view is set. Before that,
    // the required lookups below throw.
    this(target, target.getWindow().getDecorView());
  }

  public TutorialActivity_ViewBinding(final TutorialActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tutorial_steps, "field 'tutorialSteps' and method 'nextStepOrClose'");
    target.tutorialSteps = Utils.castView(view, R.id.tutorial_steps, "field 'tutorialSteps'", ViewGroup.class);
    tutorialStepsView = view;
    // A debounced listener drops rapid repeat taps, so one quick double tap does not run
    // nextStepOrClose twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.nextStepOrClose();
      }
    });
    target.tutorialDatabasesExpandIconBg = Utils.findRequiredView(source, R.id.tutorial_databases_expand_icon_bg, "field 'tutorialDatabasesExpandIconBg'");
    target.syncIcon = Utils.findRequiredView(source, R.id.sync_icon, "field 'syncIcon'");
    target.remindersIcon = Utils.findRequiredView(source, R.id.reminders_icon, "field 'remindersIcon'");
    target.addonsButton = Utils.findRequiredView(source, R.id.addons_button, "field 'addonsButton'");
    target.addonsButtonDivider = Utils.findRequiredView(source, R.id.addons_button_divider, "field 'addonsButtonDivider'");
    Context context = source.getContext();
    // The colour is resolved from the root view's context. It is an int, so unbind has nothing to
    // clear for it.
    target.accentColor = ContextCompat.getColor(context, R.color.accent);
  }

  @Override
  public void unbind() {
    TutorialActivity target = this.target;
    // Guards against a double unbind. The fields below are cleared on the local copy of target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tutorialSteps = null;
    target.tutorialDatabasesExpandIconBg = null;
    target.syncIcon = null;
    target.remindersIcon = null;
    target.addonsButton = null;
    target.addonsButtonDivider = null;

    tutorialStepsView.setOnClickListener(null);
    tutorialStepsView = null;
  }
}
