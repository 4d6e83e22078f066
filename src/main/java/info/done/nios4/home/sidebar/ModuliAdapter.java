/*
 * Shows a database's modules in a ListView as one flat list of group headers, each followed by its
 * modules. loadModuli builds moduliGroups in the order groups are first seen. getCount, getItem,
 * getItemViewType and isEnabled each walk the groups to map a flat position to an item. Headers
 * are returned as the group name String and modules as ContentValues. The module whose gguid
 * matches the current one is highlighted, and each change to that gguid or to the modules
 * refreshes the list.
 */
package info.done.nios4.home.sidebar;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.master.Database;
import info.done.nios4.utils.ui.DrawablesPresets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ModuliAdapter extends BaseAdapter {

  /**
   * Each group takes 1 + moduli.size() positions: one header, then its modules.
   */
  protected final List<ModuloGroup> moduliGroups = new ArrayList<>();
  private final int VIEW_TYPE_MODULO = 0, VIEW_TYPE_GRUPPO = 1;
  private final LayoutInflater inflater;
  private String moduloCorrenteGguid = null;

  public ModuliAdapter(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The row type is decided by whether getItem returns ContentValues, so headers and modules
    // each get recycled views of their own layout.
    switch (getItemViewType(position)) {
      case VIEW_TYPE_GRUPPO:
        return getViewGruppo((String) getItem(position), convertView, parent);
      case VIEW_TYPE_MODULO:
        return getViewModulo((ContentValues) getItem(position), convertView, parent);
    }
    return null;
  }

  public View getViewModulo(ContentValues modulo, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = inflater.inflate(R.layout.item_sidebar_modulo, parent, false);
    }
    // Set on every call because recycled views keep the previous background. The gguid match
    // ignores case.
    view.setBackgroundResource(
        StringUtils.equalsIgnoreCase(moduloCorrenteGguid, modulo.getAsString("gguid"))
            ? R.color.primary
            : android.R.color.transparent
    );
    ((TextView) view.findViewById(R.id.name)).setText(modulo.getAsString("formlabel"));
    ((ImageView) view.findViewById(R.id.icon)).setImageResource(
        DrawablesPresets.getMenuIconResource(inflater.getContext(), modulo.getAsInteger("formicon"))
    );
    return view;
  }

  public View getViewGruppo(String gruppo, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = inflater.inflate(R.layout.item_sidebar_modulo_gruppo, parent, false);
    }
    // Modules without a group sit under a header whose gruppo is "", so only the header row shows
    // and its name is hidden.
    if (StringUtils.isBlank(gruppo)) {
      view.findViewById(R.id.name).setVisibility(View.GONE);
    } else {
      view.findViewById(R.id.name).setVisibility(View.VISIBLE);
      ((TextView) view.findViewById(R.id.name)).setText(StringUtils.defaultIfBlank(gruppo, ""));
    }
    return view;
  }

  public void loadModuli(Context context, Database database) {
    moduliGroups.clear();
    Map<String, ModuloGroup> groupsMap = new HashMap<>();

    if (database != null) {
      List<ContentValues> moduli = HomeUtils.getModuliVisualizzabili(database.syncone(context));
      for (ContentValues modulo : moduli) {
        String formgroup = modulo.getAsString("formgroup");
        // Each ungrouped module gets its own group. Example: modules A(no group), B(Sales), C(no
        // group), D(Sales) give the groups [A], [Sales: B, D], [C].
        if (StringUtils.isBlank(formgroup)) {
          ModuloGroup moduloGroup = new ModuloGroup();
          moduloGroup.moduli.add(modulo);

          moduliGroups.add(moduloGroup);
        } else {
          if (!groupsMap.containsKey(formgroup)) {
            ModuloGroup moduloGroup = new ModuloGroup();
            moduloGroup.gruppo = formgroup;

            moduliGroups.add(moduloGroup);
            groupsMap.put(formgroup, moduloGroup);
          }
          // The map keeps one group per name, so D joins B's group at the position where Sales
          // first appeared.
          groupsMap.get(formgroup).moduli.add(modulo);
        }
      }
    }

    // Also runs when database is null, which leaves the list empty.
    notifyDataSetChanged();
  }

  public void setModuloCorrente(String moduloCorrenteGguid) {
    this.moduloCorrenteGguid = moduloCorrenteGguid;
    notifyDataSetChanged();
  }

  public String getModuloCorrenteGguid() {
    return moduloCorrenteGguid;
  }

  @Override
  public int getCount() {
    int count = 0;
    for (ModuloGroup d : moduliGroups) {
      // Example: the groups [A], [Sales: B, D], [C] count 2 + 3 + 2 = 7 positions.
      count += d.moduli.size() + 1;
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    // Counts header, then modules, group by group. With [A], [Sales: B, D], [C], position 2 is the
    // Sales header, 4 is D and 6 is C. Positions past the end return null.
    int i = 0;

    for (ModuloGroup d : moduliGroups) {
      if (i == position) {
        return d.gruppo;
      }
      i++;

      for (ContentValues m : d.moduli) {
        if (i == position) {
          return m;
        }
        i++;
      }
    }
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return getItem(position) instanceof ContentValues ? VIEW_TYPE_MODULO : VIEW_TYPE_GRUPPO;
  }

  @Override
  public boolean isEnabled(int position) {
    // Only module rows can be clicked. Headers cannot.
    return getItem(position) instanceof ContentValues;
  }

  @Override
  public long getItemId(int position) {
    // Ids are plain positions, so they change whenever the modules are reloaded.
    return position;
  }

  protected static class ModuloGroup {
    /**
     * Defaults to "", so an ungrouped group's header hides its name.
     */
    public String gruppo = "";
    public List<ContentValues> moduli = new ArrayList<>();
  }
}
