/*
 * Shows the entries returned by `Storico.getRows` in a RecyclerView using the `item_storico` row
 * layout. Each bind asks the same `Storico` for the title, table label, date and `arc` flag of the
 * entry, so its caches serve every row.
 */
package info.done.nios4.editing.dettaglio;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import info.done.nios4.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StoricoAdapter extends RecyclerView.Adapter<StoricoAdapter.VH> {

    /**
     * Held by reference as passed in; positions index this list directly.
     */
    private final List<ContentValues> rows;
    private final Storico storico;

    public StoricoAdapter(Storico storico, List<ContentValues> rows) {
        this.storico = storico;
        this.rows = rows;
    }

    @NonNull
    @Override
    public StoricoAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_storico, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull StoricoAdapter.VH holder, int position) {
        ContentValues cv = getRow(position);
        holder.title.setText(storico.getRowTitle(cv, holder.itemView.getContext()));
        holder.tablelabel.setText(storico.getRowTableLabel(cv));
        // The formatted date is split at its first space, putting the text before and after it on
        // two lines.
        holder.date.setText(StringUtils.replaceOnce(storico.getRowDateFormatted(cv), " ", "\n"));
        // INVISIBLE rather than GONE keeps the marker's space, so rows stay aligned whether or not
        // it shows.
        holder.arc.setVisibility(storico.getRowArc(cv) ? View.VISIBLE : View.INVISIBLE);
    }

    public ContentValues getRow(int position) {
        return rows.get(position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        @BindView(R.id.title) TextView title;
        @BindView(R.id.tablelabel) TextView tablelabel;
        @BindView(R.id.date) TextView date;
        @BindView(R.id.arc) View arc;
        public VH(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
