/*
 * Connects CreateDatabaseSettaggiUtentiFragment to its layout. The constructor finds the scroll
 * view, the two lists, the existing-users wrapper and the add button by id, and stores them in the
 * fragment's fields. It also sets click listeners that call addUser and save. unbind clears those
 * fields and listeners, and throws if it is called twice.
 */
package info.done.nios4.welcome;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CreateDatabaseSettaggiUtentiFragment_ViewBinding implements Unbinder {
  private CreateDatabaseSettaggiUtentiFragment target;

  private View addUserView;

  private View saveView;

  @UiThread
  public CreateDatabaseSettaggiUtentiFragment_ViewBinding(
      final CreateDatabaseSettaggiUtentiFragment target, View source) {
    this.target = target;

    // Each lookup is required, so a missing id or a wrong view type fails at bind time, with the
    // quoted text naming the field.
    target.scroll = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scroll'", ScrollView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", LinearLayout.class);
    target.listEsistenti = Utils.findRequiredViewAsType(source, R.id.list_esistenti, "field 'listEsistenti'", LinearLayout.class);
    target.listEsistentiWrapper = Utils.findRequiredView(source, R.id.list_esistenti_wrapper, "field 'listEsistentiWrapper'");
    View view;
    // The add button is both a fragment field, used to show or hide it, and a click target, so the
    // same view is stored in two places.
    view = Utils.findRequiredView(source, R.id.add_user, "field 'addUserButton' and method 'addUser'");
    target.addUserButton = view;
    addUserView = view;
    // The debouncing listener filters rapid repeated taps before calling addUser, and likewise
    // save below.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.save, "method 'save'");
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateDatabaseSettaggiUtentiFragment target = this.target;
    // A null target marks bindings already cleared; target is nulled before the fields are
    // cleared, so a second call fails fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scroll = null;
    target.list = null;
    target.listEsistenti = null;
    target.listEsistentiWrapper = null;
    target.addUserButton = null;

    // Listeners are detached so the buttons no longer reach the fragment after its view is
    // destroyed.
    addUserView.setOnClickListener(null);
    addUserView = null;
    saveView.setOnClickListener(null);
    saveView = null;
  }
}
