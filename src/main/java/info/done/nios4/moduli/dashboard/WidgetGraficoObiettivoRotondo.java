/*
 * Shows progress toward a goal as a ring chart: the sum of one numeric column over the widget's
 * period against the CVALUE target. The sum is queried like in the other dashboard widgets. Two
 * pie entries are then built, the amount reached and what remains, colored with the widget's COLOR
 * and light grey. The center shows the current value above the goal, both with two decimals,
 * styled by generateCenterSpannableText.
 */
package info.done.nios4.moduli.dashboard;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class WidgetGraficoObiettivoRotondo {

    public static void fill(Syncone conn, JSONObject tabWidget, TextView labelView, FrameLayout parentLayout) {
        boolean closeConn = conn.openDatabase();

        final long[] periodTids = WidgetUtils.getPeriodoTIDs(tabWidget.optInt("PERIOD", 0));
        labelView.setText(WidgetUtils.formatPeriodoTIDs(periodTids));

        Context context = parentLayout.getContext();

        final int padding = context.getResources().getDimensionPixelSize(R.dimen.dashboard_widgets_padding);

        PieChart pieChart = new PieChart(context);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setNoDataText(context.getString(R.string.DASHBOARD_NO_DATA));
        pieChart.setDrawHoleEnabled(true);
        // A 75% hole turns the pie into a thin ring and leaves room for the center text.
        pieChart.setHoleRadius(75f);
        pieChart.setDrawEntryLabels(false);
        pieChart.getLegend().setEnabled(false);
        pieChart.setRotationAngle(90f);

        // Holds exactly two entries, current then remaining, in the same order as the colors set
        // later.
        PieDataSet dataSet = new PieDataSet(null, null);

        final String TABLE = tabWidget.optString("TABLE", "");
        final int COLOR = tabWidget.optInt("COLOR", Color.GRAY);

        // Stays 0 when the table is not displayable, so the ring shows no progress while the goal
        // is still printed.
        Float currentValueNumeric = 0f;

        if(WidgetUtils.isTabellaVisualizzabile(conn, TABLE)) {
            final String CDATE = Operazionale.nomeCampoInChiaveEspressione(tabWidget.optString("CDATE", ""));
            final String CNUMBER = Operazionale.nomeCampoInChiaveEspressione(tabWidget.optString("CNUMBER", ""));
            final String SQL = StringUtils.defaultIfBlank(tabWidget.optString("SQL"), "1");

            String query = String.format(Locale.US, "`%s` BETWEEN %d AND %d", CDATE, periodTids[0], periodTids[1]);

            ContentValues model = Syncone.getFirst(conn.modelForTable(TABLE, new String[]{"SUM(`" + CNUMBER + "`) AS v"}, null, "eli = 0 AND " + query + " AND (" + SQL + ")", null));
            // SUM over no matching rows is NULL, and an absent row gives null as well; both become
            // 0.
            currentValueNumeric = ObjectUtils.<Float>firstNonNull((model != null) ? model.getAsFloat("v") : null, 0.f);
        }
        dataSet.addEntry(new PieEntry(currentValueNumeric));

        final float goalValue = (float) tabWidget.optDouble("CVALUE", 0.0);
        // Clamped at zero so an exceeded goal leaves the remaining slice empty: goal 100 with
        // current 30 gives slices 30 and 70, while current 130 gives 130 and 0.
        final float goalRemaining = Math.max(0, goalValue - currentValueNumeric);

        dataSet.addEntry(new PieEntry(goalRemaining));

        // Slice values are not printed; the numbers appear only in the center text.
        dataSet.setDrawValues(false);

        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);

        pieChart.setCenterTextColor(Color.BLACK);
        pieChart.setCenterTextSizePixels(context.getResources().getDimensionPixelSize(R.dimen.dashboard_chart_center_text_size_big));
        pieChart.setCenterText(generateCenterSpannableText(
                context,
                numberFormat.format(currentValueNumeric),
                numberFormat.format(goalValue)
        ));
        pieChart.setDrawCenterText(true);

        // The first color paints the current slice and the second the remaining one, following the
        // entry order.
        final int[] colors = new int[]{
                COLOR,
                Color.parseColor("#dddddd"),
        };
        dataSet.setColors(colors);

        PieData pieData = new PieData(dataSet);
        pieChart.setData(pieData);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.setMargins(padding, padding, padding, padding);

        parentLayout.addView(pieChart, lp);

        if(closeConn) {
            conn.closeDatabase();
        }
    }

    /**
     * Builds "current newline goal", with the current value in the large size and the goal in the
     * small size and lighter color. The large span also covers the newline: for "12.50" it runs
     * from 0 to 6, and the small spans run from 6 to the end.
     */
    private static SpannableString generateCenterSpannableText(Context context, String attuale, String totale) {
        final int largeFontSize = context.getResources().getDimensionPixelSize(R.dimen.dashboard_chart_center_text_size_big);
        final int smallFontSize = context.getResources().getDimensionPixelSize(R.dimen.dashboard_chart_center_text_size_small);
        final int smallFontColor = ContextCompat.getColor(context, R.color.text_light);

        SpannableString s = new SpannableString(attuale + "\n" + totale);
        s.setSpan(new AbsoluteSizeSpan(largeFontSize), 0, attuale.length() + 1, 0);
        s.setSpan(new AbsoluteSizeSpan(smallFontSize), attuale.length() + 1, s.length(), 0);
        s.setSpan(new ForegroundColorSpan(smallFontColor), attuale.length() + 1, s.length(), 0);
        return s;
    }
}
