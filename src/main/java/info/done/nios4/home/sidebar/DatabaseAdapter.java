/*
 * Supplies the sidebar's list of databases to a RecyclerView. Callers fill the list with clear,
 * add and addAll, and the list is re-sorted by label after each addition. Callers can mark one
 * database as selected by name and register a listener for the edit icon. For each row,
 * onBindViewHolder works out the seed text, which texts are shown, whether the check mark appears
 * and whether editing is offered. None of the mutators call a notify method, so the caller must
 * refresh the RecyclerView after changing the data.
 */
package info.done.nios4.home.sidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import info.done.nios4.R;
import info.done.nios4.master.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DatabaseAdapter extends RecyclerView.Adapter<DatabaseAdapter.VH> {

  private final LayoutInflater inflater;
  private List<Database> databases = new ArrayList<>();
  private String selectedName = null;
  private DatabaseEditClickListener databaseEditClickListener = null;

  public DatabaseAdapter(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  /**
   * Does not notify the RecyclerView, so the rows stay on screen until the caller refreshes them.
   */
  public void clear() {
    databases.clear();
  }

  public void add(Database database) {
    databases.add(database);
    // The whole list is re-sorted on each add, so items already in it can move to new positions.
    sort();
  }

  public void addAll(Collection<Database> databases) {
    this.databases.addAll(databases);
    sort();
  }

  /**
   * The selection is stored only as a name and compared at bind time. It therefore survives clear
   * and reload as long as the name stays the same.
   */
  public void setSelected(String databaseName) {
    selectedName = databaseName;
  }

  public void setSelected(Database database) {
    setSelected(database == null ? null : database.name);
  }

  public Database getItem(int position) {
    return databases.get(position);
  }

  @Override
  public VH onCreateViewHolder(ViewGroup parent, int viewType) {
    return new VH(inflater.inflate(R.layout.item_sidebar_db, parent, false));
  }

  @Override
  public void onBindViewHolder(VH holder, int position) {
    Context context = holder.itemView.getContext();
    final Database db = getItem(position);
    final String seed;
    if (db.local) {
      // Local databases read SEED from their own settings, where optString yields an empty string
      // if the key is absent. Remote databases use cloudSeed.
      seed = db.syncone(context).getSynconeSettings().optString("SEED");
    } else {
      seed = db.cloudSeed;
    }
    holder.label.setText(db.label);
    holder.name.setVisibility(db.local ? View.GONE : View.VISIBLE);
    holder.name.setText(db.name);
    holder.seed.setVisibility(StringUtils.isBlank(seed) ? View.GONE : View.VISIBLE);
    // Example: a remote database with seed ABC shows " - ABC" next to its name, while a local one
    // shows "ABC". A blank seed hides this view entirely.
    holder.seed.setText(String.format("%s%s", db.local ? "" : " - ", seed));
    // Calls equals on db.name, so a null selectedName never matches and db.name must not be null.
    holder.check.setVisibility(db.name.equals(selectedName) ? View.VISIBLE : View.GONE);
    // Only local databases or those where the user is admin get the edit icon. Otherwise the icon
    // is INVISIBLE rather than GONE, so it still takes up its space. The listener is also cleared,
    // so a recycled row cannot open the previous database.
    if (db.local || db.admin) {
      holder.edit.setVisibility(View.VISIBLE);
      holder.edit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener is read at click time, so one registered after binding still receives the
          // click.
          if (databaseEditClickListener != null) {
            databaseEditClickListener.onDatabaseEditClicked(db);
          }
        }
      });
    } else {
      holder.edit.setVisibility(View.INVISIBLE);
      holder.edit.setOnClickListener(null);
    }
  }

  @Override
  public int getItemCount() {
    return databases.size();
  }

  private void sort() {
    Collections.sort(databases, new Comparator<Database>() {
      @Override
      public int compare(Database o1, Database o2) {
        // Labels are compared ignoring case and must not be null. Collections.sort is stable, so
        // equal labels keep the order in which they were added.
        return o1.label.compareToIgnoreCase(o2.label);
      }
    });
  }

  public void setOnDatabaseEditClickListener(DatabaseEditClickListener databaseEditClickListener) {
    this.databaseEditClickListener = databaseEditClickListener;
  }

  static class VH extends RecyclerView.ViewHolder {
    @BindView(R.id.label)
    TextView label;
    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.seed)
    TextView seed;
    @BindView(R.id.check)
    ImageView check;
    @BindView(R.id.edit)
    ImageView edit;

    public VH(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  public interface DatabaseEditClickListener {
    void onDatabaseEditClicked(Database database);
  }
}
