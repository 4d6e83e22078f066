/*
 * Wires a NiosMenuView to its layout: the constructor looks up the required lists wrapper and two
 * ListViews, stores them in the target's fields, and reads the slide animation duration from an
 * integer resource. unbind later drops the view references and may run only once.
 */
package info.done.nios4.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class NiosMenuView_ViewBinding implements Unbinder {
  private NiosMenuView target;

  public NiosMenuView_ViewBinding(NiosMenuView target) {
    this(target, target);
  }

  public NiosMenuView_ViewBinding(NiosMenuView target, View source) {
    this.target = target;

    target.listsWrapper = Utils.findRequiredViewAsType(source, R.id.lists_wrapper, "field 'listsWrapper'", ViewGroup.class);
    // Both ListViews go into one array, list_a first and list_b second; a missing id makes the
    // required lookup throw instead of leaving a gap.
    target.lists = Utils.arrayFilteringNull(
            Utils.findRequiredViewAsType(source, R.id.list_a, "field 'lists'", ListView.class),
            Utils.findRequiredViewAsType(source, R.id.list_b, "field 'lists'", ListView.class));
    // prendo la durata animazione dai resources
    Context context = source.getContext();
    target.animationSlideDuration = context.getResources().getInteger(R.integer.menu_slide_duration);
  }

  @Override public void unbind() {
    NiosMenuView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listsWrapper = null;
    target.lists = null;
  }
}
