/*
 * Supplies one table's rows to a RecyclerView, each shown as an optional formatted date plus a
 * label built from a display expression. The constructor stores the query settings and then calls
 * loadTable and loadData in that order. loadTable picks the columns to fetch and gathers format
 * data for the fields the expression uses. loadData runs the query and refreshes the list.
 * loadData is public and can be called again to reload with the same settings, but it relies on
 * requiredFields that loadTable filled.
 */
package info.done.nios4.moduli.dashboard;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;

public class WidgetTabellaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private String tableName;
    private String espressioneVisualizzata;
    private String campoData;
    private String predicate;
    /**
     * Set only when campoData is non-null; onBindViewHolder checks both before formatting a date.
     */
    private DateFormat campoDataFormatter = null;
    private String orderCustom;

    /**
     * Columns loadData selects: always gguid and ind, plus campoData when set and each expression
     * field that the table actually has.
     */
    private Set<String> requiredFields = new HashSet<>();
    /**
     * Per-field formatting data handed to the expression renderer when labels are built.
     */
    private Map<String, Map<String, Object>> formatInfo = new HashMap<>();

    private List<ContentValues> data = new ArrayList<>();

    public WidgetTabellaAdapter(Syncone syncone,
                                LayoutInflater inflater,
                                String tableName,
                                String espressioneVisualizzata,
                                String campoData,
                                String orderCustom,
                                String predicate) {
        this.inflater = inflater;
        this.tableName = tableName;
        this.espressioneVisualizzata = espressioneVisualizzata;
        this.campoData = campoData;
        this.orderCustom = orderCustom;
        this.predicate = predicate;

        // Formattatore del campo data
        if(campoData != null) {
            this.campoDataFormatter = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false);
        }

        loadTable(syncone);
        loadData(syncone);
    }

    private void loadTable(Syncone syncone) {
        requiredFields.clear();
        formatInfo.clear();
        // Campi della tabella
        Map<String, ContentValues> campi = syncone.tableInfo(tableName);

        // Determina i campi richiesti
        requiredFields.add("gguid");
        requiredFields.add("ind");
        if(campoData != null) {
            requiredFields.add(campoData);
        }

        // Necessitiamo delle informazioni sui campi, partiamo dall'espressione visualizzata
        Set<String> camposqlite = Operazionale.expressionFieldsNames(espressioneVisualizzata).get("local");
        Map<String, ContentValues> rawFormatInfo = new HashMap<>();
        for(String campo : camposqlite) {
            // Se l'utente ha assegnato questo campo, allora lo consideriamo
            if(campi.containsKey(campo)) {
                requiredFields.add(campo);

                // Se non abbiamo ancora informazioni su questo campo allora cerchiamole...
                if(!rawFormatInfo.containsKey(campo)) {
                    // Format metadata for a field comes from its so_fields row, matched on table
                    // and field name; a field with no such row gets no format info.
                    ContentValues campoInfo = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"fieldname", "fieldtype", "style", "param"}, null, "tablename LIKE ? AND fieldname LIKE ?", new String[]{tableName, campo}));
                    if(campoInfo != null) {
                        rawFormatInfo.put(campo, campoInfo);
                    }
                }
            }
        }

        // Una volta ottenuti i dati se possibile generiamo le informazioni di formattazione
        formatInfo.putAll(SynconeUtils.buildFormatInfo(rawFormatInfo.values()));
    }

    public void loadData(Syncone syncone) {
        data.clear();

        String[] campi = requiredFields.toArray(new String[0]);
        // A non-blank custom order is passed through as text; otherwise the ordering comes from
        // getTableOrderingInfos.
        if(StringUtils.isNotBlank(orderCustom)) {
            data.addAll(syncone.modelForTableOrderBy(tableName, campi, orderCustom, predicate, null));
        } else {
            data.addAll(syncone.modelForTable(tableName, campi, getTableOrderingInfos(), predicate, null));
        }

        notifyDataSetChanged();
    }

    private ListOrderedMap<String, Boolean> getTableOrderingInfos() {
        // The map's insertion order sets sort priority: the date field first when present, then
        // ind, so two rows on the same date appear in ind order.
        ListOrderedMap<String, Boolean> orderingInfos = new ListOrderedMap<>();
        if(campoData != null && requiredFields.contains(campoData)) {
            orderingInfos.put(campoData, true);
        }
        orderingInfos.put("ind", true);
        return orderingInfos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_dashboard_widget_table_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder)holder;
        ContentValues riga = data.get(position);
        Context ctx = inflater.getContext();

        // Crea la stringa visualizzata
        String etichetta = Operazionale.stringByReplacingVariableDescription(ctx, espressioneVisualizzata, riga, null, formatInfo);

        // Data
        if(campoData != null && campoDataFormatter != null && requiredFields.contains(campoData)) {
            // The stored value is a TID that SynconeUtils turns into a Date before formatting;
            // without a date field the date view is hidden instead.
            vh.date.setText(campoDataFormatter.format(SynconeUtils.getDateFromTid(riga.getAsLong(campoData))));
            ViewUtils.setVisibility(vh.date, true);
        } else {
            ViewUtils.setVisibility(vh.date, false);
        }

        // Etichetta
        vh.label.setText(StringUtils.defaultIfBlank(etichetta, ctx.getString(R.string.UNTITLED)));
    }

    @Nullable
    public ContentValues getDataItem(int position) {
        // Positions at or beyond the data size give null instead of throwing.
        return position >= data.size() ? null : data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.date) TextView date;
        @BindView(R.id.label) TextView label;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills date and label from itemView, so the item layout must contain both ids.
            ButterKnife.bind(this, itemView);
        }
    }
}
