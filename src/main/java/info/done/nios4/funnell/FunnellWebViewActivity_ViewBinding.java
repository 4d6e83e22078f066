/*
 * Fills the activity's web view and progress fields from a root view, using the decor view when
 * none is given. Missing views make the lookup fail at bind time. unbind clears both fields and
 * may run only once.
 */
package info.done.nios4.funnell;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class FunnellWebViewActivity_ViewBinding implements Unbinder {
  private FunnellWebViewActivity target;

  public FunnellWebViewActivity_ViewBinding(FunnellWebViewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FunnellWebViewActivity_ViewBinding(FunnellWebViewActivity target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
  }

  @Override
  public void unbind() {
    FunnellWebViewActivity target = this.target;
    // A second unbind throws, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.progress = null;
  }
}
