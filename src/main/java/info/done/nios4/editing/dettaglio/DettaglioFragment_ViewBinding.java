/*
 * Wires a DettaglioFragment to its inflated layout. The constructor looks up each required view by
 * id, stores it in the fragment's fields, and attaches debounced click listeners that forward taps
 * on the uta, guide, save, close and actions views to the fragment's methods. unbind reverses
 * this: it nulls the fragment's fields and detaches every listener. It works once after
 * construction; a second call throws IllegalStateException. The private View fields keep their own
 * references so unbind can still reach the clicked views after it has cleared the fragment's
 * fields.
 */
package info.done.nios4.editing.dettaglio;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import info.done.nios4.R;

public class DettaglioFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which sets it to null first so that a repeated unbind
   * is detected.
   */
  private DettaglioFragment target;

  private View utaButtonView;

  private View guideButtonView;

  private View saveButtonView;

  private View closeButtonView;

  private View actionsButtonView;

  public DettaglioFragment_ViewBinding(final DettaglioFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup fails at once if the layout lacks the id or holds a view of another type,
    // so a layout change surfaces here rather than as a later null.
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", ViewGroup.class);
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.panelContentList = Utils.findRequiredViewAsType(source, R.id.panel_content_list, "field 'panelContentList'", RecyclerView.class);
    target.documentoContainer = Utils.findRequiredViewAsType(source, R.id.documento_container, "field 'documentoContainer'", ViewGroup.class);
    target.tabellaAggiuntivaContainer = Utils.findRequiredViewAsType(source, R.id.tabella_aggiuntiva_container, "field 'tabellaAggiuntivaContainer'", ViewGroup.class);
    target.storicoList = Utils.findRequiredViewAsType(source, R.id.storico_list, "field 'storicoList'", RecyclerView.class);
    target.toolbarBottom = Utils.findRequiredView(source, R.id.toolbar_bottom, "field 'toolbarBottom'");
    view = Utils.findRequiredView(source, R.id.uta, "field 'utaButton' and method 'showUtaEditor'");
    target.utaButton = view;
    utaButtonView = view;
    // A debouncing listener ignores a further click that arrives while one is still being handled,
    // so a quick double tap runs showUtaEditor only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showUtaEditor(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.guide, "field 'guideButton' and method 'apriGuida'");
    target.guideButton = view;
    guideButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.apriGuida();
      }
    });
    view = Utils.findRequiredView(source, R.id.save, "field 'saveButton' and method 'save'");
    target.saveButton = view;
    saveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "field 'closeButton' and method 'close'");
    target.closeButton = view;
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    // Only a listener is bound for this view, because the fragment has no field for it.
    // actionsButtonView is therefore the only reference unbind can use to detach it.
    view = Utils.findRequiredView(source, R.id.actions, "method 'showActions'");
    actionsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showActions(p0);
      }
    });
  }

  @Override
  public void unbind() {
    DettaglioFragment target = this.target;
    // Reading the field into a local and nulling it before any other work makes the
    // check-then-clear a single point, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.content = null;
    target.tabs = null;
    target.panelContentList = null;
    target.documentoContainer = null;
    target.tabellaAggiuntivaContainer = null;
    target.storicoList = null;
    target.toolbarBottom = null;
    target.utaButton = null;
    target.guideButton = null;
    target.saveButton = null;
    target.closeButton = null;

    // Removing the listeners drops the anonymous classes that capture target, so the views no
    // longer hold on to the fragment.
    utaButtonView.setOnClickListener(null);
    utaButtonView = null;
    guideButtonView.setOnClickListener(null);
    guideButtonView = null;
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    actionsButtonView.setOnClickListener(null);
    actionsButtonView = null;
  }
}
