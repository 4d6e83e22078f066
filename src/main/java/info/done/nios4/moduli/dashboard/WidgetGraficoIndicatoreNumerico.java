/*
 * Renders one dashboard tile showing the total of a numeric column over the widget's period. The
 * period bounds from WidgetUtils feed both the caption in labelView and the date filter of a SUM
 * query. The formatted total is drawn on an inflated tile colored by the widget's COLOR. The tile
 * is then sized for list or grid placement and added to parentLayout, and the database is closed,
 * when openDatabase returned true, before that layout work.
 */
package info.done.nios4.moduli.dashboard;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class WidgetGraficoIndicatoreNumerico {

    public static void fill(Syncone conn, JSONObject tabWidget, TextView labelView, FrameLayout parentLayout, boolean isListLayout) {
        // Kept so that the close near the end happens only when this call's openDatabase returned
        // true.
        boolean closeConn = conn.openDatabase();

        final long[] periodTids = WidgetUtils.getPeriodoTIDs(tabWidget.optInt("PERIOD", 0));
        labelView.setText(WidgetUtils.formatPeriodoTIDs(periodTids));

        Context ctx = parentLayout.getContext();

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(R.layout.item_dashboard_widget_indicatore, parentLayout, false);

        TextView textView = view.findViewById(R.id.text_view);

        final String TABLE = tabWidget.optString("TABLE", "");
        final int COLOR = tabWidget.optInt("COLOR", Color.GRAY);

        // Stays 0 when the table is not displayable, so the tile still shows 0.00.
        Float value = 0f;

        if(WidgetUtils.isTabellaVisualizzabile(conn, TABLE)) {
            final String CDATE = Operazionale.nomeCampoInChiaveEspressione(tabWidget.optString("CDATE", ""));
            final String CNUMBER = Operazionale.nomeCampoInChiaveEspressione(tabWidget.optString("CNUMBER", ""));
            // A blank SQL becomes "1", an always-true condition, so the parenthesized AND clause
            // below stays valid.
            final String SQL = StringUtils.defaultIfBlank(tabWidget.optString("SQL"), "1");

            String query = "eli = 0";
            query += " AND " + String.format(Locale.US, "`%s` BETWEEN %d AND %d", CDATE, periodTids[0], periodTids[1]);
            query += " AND (" + SQL + ")";

            ContentValues model = Syncone.getFirst(conn.modelForTable(TABLE, new String[]{"SUM(`" + CNUMBER + "`) AS v"}, null, query, null));
            // SUM over no matching rows yields NULL, and a missing row gives null as well; both
            // end up as 0.
            value = ObjectUtils.<Float>firstNonNull((model != null) ? model.getAsFloat("v") : null, 0.f);
        }

        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        textView.setText(numberFormat.format(value));
        textView.setBackgroundColor(COLOR);
        // Text is black only on an exactly white background and white on every other color.
        textView.setTextColor((COLOR == Color.WHITE) ? Color.BLACK : Color.WHITE);

        if(closeConn) {
            conn.closeDatabase();
        }

        // Not null because the view was inflated with parentLayout as root, which supplies layout
        // params even when the view is not attached.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // In a list the tile wraps its height but keeps a minimum height; otherwise it fills the
        // parent.
        lp.height = isListLayout ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        if(isListLayout) {
            view.setMinimumHeight(ctx.getResources().getDimensionPixelSize(R.dimen.dashboard_indicatore_text_list_min_height));
        }
        view.setLayoutParams(lp);

        parentLayout.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (!isListLayout ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT)
        ));
    }
}
