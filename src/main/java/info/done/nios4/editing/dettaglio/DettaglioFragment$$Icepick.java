/*
 * Copies DettaglioFragment's saved fields into a Bundle and back. save writes the parent's state
 * first and then each field under its own key; restore reads the same keys into the fragment and
 * then hands on to the parent. Keys must match between the two methods and both must list the same
 * fields, or that piece of state is lost when the fragment is recreated.
 */
package info.done.nios4.editing.dettaglio;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class DettaglioFragment$$Icepick<T extends info.done.nios4.editing.dettaglio.DettaglioFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  /**
   * The helper is given the class-name prefix and the BUNDLERS map, which nothing here fills.
   */
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.dettaglio.DettaglioFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state leaves every field as it already is.
    if (state == null) {
      return;
    }
    target.gguid = H.getString(state, "gguid");
    target.isNew = H.getBoolean(state, "isNew");
    target.isDuplicate = H.getBoolean(state, "isDuplicate");
    target.scriptOnStartRun = H.getBoolean(state, "scriptOnStartRun");
    target.currentTabIndex = H.getInt(state, "currentTabIndex");
    target.tabsVisibility = H.getBoolean(state, "tabsVisibility");
    target.tabsHideIfOnlyOne = H.getBoolean(state, "tabsHideIfOnlyOne");
    target.panelContentListScrollable = H.getBoolean(state, "panelContentListScrollable");
    target.toolbarBottomVisibility = H.getBoolean(state, "toolbarBottomVisibility");
    target.forceSchemesPhone = H.getBoolean(state, "forceSchemesPhone");
    // The maps come back through raw HashMap casts, so their contents are not type-checked when
    // restored.
    target.managersTabelleAggiuntiveInstanceState = (HashMap) H.getSerializable(state, "managersTabelleAggiuntiveInstanceState");
    target.viewManagersTabelleAggiuntiveInstanceState = (HashMap) H.getSerializable(state, "viewManagersTabelleAggiuntiveInstanceState");
    target.editorOpenedFieldName = H.getString(state, "editorOpenedFieldName");
    target.editedValues = (HashMap) H.getSerializable(state, "editedValues");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Parent state goes in first, then this fragment's own fields.
    super.save(target, state);
    H.putString(state, "gguid", target.gguid);
    H.putBoolean(state, "isNew", target.isNew);
    H.putBoolean(state, "isDuplicate", target.isDuplicate);
    H.putBoolean(state, "scriptOnStartRun", target.scriptOnStartRun);
    H.putInt(state, "currentTabIndex", target.currentTabIndex);
    H.putBoolean(state, "tabsVisibility", target.tabsVisibility);
    H.putBoolean(state, "tabsHideIfOnlyOne", target.tabsHideIfOnlyOne);
    H.putBoolean(state, "panelContentListScrollable", target.panelContentListScrollable);
    H.putBoolean(state, "toolbarBottomVisibility", target.toolbarBottomVisibility);
    H.putBoolean(state, "forceSchemesPhone", target.forceSchemesPhone);
    H.putSerializable(state, "managersTabelleAggiuntiveInstanceState", target.managersTabelleAggiuntiveInstanceState);
    H.putSerializable(state, "viewManagersTabelleAggiuntiveInstanceState", target.viewManagersTabelleAggiuntiveInstanceState);
    H.putString(state, "editorOpenedFieldName", target.editorOpenedFieldName);
    H.putSerializable(state, "editedValues", target.editedValues);
  }
}
