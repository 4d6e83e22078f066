/*
 * Builds a line chart with one line per configured series, each plotting daily totals over the
 * widget's period, and adds it to parentLayout. For each object in SERIES, the matching table is
 * queried with the period bounds and the series' own SQL filter. Values are summed per day in a
 * map, and the days become sorted entries of a line colored by the series' COLOR. Series without
 * usable rows are left out, and with none left the chart keeps its no-data text, while
 * ValueFormatter and ChartRenderer fix how point values are printed.
 */
package info.done.nios4.moduli.dashboard;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.ViewPortHandler;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetGraficoLinea {

    /**
     * Prints point values with exactly two fraction digits using the default locale's separators,
     * e.g. 7 becomes 7.00.
     */
    private static class ValueFormatter implements IValueFormatter {

        private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

        public ValueFormatter() {
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
        }

        @NonNull
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, @NonNull ViewPortHandler viewPortHandler) {
            return numberFormat.format(value);
        }
    }

    /**
     * Line renderer that draws every value label with one fixed paint, black bold text with a
     * white shadow, rather than the data set's color.
     */
    private static class ChartRenderer extends LineChartRenderer {

        private final Paint paintValues;

        public ChartRenderer(LineChart chart) {
            super(chart, chart.getAnimator(), chart.getViewPortHandler());

            float textSize = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_line_text_size);
            float textShadowRadius = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_line_text_shadow_radius);

            // Copies the renderer's default value paint first, so only the four properties set
            // below differ from it.
            paintValues = new Paint(getPaintValues());
            paintValues.setColor(Color.BLACK);
            paintValues.setTextSize(textSize);
            paintValues.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            paintValues.setShadowLayer(textShadowRadius, 0, 0, Color.WHITE);
        }

        /**
         * Formats through mViewPortHandler from the base renderer and ignores the color argument.
         */
        @Override
        public void drawValue(Canvas c, @NonNull IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
            c.drawText(
                    formatter.getFormattedValue(value, entry, dataSetIndex, mViewPortHandler),
                    x,
                    y,
                    paintValues
            );
        }
    }

    public static void fill(Syncone conn, JSONObject tabWidget, TextView labelView, FrameLayout parentLayout, boolean onlyBig, boolean available) {
        boolean closeConn = conn.openDatabase();

        final long[] periodTids = WidgetUtils.getPeriodoTIDs(tabWidget.optInt("PERIOD", 0));
        labelView.setText(WidgetUtils.formatPeriodoTIDs(periodTids));

        Context context = parentLayout.getContext();

        final int padding = context.getResources().getDimensionPixelSize(R.dimen.dashboard_widgets_padding);

        LineChart lineChart = new LineChart(context);
        lineChart.setRenderer(new ChartRenderer(lineChart));
        // With onlyBig the chart cannot be dragged. Horizontal zoom stays on while vertical zoom
        // is off, so only the day range can be scaled.
        lineChart.setDragEnabled(!onlyBig);
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.getDescription().setEnabled(false);
        lineChart.setNoDataText(context.getString(R.string.DASHBOARD_NO_DATA));

        lineChart.setHighlightPerTapEnabled(false);
        lineChart.setHighlightPerDragEnabled(false);

        // The legend appears when onlyBig is true or available is false.
        lineChart.getLegend().setEnabled(onlyBig || !available);

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // 16 x labels when both onlyBig and available are false, otherwise 8.
        lineChart.getXAxis().setLabelCount(!onlyBig && !available ? 16 : 8);
        lineChart.getXAxis().setGranularity(1f);
        lineChart.getXAxis().setValueFormatter(new WidgetUtils.ChartDayTidFormatter());
        lineChart.getXAxis().setDrawAxisLine(false);
        lineChart.getAxisLeft().setDrawZeroLine(true);
        lineChart.getAxisLeft().setDrawAxisLine(false);
        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getAxisLeft().setDrawLabels(false);
        lineChart.getAxisRight().setEnabled(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        JSONArray jSeries = tabWidget.optJSONArray("SERIES");
        if(jSeries != null) {
            for(int i = 0; i < jSeries.length(); ++i) {
                JSONObject tabSerie = jSeries.optJSONObject(i);
                if(tabSerie != null) {
                    final String TABLE = tabSerie.optString("TABLE", "");

                    if(WidgetUtils.isTabellaVisualizzabile(conn, TABLE)) {
                        final String CDATE = Operazionale.nomeCampoInChiaveEspressione(tabSerie.optString("CDATE", ""));
                        final String CNUMBER = Operazionale.nomeCampoInChiaveEspressione(tabSerie.optString("CNUMBER", ""));
                        // A blank or absent SQL falls back to "1", which keeps the parenthesized
                        // clause valid and always true.
                        final String SQL = StringUtils.defaultIfBlank(tabSerie.optString("SQL"), "1");
                        final int COLOR = tabSerie.optInt("COLOR", Color.GRAY);

                        // Both period bounds are formatted with Locale.US so the numbers are
                        // written in plain ASCII digits.
                        String query = String.format(Locale.US, "`%s` BETWEEN %d AND %d", CDATE, periodTids[0], periodTids[1]);

                        // Entries are added one at a time further down; the label comes from
                        // WidgetUtils for this table.
                        LineDataSet lineDataSet = new LineDataSet(null, WidgetUtils.getEtichettaTabella(conn, TABLE));
                        lineDataSet.setValueFormatter(new ValueFormatter());

                        Map<Long, Float> sommaGiorni = new HashMap<>();

                        Collection<ContentValues> modelFiltrati = conn.modelForTable(
                                TABLE,
                                new String[]{"`" + CNUMBER + "`", "`" + CDATE + "`"},
                                null,
                                "eli = 0 AND " + query + " AND (" + SQL + ")",
                                null
                        );

                        for(final ContentValues item : modelFiltrati) {
                            Float cNumber = item.getAsFloat(CNUMBER);
                            Long cDate = item.getAsLong(CDATE);

                            // Skips rows where either column is null. The division drops the six
                            // trailing time digits, so every row of one day adds into the same
                            // key, e.g. 20123456093000 becomes 20123456.
                            if(cNumber != null && cDate != null) {
                                cDate = cDate / 1000000L; // rimuovo lo 0 delle ore minuti secondi
                                if(!sommaGiorni.containsKey(cDate)) {
                                    sommaGiorni.put(cDate, cNumber);
                                }
                                else {
                                    // Running total for a day already seen, e.g. values 2.5 and 4
                                    // on the same day give 6.5.
                                    sommaGiorni.put(cDate, sommaGiorni.get(cDate) + cNumber);
                                }
                            }
                        }

                        if(!sommaGiorni.isEmpty()) {
                            ArrayList<Entry> serieEntries = new ArrayList<>();

                            for(Long cDate : sommaGiorni.keySet()) {
                                // l'indice del grafico viene spostato a 0
                                float cDateX = cDate - 20000000L;
                                // Day key 20123456 becomes x 123456 after the subtraction; the X
                                // axis formatter receives these shifted values.
                                serieEntries.add(new Entry(cDateX, sommaGiorni.get(cDate)));
                            }

                            // Needed because HashMap iteration order is arbitrary, so points are
                            // joined in ascending x order.
                            Collections.sort(serieEntries, new EntryXComparator());

                            for(Entry entry : serieEntries) {
                                lineDataSet.addEntry(entry);
                            }

                            lineDataSet.setColor(COLOR);
                            lineDataSet.setCircleColor(COLOR);
                            // Circles take the series color and are drawn solid, without a hole.
                            lineDataSet.setDrawCircleHole(false);

                            dataSets.add(lineDataSet);
                        }
                    }
                }
            }
        }

        // Without any data set, setData is never called and the DASHBOARD_NO_DATA text stays
        // visible.
        if(!dataSets.isEmpty()) {
            LineData lineData = new LineData(dataSets);
            lineChart.setData(lineData);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.setMargins(padding, padding, padding, padding);

        parentLayout.addView(lineChart, lp);

        // Closed only if openDatabase returned true at the start.
        if(closeConn) {
            conn.closeDatabase();
        }
    }
}
