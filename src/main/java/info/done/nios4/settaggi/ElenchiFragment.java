/*
 * Shows the so_lists rows whose eli is 0 in a ListView by their listname and opens
 * ElenchiEditorActivity for the tapped one. onCreateView binds the views and opens the current
 * Syncone database if needed. It then loads the rows once into elenchi and closes the database
 * only if that call opened it. On each tap it reads the so_lists entry in so_tables and checks the
 * user's view permission first. If that entry is missing the tap does nothing, and if permission
 * is denied a toast is queued instead.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.sellavo.utils.ToastQueue;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTable;

import java.util.ArrayList;
import java.util.List;

public class ElenchiFragment extends Fragment {
  @BindView(R.id.list) ListView list;
  private Unbinder unbinder;

  /**
   * Reassigned in onCreateView before the adapter is built, so the adapter wraps the loaded list,
   * not this initial empty one.
   */
  private List<ContentValues> elenchi = new ArrayList<>();

  public static ElenchiFragment newInstance() {
    ElenchiFragment fragment = new ElenchiFragment();
    return fragment;
  }

  // Constructor required
  public ElenchiFragment() { }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_elenchi, container, false);
    unbinder = ButterKnife.bind(this, view);

    Syncone syncone = DatabaseManager.getCurrentSynconeNN(getContext());
    // The returned flag says whether this call opened the database; the close below uses it so a
    // database already open elsewhere stays open.
    boolean opened = syncone.openDatabase();

    elenchi = getElenchi(syncone);

    Adapter adapter = new Adapter();
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Permission is read at tap time, not cached. position indexes elenchi directly because
        // the adapter is backed by that same list.
        ContentValues table = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[]{ "so_lists" }));
        if (table != null) {
          SynconeTable synconeTable = new SynconeTable(table);
          boolean isUserAllowed = syncone.isUserAllowed(synconeTable.getPermessiVisualizzazione());
          if (isUserAllowed) {
            ElenchiEditorActivity.startActivity(getContext(), elenchi.get(position).getAsString("gguid"));
          }
          else {
            ToastQueue.enqueue(getContext(), R.string.ERR_NO_PERMISSION, Toast.LENGTH_LONG);
          }
        }
      }
    });


    if (opened)
      syncone.closeDatabase();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Releases the bound ListView reference; list must not be used after this.
    unbinder.unbind();
  }

  // FUNCTIONS

  public static List<ContentValues> getElenchi(Syncone syncone) {
    // Static so other code can fetch the same rows; selects so_lists entries where eli = 0.
    return syncone.modelForTable("so_lists", null, "listname", true, "eli = 0", null);
  }

  // ADAPTER

  private class Adapter extends ArrayAdapter<ContentValues> {
    public Adapter() {
      super(ElenchiFragment.this.getContext(), R.layout.item_elenchi, R.id.text, elenchi);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
      // ArrayAdapter's getView inflates or reuses item_elenchi and puts the item's toString into
      // R.id.text. The next line overwrites that with the listname value.
      View v = super.getView(position, convertView, parent);
      ((TextView)v.findViewById(R.id.text)).setText(getItem(position).getAsString("listname"));
      return v;
    }
  }
}
