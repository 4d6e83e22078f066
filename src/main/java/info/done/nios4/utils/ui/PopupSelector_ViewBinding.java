/*
 * Fills the four view fields of a PopupSelector from views found by id in the source view. unbind
 * clears them again.
 */
package info.done.nios4.utils.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class PopupSelector_ViewBinding implements Unbinder {
  private PopupSelector target;

  @UiThread
  public PopupSelector_ViewBinding(PopupSelector target, View source) {
    this.target = target;

    // Throws if the id is missing from the source or the view has the wrong type.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.subtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitleView'", TextView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    PopupSelector target = this.target;
    // The target is nulled right after this check, so a second unbind fails here instead of
    // clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.subtitleView = null;
    target.messageView = null;
    target.listView = null;
  }
}
