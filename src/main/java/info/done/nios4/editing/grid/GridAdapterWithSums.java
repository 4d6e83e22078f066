/*
 * Adds one extra last row to GridAdapter that shows column totals. The totals row is built once,
 * in the constructor, from the rows present at that time. Columns not listed in colonneWithSum
 * reuse the first row's field. Listed columns get a new SynconeCampo holding the numeric total, or
 * null when the column's type is not numeric. The row appears only when there is at least one data
 * row and at least one summed column. Its labels are dimmed for summed columns and hidden for the
 * rest.
 */
package info.done.nios4.editing.grid;

import android.content.Context;
import android.view.View;

import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridAdapterWithSums extends GridAdapter {

    /**
     * A separate view type keeps totals-row holders in their own recycling pool, so the label
     * styling set on them never reaches data rows.
     */
    private static final int VIEW_TYPE_SUMS = 10;

    /**
     * Holds a copy of the caller's map, so later changes to that map are not seen.
     */
    private final Map<String, SynconeCampo> colonneWithSum = new HashMap<>();

    private Map<String, SynconeCampo> sumsRow = new HashMap<>();

    public GridAdapterWithSums(Context context, float widthFactor, Owner owner, List<Map<String, SynconeCampo>> rows, List<String> colonne, Map<String, SynconeCampo> colonneWithSum) {
        super(context, widthFactor, owner, rows, colonne);
        this.colonneWithSum.putAll(colonneWithSum);

        createSumsRow();
    }

    /**
     * Keys come from the first row only. For a summed column holding 2, 3.5 and 4, somma becomes
     * 9.5.
     */
    private void createSumsRow() {
        sumsRow.clear();
        if(rows.size() > 0) {
            Map<String, SynconeCampo> firstRow = rows.get(0);
            for(String colName : firstRow.keySet()) {
                SynconeCampo firstCampo = firstRow.get(colName);
                if(!colonneWithSum.containsKey(colName)) {
                    sumsRow.put(colName, firstCampo);
                    continue;
                }

                Double somma = null;
                // Whether the column is numeric is decided from the first row's field type alone.
                if(SynconeCampo.isNumber(firstCampo.getTipoCampo())) {
                    somma = 0.0;
                    for(Map<String, SynconeCampo> row : rows) {
                        somma += SynconeCampo.objToDouble(row.get(colName).getObj());
                    }
                }

                // The new field takes its definition from colonneWithSum and its owner from the
                // first row's field.
                SynconeCampo campo = new SynconeCampo(colonneWithSum.get(colName), somma, firstCampo.getOwner(), null);
                sumsRow.put(colName, campo);
            }
        }
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        if(!isSumsRow(position)) {
            super.onBindViewHolder(holder, position);
            return;
        }

        // Reuses the base binding so the totals row gets the same cells, widths and checkbox
        // handling as data rows.
        onBindViewHolderForRow(holder, sumsRow, position);

        for(int i=0; i<colonne.size(); i++) {
            final SynconeCampoView campoView = (SynconeCampoView) holder.cells.getChildAt(i);
            if(colonneWithSum.containsKey(colonne.get(i))) {
                campoView.getTextLabel().setAlpha(0.6f);
            } else {
                campoView.getTextLabel().setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean isSumsRow(int row) {
        //The sums row exists only when at least one column has a sum
        return !colonneWithSum.isEmpty() && row == getItemCount()-1;
    }

    @Override
    public int getItemCount() {
        int itemCount = super.getItemCount();
        if(itemCount == 0) {
            //If rows are empty, then there is no need of showing "sums" rows
            return 0;
        }

        if(colonneWithSum.isEmpty()) {
            return itemCount;
        }

        // For example, 5 data rows with sums give 6 items, and the totals row sits at position 5.
        return itemCount+1;
    }

    @Override
    public int getItemViewType(int position) {
        return isSumsRow(position) ? VIEW_TYPE_SUMS : super.getItemViewType(position);
    }
}
