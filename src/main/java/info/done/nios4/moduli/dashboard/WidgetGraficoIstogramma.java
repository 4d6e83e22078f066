/*
 * Builds a bar chart of daily totals for each configured series over the widget's period and adds
 * it to parentLayout. Each object in SERIES names a table, date and number columns, an extra SQL
 * filter and a color. Rows are fetched, summed per day in a map and turned into bar entries, and
 * only series with data become data sets. Once every series is read, bars of the same day are
 * shifted side by side by series index and given a shared width, while ChartRenderer and
 * ValueFormatter control how bar values are drawn.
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

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetGraficoIstogramma {

    /**
     * Formats every bar value with exactly two fraction digits in the default locale, e.g. 3.5
     * becomes 3.50, or 3,50 where the locale uses a comma.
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
     * Bar renderer whose value labels all use one paint, black bold text with a white shadow, so
     * labels read the same over any bar color.
     */
    private static class ChartRenderer extends BarChartRenderer {

        private final Paint paintValues;

        public ChartRenderer(BarChart chart) {
            super(chart, chart.getAnimator(), chart.getViewPortHandler());

            float textSize = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_line_text_size);
            float textShadowRadius = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_line_text_shadow_radius);

            // Starts from a copy of the default value paint so its other settings carry over, then
            // overrides color, size, typeface and shadow.
            paintValues = new Paint(getPaintValues());
            paintValues.setColor(Color.BLACK);
            paintValues.setTextSize(textSize);
            paintValues.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            paintValues.setShadowLayer(textShadowRadius, 0, 0, Color.WHITE);
        }

        /**
         * The color argument is ignored, so value text never takes the data set's color.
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

        BarChart barChart = new BarChart(context);
        barChart.setRenderer(new ChartRenderer(barChart));
        // Dragging is off for onlyBig. The legend shows when onlyBig is true or available is
        // false, and 16 x labels are requested only when both flags are false, otherwise 8.
        barChart.setDragEnabled(!onlyBig);
        barChart.setScaleXEnabled(true);
        barChart.setScaleYEnabled(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.getDescription().setEnabled(false);
        barChart.setNoDataText(context.getString(R.string.DASHBOARD_NO_DATA));

        barChart.setHighlightPerTapEnabled(false);
        barChart.setHighlightPerDragEnabled(false);

        barChart.getLegend().setEnabled(onlyBig || !available);

        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        barChart.getXAxis().setLabelCount(!onlyBig && !available ? 16 : 8);
        // X values step by whole days, so a granularity of 1 keeps at most one label per day.
        barChart.getXAxis().setGranularity(1f);
        barChart.getXAxis().setValueFormatter(new WidgetUtils.ChartDayTidFormatter());
        barChart.getXAxis().setDrawAxisLine(false);
        barChart.getAxisLeft().setDrawZeroLine(true);
        barChart.getAxisLeft().setDrawAxisLine(false);
        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getAxisLeft().setDrawLabels(false);
        barChart.getAxisRight().setEnabled(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        // Runs parallel to dataSets, where index i holds the entries for data set i. These are
        // kept apart so x offsets can be applied once the final series count is known.
        List<List<BarEntry>> dataEntries = new ArrayList<>();

        JSONArray jSeries = tabWidget.optJSONArray("SERIES");
        if(jSeries != null) {
            for(int i = 0; i < jSeries.length(); ++i) {
                JSONObject tabSerie = jSeries.optJSONObject(i);
                if(tabSerie != null) {
                    final String TABLE = tabSerie.optString("TABLE", "");

                    if(WidgetUtils.isTabellaVisualizzabile(conn, TABLE)) {
                        final String CDATE = Operazionale.nomeCampoInChiaveEspressione(tabSerie.optString("CDATE", ""));
                        final String CNUMBER = Operazionale.nomeCampoInChiaveEspressione(tabSerie.optString("CNUMBER", ""));
                        final String SQL = StringUtils.defaultIfBlank(tabSerie.optString("SQL"), "1");
                        final int COLOR = tabSerie.optInt("COLOR", Color.GRAY);

                        String query = String.format(Locale.US, "`%s` BETWEEN %d AND %d", CDATE, periodTids[0], periodTids[1]);

                        BarDataSet dataSet = new BarDataSet(new ArrayList<>(), WidgetUtils.getEtichettaTabella(conn, TABLE));
                        final List<BarEntry> serieEntries = new ArrayList<>();

                        dataSet.setValueFormatter(new ValueFormatter());

                        // Maps each day key to the sum of this series' values on that day.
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

                            // Rows with a null number or date are skipped. Dividing by 1,000,000
                            // drops the six trailing time digits, so all rows of one day share a
                            // key, e.g. 20123456120000 and 20123456083000 both become 20123456 and
                            // their values add up.
                            if(cNumber != null && cDate != null) {
                                cDate = cDate / 1000000L; // rimuovo lo 0 delle ore minuti secondi
                                if(!sommaGiorni.containsKey(cDate)) {
                                    sommaGiorni.put(cDate, cNumber);
                                }
                                else {
                                    sommaGiorni.put(cDate, sommaGiorni.get(cDate) + cNumber);
                                }
                            }
                        }

                        // A series with no usable rows is dropped, so it gets neither bars nor a
                        // legend entry.
                        if(!sommaGiorni.isEmpty()) {
                            for(Long cDate : sommaGiorni.keySet()) {
                                // l'indice del grafico viene spostato a 0
                                float cDateX = cDate - 20000000L;
                                // Day key 20123456 becomes x 123456 after the subtraction; the X
                                // axis formatter receives these shifted values.
                                serieEntries.add(new BarEntry(cDateX, sommaGiorni.get(cDate)));
                            }

                            dataSet.setColor(COLOR);

                            // dataSets and dataEntries grow together, so the same index refers to
                            // one series in both.
                            dataSets.add(dataSet);
                            dataEntries.add(serieEntries);
                        }
                    }
                }
            }
        }

        if(!dataSets.isEmpty()) {
            // Each day slot of width 1 is shared by all series, minus a 0.05 gap: one series gives
            // 0.95, two give 0.45 each, and three give about 0.283.
            final float barWidth = (1f / dataSets.size()) - 0.05f;

            // The offsets center the group of bars on the day: with n series the offset is (i -
            // n/2)/n + 1/(2n), giving 0 for n = 1, -0.25 and +0.25 for n = 2, and about -0.333, 0
            // and +0.333 for n = 3.
            for(int i = 0; i < dataEntries.size(); ++i) {
                // affianco le barre delle serie nello stesso giorno
                float offsetx = (i - dataSets.size() / 2f) / dataSets.size() + ((1f / dataSets.size()) / 2f);

                for(BarEntry entry : dataEntries.get(i)) {
                    entry.setX(entry.getX() + offsetx);
                }

                // Sorted after offsetting because the HashMap supplied days in no particular
                // order; entries reach the data set in ascending x.
                Collections.sort(dataEntries.get(i), new EntryXComparator());

                for(BarEntry entry : dataEntries.get(i)) {
                    dataSets.get(i).addEntry(entry);
                }
            }

            // Set only when at least one series has data; otherwise the chart holds no data and
            // shows the DASHBOARD_NO_DATA text.
            BarData barData = new BarData(dataSets);
            barData.setBarWidth(barWidth);
            barChart.setData(barData);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.setMargins(padding, padding, padding, padding);

        parentLayout.addView(barChart, lp);

        // Closed only if openDatabase returned true at the start.
        if(closeConn) {
            conn.closeDatabase();
        }
    }
}
