/*
 * Assigns the fragment's web view and progress fields from the inflated layout, failing if either
 * id is missing or the web view has the wrong type, and sets both to null on unbind. A second
 * unbind throws because the first one clears the stored target.
 */
package info.done.nios4.addons;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class AddonsWebViewFragment_ViewBinding implements Unbinder {
  private AddonsWebViewFragment target;

  public AddonsWebViewFragment_ViewBinding(AddonsWebViewFragment target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
  }

  @Override
  public void unbind() {
    AddonsWebViewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.progress = null;
  }
}
