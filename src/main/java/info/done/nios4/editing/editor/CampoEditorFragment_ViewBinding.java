/*
 * Wires the fragment's toolbar layout to its view fields and click handlers. The constructor finds
 * each required view by id in the inflated root and stores it in the fragment. For the five
 * buttons it also installs a listener that calls the matching fragment method. unbind reverses
 * both steps and may run only once.
 */
package info.done.nios4.editing.editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CampoEditorFragment_ViewBinding implements Unbinder {
  /**
   * Stays non-null until unbind, which also uses it to detect a second call.
   */
  private CampoEditorFragment target;

  /**
   * The clicked views are kept so that unbind can remove their listeners.
   */
  private View view2131296671;

  private View view2131296643;

  private View view2131296318;

  private View view2131296306;

  private View view2131296305;

  public CampoEditorFragment_ViewBinding(final CampoEditorFragment target, View source) {
    this.target = target;

    View view;
    // The lookup throws if the id is absent from the layout; the description string names the
    // field or method for that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.previous, "field 'previousButton' and method 'confirmAndPrevious'");
    target.previousButton = view;
    view2131296671 = view;
    // The debouncing listener drops taps that come in quick succession, so a double tap does not
    // confirm and navigate twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmAndPrevious();
      }
    });
    view = Utils.findRequiredView(source, R.id.next, "field 'nextButton' and method 'confirmAndNext'");
    target.nextButton = view;
    view2131296643 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmAndNext();
      }
    });
    target.campoEditorView = Utils.findRequiredViewAsType(source, R.id.editor_view, "field 'campoEditorView'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.action_clear, "field 'buttonClear' and method 'clearAndClose'");
    target.buttonClear = view;
    view2131296306 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearAndClose();
      }
    });
    // The ok and cancel buttons get only a handler and no fragment field.
    view = Utils.findRequiredView(source, R.id.action_ok, "method 'confirmAndClose'");
    view2131296318 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmAndClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_cancel, "method 'close'");
    view2131296305 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    CampoEditorFragment target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.previousButton = null;
    target.nextButton = null;
    target.campoEditorView = null;
    target.buttonClear = null;

    // The listeners are detached so the views no longer hold the fragment through their callbacks.
    view2131296671.setOnClickListener(null);
    view2131296671 = null;
    view2131296643.setOnClickListener(null);
    view2131296643 = null;
    view2131296306.setOnClickListener(null);
    view2131296306 = null;
    view2131296318.setOnClickListener(null);
    view2131296318 = null;
    view2131296305.setOnClickListener(null);
    view2131296305 = null;
  }
}
