/*
 * Shows a table widget that lists the rows of one table, filtered by the widget's SQL, through
 * WidgetTabellaAdapter. Tapping a row passes the table name and that row's values to
 * onItemClickListener. Only in detail mode is the period resolved, shown in periodoText and added
 * as a date range on CDATE. Outside detail mode there is no date filter and no date column. When
 * the table is not displayable, the list container is still added but stays empty.
 */
package info.done.nios4.moduli.dashboard;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.utils.ui.RecyclerViewItemClickSupport;
import info.done.syncone.Syncone;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class WidgetTabella {
    public interface OnItemClickListener {
        void onItemClick(String tabella, ContentValues dataItem);
    }

    public static void fill(Syncone syncone, JSONObject widget, TextView periodoText, FrameLayout frame, boolean isDetail, final OnItemClickListener onItemClickListener) {
        boolean openedDatabase = syncone.openDatabase();

        // Stays null outside detail mode; it is read only inside the isDetail branch further down,
        // which fills it first.
        long[] periodoTIDs = null;
        if(isDetail) {
            // Periodo
            int period = widget.optInt("PERIOD", 0);
            periodoTIDs = WidgetUtils.getPeriodoTIDs(period);
            periodoText.setText(WidgetUtils.formatPeriodoTIDs(periodoTIDs));
        }

        // Ottieni la tabella
        Context ctx = frame.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View listContainer = inflater.inflate(R.layout.item_dashboard_widget_table, frame, false);

        final RecyclerView list = listContainer.findViewById(R.id.list);

        // Parametri della tabella
        final String tabella = widget.optString("TABLE", "");
        if(WidgetUtils.isTabellaVisualizzabile(syncone, tabella)) {
            String ctext = widget.optString("CTEXT", "");

            // Costruisci il predicato
            String sql = StringUtils.defaultIfBlank(widget.optString("SQL"), "1");
            // A blank ORDERSQL becomes null, which makes the adapter order by its date field and
            // ind instead.
            String ordersql = StringUtils.defaultIfBlank(widget.optString("ORDERSQL"), null);

            // Predicato e campo data
            String campoData = null;
            // campoData stays null outside detail mode, which tells the adapter to hide dates and
            // order by ind alone.
            String predicate;
            if(isDetail) {
                campoData = Operazionale.nomeCampoInChiaveEspressione(widget.optString("CDATE", ""));
                // If the date field is data with bounds 100 and 200 and SQL is blank, the
                // predicate becomes "eli = 0 AND `data` BETWEEN 100 AND 200 AND (1)".
                String whereInPeriodo = String.format(Locale.US, "`%s` BETWEEN %d AND %d", campoData, periodoTIDs[0], periodoTIDs[1]);
                predicate = "eli = 0 AND " + whereInPeriodo + " AND (" + sql + ")";
            } else {
                predicate = "eli = 0 AND (" + sql + ")";
            }

            final WidgetTabellaAdapter adapter = new WidgetTabellaAdapter(syncone, inflater, tabella, ctext, campoData, ordersql, predicate);
            list.setAdapter(adapter);
            list.setLayoutManager(new LinearLayoutManager(ctx));
            DividerItemDecoration decoration = new DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL);
            decoration.setDrawable(ContextCompat.getDrawable(ctx, R.drawable.list_divider));
            list.addItemDecoration(decoration);

            // Gestisci il tap sulle righe
            RecyclerViewItemClickSupport.addTo(list).setOnItemClickListener(
                new RecyclerViewItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // getDataItem returns null for a position past the loaded rows, and such
                        // taps are ignored; onItemClickListener is called without a null check
                        // whenever the table is shown.
                        ContentValues dataItem = adapter.getDataItem(position);
                        if(dataItem != null) {
                            onItemClickListener.onItemClick(tabella, dataItem);
                        }
                    }
                });
        }

        // Aggiungi la view
        FrameLayout.LayoutParams iv_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frame.addView(listContainer, iv_params);

        if(openedDatabase) {
            syncone.closeDatabase();
        }
    }
}
