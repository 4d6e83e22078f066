/*
 * Displays each row, a map from column name to SynconeCampo, as a horizontal strip of
 * SynconeCampoView cells ordered by colonne, with an optional selection checkbox in front.
 * Selection lives in the Owner: each bind asks rowIsSelected, checkbox clicks go to
 * rowToggleSelection, and cell selections arrive through the SynconeCampoView listener and are
 * forwarded to rowCampoHasBeenSelected. Every holder ever created is remembered, so unload can
 * detach the cells of all of them from their fields, not only those on screen, and then empty the
 * list.
 */
package info.done.nios4.editing.grid;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.VH> implements SynconeCampoView.Listener {

    /**
     * Multiplies each column's getLarghezzaColonna to give the cell width, truncated to int. For
     * example, 120 × 1.5 gives 180.
     */
    private float widthFactor;
    private int highlightColor;
    private Owner owner;
    /**
     * Holders are added here and never removed, so unload can reach every cell.
     */
    private Set<VH> createdVH = new HashSet<>();

    protected List<Map<String, SynconeCampo>> rows;
    /**
     * Gives the column keys in display order. Every row map must contain each of these keys,
     * because binding calls row.get for all of them.
     */
    protected List<String> colonne;

    /**
     * The setter does not notify the adapter, so a change shows only on later binds. The
     * left-divider choice is also made only when cells are first created.
     */
    protected boolean showSelectCheckboxes = true;

    public GridAdapter(Context context, float widthFactor, Owner owner, List<Map<String, SynconeCampo>> rows, List<String> colonne) {
        this.widthFactor = widthFactor;
        // The highlight colour is resolved once, here, and reused for every selected cell.
        this.highlightColor = context.getResources().getColor(R.color.grid_cell_bg_selected);
        this.owner = owner;
        this.rows = rows;
        this.colonne = colonne;
    }

    public void setShowSelectCheckboxes(boolean showSelectCheckboxes) {
        this.showSelectCheckboxes = showSelectCheckboxes;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_documento_riga, parent, false);
        VH vh = new VH(v);
        createdVH.add(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolderForRow(holder, rows.get(position), position);
    }

    protected void onBindViewHolderForRow(final VH holder, Map<String, SynconeCampo> row, int position) {
        // Cells are built only on a holder's first bind, with widths taken from the row bound at
        // that moment. Later binds reuse them by index, so every row must share the same columns.
        if(holder.cells.getChildCount() == 0) {
            for(int i=0; i<colonne.size(); i++) {
                int cellWidth = (int) (row.get(colonne.get(i)).getLarghezzaColonna() * widthFactor);

                SynconeCampoView campoView = new SynconeCampoView(holder.cells.getContext());
                campoView.setListener(this);
                campoView.inflate(SynconeCampoView.CampoViewHost.TEMPLATE_ROWS);
                // A left divider appears only on the first cell, and only while checkboxes are
                // hidden.
                campoView.setGridDividerVisibility(Gravity.LEFT, i==0 && !showSelectCheckboxes);
                campoView.setGridDividerVisibility(Gravity.RIGHT, true);
                holder.cells.addView(campoView, new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        ViewUtils.setVisibility(holder.checkboxWrapper, showSelectCheckboxes);
        boolean selected = owner.rowIsSelected(position);
        holder.checkbox.setImageResource(selected ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        holder.checkbox.setBackgroundResource(selected ? R.color.grid_cell_bg_selected : R.color.grid_cell_bg);
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at click time, because the position captured at bind can be
                // stale after items move.
                owner.rowToggleSelection(holder.getAdapterPosition());
            }
        });
        for(int i=0; i<colonne.size(); i++) {
            SynconeCampo campo = row.get(colonne.get(i));
            final SynconeCampoView campoView = (SynconeCampoView) holder.cells.getChildAt(i);
            // Cell i shows the field for colonne[i], matching the child order created above.
            campoView.configureWithEntry(campo);

            // Selected rows get the highlight colour on every cell; other rows get null.
            campoView.setHighlightBackground(selected ? highlightColor : null);
        }
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);

        // Recycled holders keep their cells for reuse but drop their field references.
        for(int i=0; i<holder.cells.getChildCount(); i++) {
            final SynconeCampoView campoView = (SynconeCampoView) holder.cells.getChildAt(i);
            campoView.configureWithEntry(null);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public static class VH extends RecyclerView.ViewHolder {
        protected final LinearLayout cells;
        protected final View checkboxWrapper;
        protected final ImageView checkbox;

        public VH(View itemView) {
            super(itemView);

            cells = itemView.findViewById(R.id.cells);
            checkboxWrapper = itemView.findViewById(R.id.check_wrapper);
            checkbox = itemView.findViewById(R.id.check);
        }
    }

    public interface Owner {
        void rowCampoHasBeenSelected(SynconeCampo campo);
        boolean rowIsSelected(int row);
        void rowToggleSelection(int row);
    }

    /**
     * Swaps in a new empty list, leaving the caller's list untouched, and detaches every
     * remembered cell. After the notify, the item count is 0.
     */
    public void unload() {
        this.rows = new ArrayList<>();
        for(VH vh : createdVH) {
            for (int i = 0; i < vh.cells.getChildCount(); i++) {
                final SynconeCampoView campoView = (SynconeCampoView) vh.cells.getChildAt(i);
                campoView.configureWithEntry(null);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void hasBeenSelected(SynconeCampoView campoView) {
        owner.rowCampoHasBeenSelected(campoView.getCampo());
    }
}
