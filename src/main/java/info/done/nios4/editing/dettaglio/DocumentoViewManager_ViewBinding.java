/*
 * Connects a DocumentoViewManager to its layout. The constructor looks up the scroll view, the
 * header list, the footer layout and the three footer lists by id, and writes them into the
 * manager's fields. It fails if any of them is missing or of another type. The footer lists are
 * gathered into one array in footer_1, footer_2, footer_3 order, and DocumentoViewManager pairs
 * that index order with its footer panels. unbind clears those fields and can run only once.
 */
package info.done.nios4.editing.dettaglio;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class DocumentoViewManager_ViewBinding implements Unbinder {
  private DocumentoViewManager target;

  public DocumentoViewManager_ViewBinding(DocumentoViewManager target, View source) {
    this.target = target;

    target.scroll = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scroll'", NestedScrollView.class);
    target.headerList = Utils.findRequiredViewAsType(source, R.id.header, "field 'headerList'", RecyclerView.class);
    target.footer = Utils.findRequiredViewAsType(source, R.id.footer, "field 'footer'", LinearLayout.class);
    // Each lookup is required and throws instead of returning null, so the null filtering never
    // removes an entry and the array always has three elements.
    target.footerList = Utils.arrayFilteringNull(Utils.findRequiredViewAsType(source, R.id.footer_1, "field 'footerList'", RecyclerView.class), Utils.findRequiredViewAsType(source, R.id.footer_2, "field 'footerList'", RecyclerView.class), Utils.findRequiredViewAsType(source, R.id.footer_3, "field 'footerList'", RecyclerView.class));
  }

  @Override
  public void unbind() {
    DocumentoViewManager target = this.target;
    // Nulling target before clearing the fields makes any second unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scroll = null;
    target.headerList = null;
    target.footer = null;
    target.footerList = null;
  }
}
