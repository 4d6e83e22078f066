/*
 * Binds the anagrafica fragment's views. The constructor looks up each required view in the
 * inflated source, stores it in the fragment's fields, and attaches debounced click listeners that
 * call the fragment's handlers. The clickable views are also kept in this object's own fields.
 * That lets unbind, which may run only once after construction, null the fragment's fields and
 * detach every listener it set.
 */
package info.done.nios4.moduli;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import info.done.nios4.R;
import info.done.nios4.utils.ui.SearchView;

public class ModuloAnagraficaFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. unbind sets it to null, so it also records whether
   * the bindings have already been cleared.
   */
  private ModuloAnagraficaFragment target;

  /**
   * This field and the four like it hold the clickable views only so that unbind can remove their
   * listeners. The fragment itself keeps no reference to the actions view.
   */
  private View view2131361944;

  private View view2131361928;

  private View view2131361936;

  private View view2131361925;

  private View view2131361946;

  /**
   * Every lookup uses the required form, so the source layout must contain every id used here. A
   * missing id makes the lookup throw, with the quoted field or method description in the message,
   * before the fragment is usable.
   */
  public ModuloAnagraficaFragment_ViewBinding(final ModuloAnagraficaFragment target,
      View source) {
    this.target = target;

    View view;
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", IndexFastScrollRecyclerView.class);
    target.listEmptyWrapper = Utils.findRequiredView(source, R.id.list_empty_wrapper, "field 'listEmptyWrapper'");
    target.listEmpty = Utils.findRequiredView(source, R.id.list_empty, "field 'listEmpty'");
    target.listEmptyIcon = Utils.findRequiredViewAsType(source, R.id.list_empty_icon, "field 'listEmptyIcon'", ImageView.class);
    target.listEmptyLabel = Utils.findRequiredViewAsType(source, R.id.list_empty_label, "field 'listEmptyLabel'", TextView.class);
    target.search = Utils.findRequiredViewAsType(source, R.id.search, "field 'search'", SearchView.class);
    view = Utils.findRequiredView(source, R.id.new_insertion, "field 'newInsertionButton' and method 'newInsertion'");
    target.newInsertionButton = view;
    view2131361944 = view;
    // The debouncing listener drops further clicks that arrive before its reset runs, so a quick
    // double tap runs newInsertion once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.newInsertion();
      }
    });
    view = Utils.findRequiredView(source, R.id.as_calendar, "field 'asCalendarButton' and method 'asCalendar'");
    target.asCalendarButton = view;
    view2131361928 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.asCalendar();
      }
    });
    view = Utils.findRequiredView(source, R.id.as_map, "field 'asMapButton' and method 'asCalendar'");
    target.asMapButton = view;
    view2131361936 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.asCalendar();
      }
    });
    view = Utils.findRequiredView(source, R.id.archives, "field 'archivesButton' and method 'showArchives'");
    target.archivesButton = view;
    view2131361925 = view;
    // The archives handler receives the clicked view itself.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showArchives(p0);
      }
    });
    target.totaliWrapperView = Utils.findRequiredView(source, R.id.totali_wrapper, "field 'totaliWrapperView'");
    target.totaleTView = Utils.findRequiredView(source, R.id.totale_t, "field 'totaleTView'");
    target.totaleTTitleView = Utils.findRequiredViewAsType(source, R.id.totale_t_title, "field 'totaleTTitleView'", TextView.class);
    target.totaleTValueView = Utils.findRequiredViewAsType(source, R.id.totale_t_value, "field 'totaleTValueView'", TextView.class);
    target.totalePView = Utils.findRequiredView(source, R.id.totale_p, "field 'totalePView'");
    target.totalePTitleView = Utils.findRequiredViewAsType(source, R.id.totale_p_title, "field 'totalePTitleView'", TextView.class);
    target.totalePValueView = Utils.findRequiredViewAsType(source, R.id.totale_p_value, "field 'totalePValueView'", TextView.class);
    target.totaleNView = Utils.findRequiredView(source, R.id.totale_n, "field 'totaleNView'");
    target.totaleNTitleView = Utils.findRequiredViewAsType(source, R.id.totale_n_title, "field 'totaleNTitleView'", TextView.class);
    target.totaleNValueView = Utils.findRequiredViewAsType(source, R.id.totale_n_value, "field 'totaleNValueView'", TextView.class);
    // The actions view gets only a click handler and no fragment field, so it is remembered solely
    // in view2131361946 for unbind.
    view = Utils.findRequiredView(source, R.id.actions, "method 'showActions'");
    view2131361946 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showActions(p0);
      }
    });
  }

  /**
   * Nulls the fragment's fields first, then clears the listeners. Clearing the listeners drops the
   * anonymous classes that still reference the fragment through the captured target.
   */
  @Override
  public void unbind() {
    ModuloAnagraficaFragment target = this.target;
    // A second call throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.listEmptyWrapper = null;
    target.listEmpty = null;
    target.listEmptyIcon = null;
    target.listEmptyLabel = null;
    target.search = null;
    target.newInsertionButton = null;
    target.asCalendarButton = null;
    target.asMapButton = null;
    target.archivesButton = null;
    target.totaliWrapperView = null;
    target.totaleTView = null;
    target.totaleTTitleView = null;
    target.totaleTValueView = null;
    target.totalePView = null;
    target.totalePTitleView = null;
    target.totalePValueView = null;
    target.totaleNView = null;
    target.totaleNTitleView = null;
    target.totaleNValueView = null;

    view2131361944.setOnClickListener(null);
    view2131361944 = null;
    view2131361928.setOnClickListener(null);
    view2131361928 = null;
    view2131361936.setOnClickListener(null);
    view2131361936 = null;
    view2131361925.setOnClickListener(null);
    view2131361925 = null;
    view2131361946.setOnClickListener(null);
    view2131361946 = null;
  }
}
