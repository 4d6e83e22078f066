/*
 * Connects ModuloAgendaFragment to its inflated layout: required views are looked up by id and
 * stored in the fragment's fields, and five clickable views get debounced listeners that forward
 * to the fragment's handlers. Only showArchives and showActions receive the clicked view, which
 * they use as the popup anchor. Each clickable view is also kept here so unbind can detach its
 * listener; unbind nulls the fragment's view fields and throws if called a second time.
 */
package info.done.nios4.moduli;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ModuloAgendaFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind sets it to null, and a second unbind call then
   * throws.
   */
  private ModuloAgendaFragment target;

  private View newInsertionView;
  private View archivesView;
  private View goToDateView;
  private View asListView;
  private View actionsView;

  public ModuloAgendaFragment_ViewBinding(final ModuloAgendaFragment target, View source) {
    this.target = target;

    target.calendarioScroller = Utils.findRequiredView(source, R.id.calendario_scroller, "field 'calendarioScroller'");
    target.eventiContainer = Utils.findRequiredView(source, R.id.eventi_container, "field 'eventiContainer'");
    View view;
    // new_insertion and archives are both fragment fields and click targets, so one lookup fills
    // the field and attaches the listener.
    view = Utils.findRequiredView(source, R.id.new_insertion, "field 'newInsertionButton' and method 'newInsertion'");
    target.newInsertionButton = view;
    newInsertionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.newInsertion();
      }
    });
    view = Utils.findRequiredView(source, R.id.archives, "field 'archivesButton' and method 'showArchives'");
    target.archivesButton = view;
    archivesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showArchives(p0);
      }
    });
    // go_to_date, as_list and actions are only click targets; the fragment gets no field for them.
    view = Utils.findRequiredView(source, R.id.go_to_date, "method 'goToDate'");
    goToDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goToDate();
      }
    });
    view = Utils.findRequiredView(source, R.id.as_list, "method 'asList'");
    asListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.asList();
      }
    });
    view = Utils.findRequiredView(source, R.id.actions, "method 'showActions'");
    actionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showActions(p0);
      }
    });
  }

  @Override public void unbind() {
    ModuloAgendaFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.calendarioScroller = null;
    target.eventiContainer = null;
    target.newInsertionButton = null;
    target.archivesButton = null;

    // Each listener is removed so these views no longer call into the fragment after unbinding.
    newInsertionView.setOnClickListener(null);
    newInsertionView = null;
    archivesView.setOnClickListener(null);
    archivesView = null;
    goToDateView.setOnClickListener(null);
    goToDateView = null;
    asListView.setOnClickListener(null);
    asListView = null;
    actionsView.setOnClickListener(null);
    actionsView = null;
  }
}
