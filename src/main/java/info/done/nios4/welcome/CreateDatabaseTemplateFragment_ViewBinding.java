/*
 * Wires the two buttons in CreateDatabaseTemplateFragment's layout to the fragment's templateWeb
 * and templateBrowse methods through debounced click listeners. No view is assigned to a fragment
 * field. unbind only detaches the two listeners, and throws if it is called a second time.
 */
package info.done.nios4.welcome;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CreateDatabaseTemplateFragment_ViewBinding implements Unbinder {
  private CreateDatabaseTemplateFragment target;

  private View templateWebView;

  private View templateBrowseView;

  @UiThread
  public CreateDatabaseTemplateFragment_ViewBinding(final CreateDatabaseTemplateFragment target,
      View source) {
    this.target = target;

    View view;
    // A missing template_web or template_browse id fails at bind time, with the quoted method
    // named in the error.
    view = Utils.findRequiredView(source, R.id.template_web, "method 'templateWeb'");
    templateWebView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.templateWeb();
      }
    });
    view = Utils.findRequiredView(source, R.id.template_browse, "method 'templateBrowse'");
    templateBrowseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.templateBrowse();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is not needed after this point, so it is only checked and cleared.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    templateWebView.setOnClickListener(null);
    templateWebView = null;
    templateBrowseView.setOnClickListener(null);
    templateBrowseView = null;
  }
}
