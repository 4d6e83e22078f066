/*
 * Binds a DataListAdapter row holder to its item view. Title, subtitle and value are required and
 * must be TextViews. The index bar spacer, colore and immagine are optional lookups that can come
 * back null, and the adapter checks for that before using them. unbind() nulls all six fields and
 * throws on a second call.
 */
package info.done.nios4.moduli.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class DataListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DataListAdapter.ViewHolder target;

  public DataListAdapter$ViewHolder_ViewBinding(DataListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.value, "field 'value'", TextView.class);
    target.indexBarSpacer = source.findViewById(R.id.index_bar_spacer);
    target.colore = source.findViewById(R.id.colore);
    // Unlike the required lookups, this returns null when the layout lacks the view, which is
    // expected to happen with the compact row layout.
    target.immagine = Utils.findOptionalViewAsType(source, R.id.immagine, "field 'immagine'", ImageView.class);
  }

  @Override
  public void unbind() {
    DataListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.subtitle = null;
    target.value = null;
    target.indexBarSpacer = null;
    target.colore = null;
    target.immagine = null;
  }
}
