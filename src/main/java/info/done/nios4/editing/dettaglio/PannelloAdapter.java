/*
 * Lays out a panel's fields as rows of a RecyclerView. The constructor packs the visible fields
 * into rows of campiPerRow width units; each field takes 1, 2 or 4 units, or the full row,
 * according to the L value of its style. The widths in a row are recorded as the decimal digits of
 * one integer. Binding decodes those digits to size and show one SynconeCampoView per field and
 * hides the holder's spare views. unload clears the rows and the field views of every holder
 * created so far.
 */
package info.done.nios4.editing.dettaglio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PannelloAdapter extends RecyclerView.Adapter<PannelloAdapter.VH> {

  private List<RowInfo> rowsInfo = new ArrayList<>();
  /**
   * Keeps every holder ever created, including ones not currently bound, so unload can clear all
   * of them. Entries are never removed.
   */
  private Set<VH> createdVH = new HashSet<>();

  private int campiPerRow;
  private SynconeCampoView.CampoViewHost campoViewHost;
  private SynconeCampoView.Listener listener;

  public static class RowInfo {
    /**
     * Widths of the row's fields as decimal digits in order. For example, fields of widths 4, 2
     * and 2 give 422.
     */
    public int scheme;
    public List<SynconeCampo> cells;

    public RowInfo() {
      scheme = 0;
      cells = new ArrayList<>();
    }
  }

  public PannelloAdapter(Pannello pannello, int campiPerRow, SynconeCampoView.CampoViewHost campoViewHost, SynconeCampoView.Listener listener) {
    this.campiPerRow = campiPerRow;
    this.campoViewHost = campoViewHost;
    this.listener = listener;

    // starts at 0 so the first visible campo always opens a new row
    int remaining = 0;
    for (SynconeCampo campo : pannello.rows) {
      if (!pannello.hidden.isEmpty() && pannello.hidden.contains(campo.getNomeCampo())) continue;

      JSONObject jsonStile = campo.getJsonStile();
      // A missing style or a missing L both give 0, which falls to the default: a full row.
      int L = jsonStile != null ? jsonStile.optInt("L", 0) : 0;
      int width = switch (L) {
        case 4 -> 1;
        case 3 -> 2;
        case 2 -> 4;
        default -> campiPerRow;
      };

      // Worked example with campiPerRow 8 and widths 4, 2, 4. The first field opens a row
      // (remaining 8 to 4). The 2 fits (remaining 2). The next 4 does not fit, so it opens a
      // second row. The result is rows with schemes 42 and 4.
      if (width > remaining) {
        rowsInfo.add(new RowInfo());
        remaining = campiPerRow;
      }

      RowInfo rowInfo = rowsInfo.get(rowsInfo.size() - 1);
      rowInfo.cells.add(campo);
      rowInfo.scheme = rowInfo.scheme * 10 + width;
      remaining -= width;
    }
  }

  public void unload() {
    rowsInfo.clear();
    for (VH vh : createdVH) {
      for (int i=0; i<vh.campoViews.length; i++) vh.campoViews[i].configureWithEntry(null);
    }
    // Since rowsInfo is now empty, this makes the RecyclerView drop all of its rows.
    notifyDataSetChanged();
  }

  @Override
  public VH onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.item_dettaglio_riga, parent, false);
    VH vh = new VH(v, listener, campiPerRow, campoViewHost);
    createdVH.add(vh);
    return vh;
  }

  @Override
  public void onBindViewHolder(VH holder, int position) {
    RowInfo rowInfo = rowsInfo.get(position);
    int[] scheme = schemeToArray(rowInfo.scheme);

    // Every width is at least 1, so a row never has more fields than campiPerRow, and the scheme
    // never has more digits than there are views.
    for (int i=0; i<campiPerRow; i++) {
      if (i < scheme.length) {
        SynconeCampo campo = rowInfo.cells.get(i);
        holder.campoViews[i].setVisibility(View.VISIBLE);
        // Widths 1 and 2 show compact, the full eight-unit width shows large, and width 4 shows
        // medium. In one-column footers, default-width fields have width 1 and so show compact.
        holder.campoViews[i].configureWithEntry(campo, switch (scheme[i]) {
          case 2, 1 -> SynconeCampoView.CampoMode.SHORT;
          case 8 -> SynconeCampoView.CampoMode.LARGE;
          default -> SynconeCampoView.CampoMode.MEDIUM;
        });
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.campoViews[i].getLayoutParams();
        // The cap matters in one-column panels, where a field of width 2 or 4 still gets weight 1
        // against a weight sum of 1.
        params.weight = Math.min(scheme[i], campiPerRow);
        boolean bigField = campo.getTipoCampo() == SynconeCampo.TIPO_TESTADESCRITTIVA || campo.getTipoCampo() == SynconeCampo.TIPO_PULSANTE;
        // Descriptive heading and button fields stretch to the row's height; other fields keep
        // their own height.
        params.height = bigField ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.campoViews[i].setLayoutParams(params);
      } else {
        holder.campoViews[i].setVisibility(View.GONE);
        holder.campoViews[i].configureWithEntry(null);
      }
    }
  }

  @Override
  public void onViewRecycled(VH holder) {
    super.onViewRecycled(holder);
    // Clearing entries on recycle keeps a reused holder from showing a stale field before it is
    // bound again.
    for (int i=0; i<holder.campoViews.length; i++) holder.campoViews[i].configureWithEntry(null);
  }

  @Override
  public int getItemCount() {
    return rowsInfo.size();
  }

  public static class VH extends RecyclerView.ViewHolder {
    public SynconeCampoView[] campoViews;

    public VH(View itemView, SynconeCampoView.Listener listener, int nCols, SynconeCampoView.CampoViewHost campoViewHost) {
      super(itemView);
      Context context = itemView.getContext();
      LinearLayout container = itemView.findViewById(R.id.container);
      // The weight sum equals the column count, so a view with weight w takes w/nCols of the row
      // width.
      container.setWeightSum(nCols);
      campoViews = new SynconeCampoView[nCols];
      for (int i=0; i<nCols; i++) {
        campoViews[i] = new SynconeCampoView(context);
        campoViews[i].inflate(campoViewHost);
        campoViews[i].setListener(listener);
        container.addView(campoViews[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
      }
    }
  }

  /**
   * Splits a scheme back into its digits. For example, 422 gives [4, 2, 2]. A row of eight
   * single-unit fields gives 11111111, which still fits in an int.
   */
  public static int[] schemeToArray(int scheme) {
    String string = String.valueOf(scheme);
    int[] array = new int[string.length()];
    for (int i=0; i<string.length(); i++) {
      array[i] = Integer.parseInt(string.substring(i, i+1));
    }
    return array;
  }

}
