/*
 * Lists so_allocators rows whose eli is 0 in a ListView by allocatorname. A tapped row opens
 * RipartitoriEditorActivity, and the settings add action opens it for a new record. Permission is
 * decided once in onCreateView: both displayable and editable are true only for an admin user.
 * onStart runs after onCreateView has built the adapter, and it reloads the rows into the same
 * ripartitori list each time, so the list is refreshed whenever the fragment becomes visible
 * again.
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.sellavo.utils.ToastQueue;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.List;

public class RipartitoriFragment extends SettaggiFragment {
  @BindView(R.id.list) ListView list;
  private Unbinder unbinder;

  /**
   * Final because the adapter is backed by this exact instance; refreshes must clear and refill
   * it, never replace it.
   */
  private final List<ContentValues> ripartitori = new ArrayList<>();
  private Adapter adapter;
  /**
   * Both false until onCreateView sets them from isUserAdmin, so taps and add are refused before
   * that.
   */
  private boolean displayable = false;
  private boolean editable = false;

  public static RipartitoriFragment newInstance() {
    RipartitoriFragment fragment = new RipartitoriFragment();
    return fragment;
  }

  // Constructor required
  public RipartitoriFragment() { }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_ripartitori, container, false);
    unbinder = ButterKnife.bind(this, view);

    Syncone syncone = DatabaseManager.getCurrentSynconeNN(getContext());
    // True only if this call opened the database; the close below uses it to leave an already-open
    // database open.
    boolean opened = syncone.openDatabase();


    Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[]{"so_allocators"}));
    displayable = syncone.isUserAdmin();
    editable = syncone.isUserAdmin();

    adapter = new Adapter();
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes ripartitori directly because the adapter is backed by that list.
        if (displayable)
          RipartitoriEditorActivity.startActivity(getContext(), ripartitori.get(position).getAsString("gguid"));
        else
          ToastQueue.enqueue(getContext(), R.string.ERR_NO_PERMISSION, Toast.LENGTH_LONG);
      }
    });

    if (opened)
      syncone.closeDatabase();

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    Syncone syncone = DatabaseManager.getCurrentSynconeNN(getContext());
    // Clearing and refilling keeps the adapter's list instance, and notifyDataSetChanged makes the
    // ListView redraw. adapter is non-null here because onCreateView runs before onStart.
    ripartitori.clear();
    ripartitori.addAll(getRipartitori(syncone));
    adapter.notifyDataSetChanged();
  }

  @Override
  public boolean settaggiHasAdd() {
    return editable;
  }

  @Override
  public void settaggiAdd() {
    // Checked again here, so a call made while editable is false only shows the no-permission
    // toast.
    if (editable)
      RipartitoriEditorActivity.startActivityForNew(getContext());
    else
      ToastQueue.enqueue(getContext(), R.string.ERR_NO_PERMISSION, Toast.LENGTH_LONG);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  // FUNCTIONS

  public static List<ContentValues> getRipartitori(Syncone syncone) {
    // Static so other code can fetch the same rows; selects so_allocators entries where eli = 0.
    return syncone.modelForTable("so_allocators", null, "ind", true, "eli = 0", null);
  }

  // ADAPTER

  private class Adapter extends ArrayAdapter<ContentValues> {
    public Adapter() {
      super(RipartitoriFragment.this.getContext(), R.layout.item_elenchi, R.id.text, ripartitori);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
      // ArrayAdapter's getView puts the item's toString into R.id.text; the next line replaces it
      // with the allocatorname value.
      View v = super.getView(position, convertView, parent);
      ((TextView)v.findViewById(R.id.text)).setText(getItem(position).getAsString("allocatorname"));
      return v;
    }
  }
}
